# Configuration of the Create WebLogic JMS System Resource (step CREATE_JMS_SYSTEM_RESOURCE_ONLY) task for SetupWebLogic.py. The task copies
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
JMSSystemResource_1 = {"name": "${jmsSystemResourceName}"}
JMSSystemResourceList = [JMSSystemResource_1]
