# Configuration of the Create WebLogic Filestore (step CREATE_FILE_STORE_ONLY) task for SetupWebLogic.py. The task copies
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
FileStore_1 = {"name": "${fileStoreName}", "targets": "${fileStoreTargets}"}
FileStoreList = [FileStore_1]
