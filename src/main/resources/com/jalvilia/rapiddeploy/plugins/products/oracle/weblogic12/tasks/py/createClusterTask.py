# Configuration of the Create WebLogic Cluster (step CREATE_CLUSTER_ONLY) task for SetupWebLogic.py. The task copies
# this file to <archive>/tasksPy and replaces each ${name} with its value.
wlsInstallDir = "${wlsInstallDir}"
domainRootDirectory = "${domainRootDirectory}"
adminUsername = "${adminUsername}"
adminPassword = "${adminPassword}"
domainName = "${domainName}"
adminServerName = "${adminServerName}"
adminPort = "${adminPort}"
adminServerListenAddress = "${adminServerListenAddress}"
protocol = "${protocol}"
Cluster_1 = {"name": "${clusterName}", "messagingMode": "${clusterMessagingMode}", "multicastAddress": "${clusterMulticastAddress}", "multicastPort": "${clusterMulticastPort}"}
ClusterList = [Cluster_1]
