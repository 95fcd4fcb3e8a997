# Configuration of the Stop Managed Server By Name (step STOP_ALL_SERVERS) task for SetupWebLogic.py. The task copies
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
managedServerName = "${managedServerName}"
