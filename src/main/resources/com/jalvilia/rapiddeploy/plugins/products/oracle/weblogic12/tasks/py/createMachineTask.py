# Configuration of the Create WebLogic Machine (step CREATE_MACHINE_ONLY) task for SetupWebLogic.py. The task copies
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
Machine_1 = {"name": "${machineName}", "listenAddress": "${listenAddress}", "listenPort": "${listenPort}"}
MachineList = [Machine_1]
