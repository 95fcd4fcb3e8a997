# The WebLogic tasks' WLST script. The WebLogic deployment task copies it to <archive>/py and runs
#   java weblogic.WLST SetupWebLogic.py <archiveRoot> config <step> <deploymentsPath> <server>
#        <environment> <application> <librariesPath> <projectProperties> <configuration>
# It reads py/templates/domain_defaults.py, then the project's properties file (a Jython file under
# the archive root, when given), then the configuration (the task's pyArea), and runs the step.
# Domain objects come as numbered dictionaries gathered in lists (MachineList = [Machine_1, ...]).
# Offline steps edit the domain directory; DEPLOY_APP and the start/stop steps connect to the
# administration server. The last line printed on success is "WebLogic Normal Termination".
import sys
import os

archiveRoot = sys.argv[1]
step = sys.argv[3]
deploymentsPath = sys.argv[4]
librariesPath = sys.argv[8]
projectProperties = sys.argv[9]
configuration = sys.argv[10]

execfile(os.path.join(archiveRoot, "py", "templates", "domain_defaults.py"))
if projectProperties and projectProperties != '""':
	execfile(os.path.join(archiveRoot, projectProperties))
execfile(configuration)

def given(value):
	"""A value the task or the dictionary filled in (an unreplaced placeholder or null is none)."""
	value = str(value).strip()
	return value and value != "null" and value != "None" and value[:2] != "${" and value[:2] != "@@"

def say(text):
	print("[SetupWebLogic] " + text)

def adminServer():
	if given(adminServerName):
		return adminServerName
	return "AdminServer"

def domainHome():
	return domainRootDirectory + "/" + domainName

def adminUrl():
	address = adminServerListenAddress
	if not given(address):
		address = "localhost"
	scheme = protocol
	if not given(scheme):
		scheme = "t3"
	port = adminPort
	if not given(port):
		port = "7001"
	return "%s://%s:%s" % (scheme, address, port)

def setIfGiven(attribute, value):
	if given(value):
		if str(value).strip().isdigit():
			value = int(str(value).strip())
		set(attribute, value)

def targetTo(type, name, targets):
	for target in str(targets).split(","):
		target = target.strip()
		if given(target):
			assign(type, name, "Target", target)

def exists(path):
	try:
		cd(path)
		return 1
	except:
		return 0

# ---------------------------------------------------------------- offline: the domain

def openDomain(create):
	if create or not os.path.isdir(domainHome()):
		say("Creating domain " + domainName + " in " + domainRootDirectory)
		readTemplate(wlsInstallDir + "/common/templates/wls/wls.jar")
		cd("/Security/base_domain/User/weblogic")
		cmo.setName(adminUsername)
		cmo.setPassword(adminPassword)
		cd("/Servers/AdminServer")
		if given(adminServerName):
			cmo.setName(adminServerName)
		setIfGiven("ListenAddress", adminServerListenAddress)
		setIfGiven("ListenPort", int(adminPort))
		setOption("OverwriteDomain", "true")
		writeDomain(domainHome())
		closeTemplate()
	say("Editing domain " + domainHome())
	readDomain(domainHome())

def closeDomainChanges():
	updateDomain()
	closeDomain()

def configureDomain():
	cd("/")
	setIfGiven("ConfigBackupEnabled", domainConfigBackupEnabled)
	if given(domainLogName):
		if not exists("/Log/" + domainName):
			cd("/")
			create(domainName, "Log")
		cd("/Log/" + domainName)
		set("FileName", domainLogName)
	if given(domainWebAppContainer):
		say("Web application container " + domainWebAppContainer)
	if given(adminSSLPort):
		configureSSL(adminServer(), {"sslPort": adminSSLPort, "hostnameVerificationIgnored": hostnameVerificationIgnored,
			"clientCertificateEnforced": clientCertificateEnforced, "keyStores": keyStoreConfiguration,
			"identityKeystore": identityKeystore, "identityKeystoreType": identityKeystoreType,
			"identityKeystorePassphrase": identityKeystorePassphrase, "privateKeyAlias": privateKeyAlias,
			"privateKeyPassPhrase": privateKeyPassPhrase, "trustKeystore": trustKeystore,
			"trustKeystoreType": trustKeystoreType, "trustKeystorePassphrase": trustKeystorePassphrase})
	if given(uploadDirectoryName):
		cd("/Servers/" + adminServer())
		set("UploadDirectoryName", uploadDirectoryName)

