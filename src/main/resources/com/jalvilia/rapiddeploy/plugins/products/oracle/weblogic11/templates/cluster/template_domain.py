# Configuration of the WebLogic 11 template for SetupWebLogic.py (the pyArea of the WebLogic
# deployment task). @@name@@ is the data dictionary entry that the template made from the field of
# that name; the template appends one block per copied section and the lists of them.
wlsInstallDir = "@@wlsHome@@/bea/wls"
domainRootDirectory = "@@domainRootDirectory@@"
domainName = "@@domainName@@"
adminUsername = "@@adminUsername@@"
adminPassword = "@@adminPassword@@"
adminServerName = "@@adminServerName@@"
adminPort = "@@adminPort@@"
adminServerListenAddress = "@@adminServerListenAddress@@"
