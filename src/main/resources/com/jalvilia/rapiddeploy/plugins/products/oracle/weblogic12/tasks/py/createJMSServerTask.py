# Configuration of the Create WebLogic JMS Server (step CREATE_JMS_SERVER_ONLY) task for SetupWebLogic.py. The task copies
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
JMSServer_1 = {"name": "${jmsServerName}", "targets": "${jmsServerTargets}", "persistentStore": "${jmsPersistentStore}"}
JMSServerList = [JMSServer_1]