def configureSSL(server, ssl):
	say("SSL of server " + server + " on port " + str(ssl["sslPort"]))
	cd("/Servers/" + server)
	setIfGiven("KeyStores", ssl.get("keyStores"))
	setIfGiven("CustomIdentityKeyStoreFileName", ssl.get("identityKeystore"))
	setIfGiven("CustomIdentityKeyStoreType", ssl.get("identityKeystoreType"))
	setIfGiven("CustomIdentityKeyStorePassPhraseEncrypted", ssl.get("identityKeystorePassphrase"))
	setIfGiven("CustomTrustKeyStoreFileName", ssl.get("trustKeystore"))
	setIfGiven("CustomTrustKeyStoreType", ssl.get("trustKeystoreType"))
	setIfGiven("CustomTrustKeyStorePassPhraseEncrypted", ssl.get("trustKeystorePassphrase"))
	if not exists("/Servers/" + server + "/SSL/" + server):
		cd("/Servers/" + server)
		create(server, "SSL")
	cd("/Servers/" + server + "/SSL/" + server)
	set("Enabled", "true")
	setIfGiven("ListenPort", ssl.get("sslPort"))
	setIfGiven("HostnameVerificationIgnored", ssl.get("hostnameVerificationIgnored"))
	setIfGiven("ClientCertificateEnforced", ssl.get("clientCertificateEnforced"))
	setIfGiven("ServerPrivateKeyAlias", ssl.get("privateKeyAlias"))
	setIfGiven("ServerPrivateKeyPassPhraseEncrypted", ssl.get("privateKeyPassPhrase"))

def createIfMissing(folder, name, type):
	if not exists("/" + folder + "/" + name):
		say("Creating " + type + " " + name)
		cd("/")
		create(name, type)
	cd("/" + folder + "/" + name)

def createMachines():
	for machine in MachineList:
		createIfMissing("Machines", machine["name"], "UnixMachine")
		if not exists("/Machines/" + machine["name"] + "/NodeManager/" + machine["name"]):
			create(machine["name"], "NodeManager")
		cd("/Machines/" + machine["name"] + "/NodeManager/" + machine["name"])
		setIfGiven("ListenAddress", machine["listenAddress"])
		setIfGiven("ListenPort", machine["listenPort"])

def createClusters():
	for cluster in ClusterList:
		createIfMissing("Clusters", cluster["name"], "Cluster")
		setIfGiven("ClusterMessagingMode", cluster["messagingMode"])
		setIfGiven("MulticastAddress", cluster["multicastAddress"])
		setIfGiven("MulticastPort", cluster["multicastPort"])

def createServers():
	for server in ManagedServerList:
		name = server["name"]
		createIfMissing("Servers", name, "Server")
		setIfGiven("ListenAddress", server["listenAddress"])
		setIfGiven("ListenPort", server["listenPort"])
		if given(server["machine"]):
			assign("Server", name, "Machine", server["machine"])
		if given(server["cluster"]):
			assign("Server", name, "Cluster", server["cluster"])
		if given(server.get("networkAccessPoint")):
			cd("/Servers/" + name)
			create(server["networkAccessPoint"], "NetworkAccessPoint")
		if not exists("/Servers/" + name + "/ServerStart/" + name):
			cd("/Servers/" + name)
			create(name, "ServerStart")
		cd("/Servers/" + name + "/ServerStart/" + name)
		setIfGiven("RootDirectory", server["rootDirectory"])
		setIfGiven("ClassPath", server["classPath"])
		setIfGiven("BeaHome", server["beaHome"])
		setIfGiven("Arguments", server["javaArguments"])
		setIfGiven("JavaHome", server.get("javaHome"))
		if given(server.get("sslPort")):
			configureSSL(name, server)
	for server in ManagedServerSSL:
		configureSSL(server["name"], server)

def createFileStores():
	for store in FileStoreList:
		createIfMissing("FileStores", store["name"], "FileStore")
		setIfGiven("Directory", store.get("directory"))
		targetTo("FileStore", store["name"], store["targets"])

def createJdbcStores():
	for store in JDBCStoreList:
		createIfMissing("JDBCStores", store["name"], "JDBCStore")
		setIfGiven("DeletesPerBatchMaximum", store["deletesPerBatchMaximum"])
		setIfGiven("DeletesPerStatementMaximum", store["deletesPerStatementMaximum"])
		setIfGiven("LogicalName", store["logicalName"])
		if given(store.get("dataSource")):
			assign("JDBCStore", store["name"], "DataSource", store["dataSource"])
		targetTo("JDBCStore", store["name"], store["targets"])

def createJdbcSystemResources():
	for jdbc in JDBCSystemResourceList:
		name = jdbc["name"]
		createIfMissing("JDBCSystemResources", name, "JDBCSystemResource")
		resource = "/JDBCSystemResources/%s/JdbcResource/%s" % (name, name)
		cd(resource)
		if given(jdbc["resourceName"]):
			cmo.setName(jdbc["resourceName"])
		if not exists(resource + "/JDBCDriverParams/NO_NAME_0"):
			cd(resource)
			create("driverParams", "JDBCDriverParams")
		cd(resource + "/JDBCDriverParams/NO_NAME_0")
		set("DriverName", jdbc["driverName"])
		set("URL", jdbc["url"])
		setIfGiven("PasswordEncrypted", jdbc["password"])
		if given(jdbc["username"]):
			if not exists(resource + "/JDBCDriverParams/NO_NAME_0/Properties/NO_NAME_0"):
				cd(resource + "/JDBCDriverParams/NO_NAME_0")
				create("properties", "Properties")
			cd(resource + "/JDBCDriverParams/NO_NAME_0/Properties/NO_NAME_0")
			if not exists(resource + "/JDBCDriverParams/NO_NAME_0/Properties/NO_NAME_0/Property/user"):
				create("user", "Property")
			cd(resource + "/JDBCDriverParams/NO_NAME_0/Properties/NO_NAME_0/Property/user")
			set("Value", jdbc["username"])
		if not exists(resource + "/JDBCDataSourceParams/NO_NAME_0"):
			cd(resource)
			create("dataSourceParams", "JDBCDataSourceParams")
		cd(resource + "/JDBCDataSourceParams/NO_NAME_0")
		if given(jdbc["jndiNames"]):
			set("JNDINames", jdbc["jndiNames"].split(","))
		setIfGiven("StreamChunkSize", jdbc["streamChunkSize"])
		setIfGiven("RowPrefetchSize", jdbc["rowPrefetchSize"])
		setIfGiven("RowPrefetch", jdbc["rowPrefetch"])
		targetTo("JDBCSystemResource", name, jdbc.get("targets", ""))

