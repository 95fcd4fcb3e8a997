# Defaults of every setting that SetupWebLogic.py reads; the project's properties and the task's
# configuration (pyArea) that follow override them. An empty value leaves the WebLogic default.
wlsInstallDir = ""
domainRootDirectory = ""
domainName = ""
adminUsername = ""
adminPassword = ""
adminServerName = "AdminServer"
adminPort = "7001"
adminServerListenAddress = ""
protocol = "t3"

domainLogName = ""
domainWebAppContainer = ""
domainConfigBackupEnabled = ""
uploadDirectoryName = ""

adminSSLPort = ""
hostnameVerificationIgnored = ""
clientCertificateEnforced = ""
keyStoreConfiguration = ""
identityKeystore = ""
identityKeystoreType = ""
identityKeystorePassphrase = ""
privateKeyAlias = ""
privateKeyPassPhrase = ""
trustKeystore = ""
trustKeystoreType = ""
trustKeystorePassphrase = ""

# DEPLOY_APP
appName = ""
appPath = ""
appTargets = ""
appCreatePlan = "false"
appPlanPath = ""

# START_MANAGEDSERVERS_ONLY and STOP_ALL_SERVERS: blank means every managed server.
managedServerName = ""

# Domain objects: lists of dictionaries (see the task and template configurations).
MachineList = []
ClusterList = []
ManagedServerList = []
ManagedServerSSL = []
FileStoreList = []
JDBCStoreList = []
JDBCSystemResourceList = []
JMSServerList = []
JMSSystemResourceList = []
SelfTuningList = []
deployableAppList = []
SharedLibList = []