def createJmsServers():
	for jms in JMSServerList:
		createIfMissing("JMSServers", jms["name"], "JMSServer")
		if given(jms["persistentStore"]):
			assign("JMSServer", jms["name"], "PersistentStore", jms["persistentStore"])
		targetTo("JMSServer", jms["name"], jms["targets"])

def createJmsSystemResources():
	for jms in JMSSystemResourceList:
		createIfMissing("JMSSystemResources", jms["name"], "JMSSystemResource")
		targetTo("JMSSystemResource", jms["name"], jms.get("targets", ""))

def createWorkManagers():
	for manager in SelfTuningList:
		cd("/SelfTuning/" + domainName)
		if not exists("/SelfTuning/%s/WorkManagers/%s" % (domainName, manager["name"])):
			say("Creating work manager " + manager["name"])
			cd("/SelfTuning/" + domainName)
			create(manager["name"], "WorkManager")
		targetTo("WorkManager", manager["name"], manager["targets"])

def addDeployments(items, type, base):
	for deployment in items:
		path = deployment["path"]
		if given(base) and not os.path.isabs(path):
			path = os.path.join(base, path)
		createIfMissing(type + "s", deployment["name"], type)
		set("SourcePath", path)
		targetTo(type, deployment["name"], deployment["targets"])

def createAll():
	createMachines()
	createClusters()
	createServers()
	createFileStores()
	createJdbcSystemResources()
	createJdbcStores()
	createJmsServers()
	createJmsSystemResources()
	createWorkManagers()
	addDeployments(SharedLibList, "Library", librariesPath)
	addDeployments(deployableAppList, "AppDeployment", deploymentsPath)

offlineSteps = {
	"CREATE_MACHINE_ONLY": createMachines,
	"CREATE_CLUSTER_ONLY": createClusters,
	"CREATE_SERVER_ONLY": createServers,
	"CREATE_FILE_STORE_ONLY": createFileStores,
	"CREATE_JDBC_STORE_ONLY": createJdbcStores,
	"CREATE_JDBC_SYSTEM_RESOURCE_ONLY": createJdbcSystemResources,
	"CREATE_JMS_SERVER_ONLY": createJmsServers,
	"CREATE_JMS_SYSTEM_RESOURCE_ONLY": createJmsSystemResources}

# ---------------------------------------------------------------- online

def online(action):
	say("Connecting to " + adminUrl())
	connect(adminUsername, adminPassword, adminUrl())
	try:
		action()
	finally:
		disconnect()

def deployApp():
	say("Deploying " + appName + " from " + appPath + " to " + appTargets)
	if given(appPlanPath):
		deploy(appName, appPath, targets=appTargets, planPath=appPlanPath, createPlan=appCreatePlan)
	else:
		deploy(appName, appPath, targets=appTargets, createPlan=appCreatePlan)

def managedServers():
	if given(managedServerName):
		return managedServerName.split(",")
	names = []
	for server in cmo.getServers():
		if server.getName() != cmo.getAdminServerName():
			names.append(server.getName())
	return names

def startServers():
	for name in managedServers():
		say("Starting " + name)
		start(name, "Server", block="true")

def stopServers():
	for name in managedServers():
		say("Stopping " + name)
		shutdown(name, "Server", force="true", block="true")

try:
	say("Step " + step + " of domain " + domainName)
	if step == "CREATE_DOMAIN_ONLY":
		openDomain(0)
		configureDomain()
		closeDomainChanges()
	elif step == "CREATE_DOMAIN" or step == "RECREATE_DOMAIN":
		openDomain(step == "RECREATE_DOMAIN")
		configureDomain()
		createAll()
		closeDomainChanges()
	elif offlineSteps.has_key(step):
		openDomain(0)
		offlineSteps[step]()
		closeDomainChanges()
	elif step == "DEPLOY_APP":
		online(deployApp)
	elif step == "START_MANAGEDSERVERS_ONLY":
		online(startServers)
	elif step == "STOP_ALL_SERVERS":
		online(stopServers)
	else:
		raise Exception("Unknown step " + step)
except:
	say("Failed: " + str(sys.exc_info()[1]))
	sys.exit(1)
print("WebLogic Normal Termination")
