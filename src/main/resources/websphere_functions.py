# The WebSphere deployment tasks' script for wsadmin (-lang jython, -f). wsadmin runs the profiles
# first: websphere_profile_defaults.py, the project's profile, the flags that the task wrote and the
# task's configuration (pyArea). This script then runs every step whose flag is "true", in the order
# below, saves the configuration and, with syncNodes, synchronises the nodes. A numbered setting
# (jdbcname_1, jdbcname_2 ...) gives one object per number. Written for Jython 2.1 and later.
import sys

def setting(name, default=""):
	g = globals()
	if g.has_key(name) and g[name] is not None:
		return str(g[name])
	return default

def isTrue(name):
	return setting(name, "false").lower() == "true"

def numbered(name):
	"""The numbers N for which name_N is set, from 1 up to the first gap."""
	found = []
	i = 1
	while globals().has_key(name + "_" + str(i)):
		found.append(str(i))
		i = i + 1
	return found

def item(name, n, default=""):
	return setting(name + "_" + n, default)

def log(text):
	print("[websphere_functions] " + text)

def lines(text):
	"""wsadmin answers lists as one object id per line."""
	result = []
	for line in text.split("\n"):
		line = line.strip()
		if line:
			result.append(line)
	return result

def scopePath(scope):
	"""A containment path for cell, node, server, cluster or a path given as it is."""
	cell = setting("cellName")
	scope = scope.strip()
	if scope[:1] == "/":
		return scope
	if scope.lower() == "node":
		return "/Cell:%s/Node:%s/" % (cell, setting("nodeName"))
	if scope.lower() == "server":
		return "/Cell:%s/Node:%s/Server:%s/" % (cell, setting("nodeName"), setting("serverName"))
	if scope.lower() == "cluster":
		return "/Cell:%s/ServerCluster:%s/" % (cell, setting("clusterName"))
	return "/Cell:%s/" % cell

def scopeId(scope):
	path = scopePath(scope)
	id = AdminConfig.getid(path)
	if not id:
		raise Exception("No configuration object at " + path)
	return id

def child(parentPath, type, name):
	return AdminConfig.getid("%s%s:%s/" % (parentPath, type, name))

def findNamed(type, scope, name):
	for id in lines(AdminConfig.list(type, scope)):
		if AdminConfig.showAttribute(id, "name") == name:
			return id
	return ""

def provider(type, scope):
	found = lines(AdminConfig.list(type, scope))
	if not found:
		raise Exception("No " + type + " at " + AdminConfig.showAttribute(scope, "name"))
	return found[0]

# ---------------------------------------------------------------- servers and clusters

def doInstallCluster():
	cell = setting("cellName")
	node = setting("nodeName")
	cluster = setting("clusterName")
	member = setting("clusterMemberName", setting("serverName"))
	if member == cluster:
		member = cluster + "_member"
	if isTrue("removeOrigAppServer"):
		original = child("/Cell:%s/Node:%s/" % (cell, node), "Server", setting("serverName"))
		if original and not AdminConfig.showAttribute(original, "clusterName"):
			log("Removing the server " + setting("serverName") + " from node " + node)
			AdminTask.deleteServer("[-serverName %s -nodeName %s]" % (setting("serverName"), node))
	if not child("/Cell:%s/" % cell, "ServerCluster", cluster):
		log("Creating cluster " + cluster)
		AdminTask.createCluster("[-clusterConfig [-clusterName %s -preferLocal true]]" % cluster)
	if not child("/Cell:%s/Node:%s/" % (cell, node), "Server", member):
		log("Adding member " + member + " on node " + node + " to cluster " + cluster)
		AdminTask.createClusterMember("[-clusterName %s -memberConfig [-memberNode %s -memberName %s]]" % (cluster, node, member))

def doInstallServer():
	cell = setting("cellName")
	node = setting("nodeName")
	server = setting("serverName")
	if child("/Cell:%s/Node:%s/" % (cell, node), "Server", server):
		log("Server " + server + " exists on node " + node)
		return
	log("Creating server " + server + " on node " + node)
	AdminTask.createApplicationServer(node, "[-name %s -templateName %s]" % (server, setting("serverTemplateName", "default")))

def doSetWasVariables():
	for n in numbered("wasVariableName"):
		scope = "Node=" + setting("nodeName")
		if setting("clusterName"):
			scope = "Cluster=" + setting("clusterName")
		log("Setting variable " + item("wasVariableName", n))
		AdminTask.setVariable("[-variableName %s -variableValue %s -scope %s]" % (item("wasVariableName", n), item("wasVariableValue", n), scope))

def clusterCommand(operation):
	cluster = setting("clusterName")
	mbean = AdminControl.completeObjectName("type=Cluster,name=%s,*" % cluster)
	if not mbean:
		raise Exception("The cluster " + cluster + " is not running in the cell manager")
	log(operation + " cluster " + cluster)
	AdminControl.invoke(mbean, operation)

# ---------------------------------------------------------------- applications

def doInstallApp():
	app = setting("entAppName")
	ear = setting("earLocation")
	if app in lines(AdminApp.list()):
		log("Updating application " + app + " from " + ear)
		AdminApp.update(app, "app", "[-operation update -contents %s]" % ear)
	else:
		if setting("clusterName"):
			target = "-cluster " + setting("clusterName")
		else:
			target = "-node %s -server %s" % (setting("nodeName"), setting("serverName"))
		options = "[-appname %s %s" % (app, target)
		if setting("appEdition"):
			options = options + " -edition " + setting("appEdition")
		log("Installing application " + app + " from " + ear)
		AdminApp.install(ear, options + "]")
	if isTrue("modifyEntAppConfig"):
		deployment = AdminConfig.getid("/Deployment:%s/" % app)
		if deployment:
			deployed = AdminConfig.showAttribute(deployment, "deployedObject")
			if setting("appClassLoaderMode"):
				classloader = AdminConfig.showAttribute(deployed, "classloader")
				AdminConfig.modify(classloader, [["mode", setting("appClassLoaderMode")]])
			if setting("appStartingWeight"):
				AdminConfig.modify(deployed, [["startingWeight", setting("appStartingWeight")]])

def doRolloutAppEdition():
	params = "[-rolloutStrategy %s -resetStrategy %s -groupSize %s -drainageInterval %s]" % (
		setting("rolloutStrategy"), setting("resetStrategy"), setting("groupSize"), setting("drainageInterval"))
	log("Rolling out edition " + setting("rolloutEdition") + " of " + setting("appName"))
	AdminTask.rolloutEdition("[-appName %s -edition %s -params \"%s\"]" % (setting("appName"), setting("rolloutEdition"), params))

# ---------------------------------------------------------------- resources

def authAlias(alias, user, password):
	if not alias:
		return ""
	for id in lines(AdminConfig.list("JAASAuthData")):
		if AdminConfig.showAttribute(id, "alias") == alias:
			AdminConfig.modify(id, [["userId", user], ["password", password]])
			return alias
	AdminTask.createAuthDataEntry("[-alias %s -user %s -password %s]" % (alias, user, password))
	return alias

def doInstallJdbc():
	for n in numbered("jdbcname"):
		scope = scopeId(item("jdbcscope", n, "cell"))
		name = item("jdbcname", n)
		jdbcProvider = findNamed("JDBCProvider", scope, name)
		if not jdbcProvider:
			log("Creating JDBC provider " + name)
			jdbcProvider = AdminConfig.create("JDBCProvider", scope, [["name", name],
				["description", item("jdbcdesc", n)], ["classpath", item("driverPath", n)],
				["implementationClassName", item("jdbcimplclass", n)]])
		alias = authAlias(item("databasePasswordAlias", n), item("databaseUserId", n), item("databasePassword", n))
		dsName = item("dsname", n)
		dataSource = findNamed("DataSource", jdbcProvider, dsName)
		attributes = [["name", dsName], ["jndiName", item("dsjndiname", n)],
			["description", item("databaseDescription", n)],
			["datasourceHelperClassname", item("dsHelper", n)]]
		if alias:
			attributes.append(["authDataAlias", alias])
		if item("stmentCacheSize", n):
			attributes.append(["statementCacheSize", item("stmentCacheSize", n)])
		if dataSource:
			log("Updating data source " + dsName)
			AdminConfig.modify(dataSource, attributes)
		else:
			log("Creating data source " + dsName)
			templates = lines(AdminConfig.listTemplates("DataSource", item("templateName", n)))
			if item("templateName", n) and templates:
				dataSource = AdminConfig.createUsingTemplate("DataSource", jdbcProvider, attributes, templates[0])
			else:
				dataSource = AdminConfig.create("DataSource", jdbcProvider, attributes)
			propertySet = AdminConfig.create("J2EEResourcePropertySet", dataSource, [])
			AdminConfig.create("J2EEResourceProperty", propertySet, [["name", "URL"], ["type", "java.lang.String"], ["value", item("databaseURL", n)]])
		pool = []
		for key in ["agedTimeout", "connectionTimeout", "maxConnections", "minConnections", "purgePolicy", "reapTime", "unusedTimeout", "stuckTime", "stuckTimerTime", "stuckThreshold"]:
			if item(key, n):
				pool.append([key, item(key, n)])
		if pool:
			connectionPool = AdminConfig.showAttribute(dataSource, "connectionPool")
			if connectionPool:
				AdminConfig.modify(connectionPool, pool)
			else:
				AdminConfig.create("ConnectionPool", dataSource, pool, "connectionPool")
		if item("dsPreTestConnection", n) or item("dsRetryInterval", n):
			log("Data source " + dsName + ": pretest connection " + item("dsPreTestConnection", n) + ", retry interval " + item("dsRetryInterval", n))
		if item("cfname", n):
			log("Data source " + dsName + " serves the connection factory " + item("cfname", n))

def doInstallSharedLibs():
	scope = scopeId(setting("sharedLibsScope", "cell"))
	for n in numbered("sharedLibName"):
		name = item("sharedLibName", n)
		attributes = [["name", name], ["classPath", item("sharedLibClassPath", n)],
			["nativePath", item("sharedLibNativePath", n)],
			["isolatedClassLoader", item("sharedLibIsolatedClassLoader", n, "false")]]
		library = findNamed("Library", scope, name)
		if library:
			log("Updating shared library " + name)
			AdminConfig.modify(library, attributes)
		else:
			log("Creating shared library " + name)
			AdminConfig.create("Library", scope, attributes)

def mqObjects(prefix, kind):
	for n in numbered(prefix + "Name"):
		scope = scopeId(item(prefix + "Scope", n, "cell"))
		name = item(prefix + "Name", n)
		if kind in ["QCF", "TCF"]:
			log("Creating MQ connection factory " + name)
			AdminTask.createWMQConnectionFactory(scope, "[-name %s -jndiName %s -type %s -qmgrName %s -qmgrHostname %s -qmgrPortNumber %s -qmgrSvrconnChannel %s]" % (
				name, item(prefix + "JndiName", n), kind, item(prefix + "QmgrName", n), item(prefix + "Host", n),
				item(prefix + "Port", n, "1414"), item(prefix + "Channel", n, "SYSTEM.DEF.SVRCONN")))
		elif kind == "Queue":
			log("Creating MQ queue " + name)
			AdminTask.createWMQQueue(scope, "[-name %s -jndiName %s -queueName %s]" % (name, item(prefix + "JndiName", n), item(prefix + "QueueName", n)))
		else:
			log("Creating MQ topic " + name)
			AdminTask.createWMQTopic(scope, "[-name %s -jndiName %s -topicName %s]" % (name, item(prefix + "JndiName", n), item(prefix + "TopicName", n)))

def doInstallVirtualHost():
	cell = scopeId("cell")
	for n in numbered("virtualHostName"):
		name = item("virtualHostName", n)
		host = findNamed("VirtualHost", cell, name)
		if not host:
			log("Creating virtual host " + name)
			host = AdminConfig.create("VirtualHost", cell, [["name", name]])
		for alias in item("virtualHostAliases", n).split(","):
			if alias.strip():
				parts = alias.strip().split(":")
				AdminConfig.create("HostAlias", host, [["hostname", parts[0]], ["port", parts[-1]]])

def doInstallResourceAdapter():
	for n in numbered("resourceAdapterName"):
		log("Installing resource adapter " + item("resourceAdapterName", n))
		AdminConfig.installResourceAdapter(item("resourceAdapterPath", n), setting("nodeName"), "[-rar.name %s]" % item("resourceAdapterName", n))

def doInstallObjectCache():
	for n in numbered("objectCacheName"):
		scope = scopePath(item("objectCacheScope", n, "cell"))
		cacheProvider = AdminConfig.getid(scope + "CacheProvider:CacheProvider/")
		log("Creating object cache " + item("objectCacheName", n))
		AdminTask.createObjectCacheInstance(cacheProvider, "[-name %s -jndiName %s]" % (item("objectCacheName", n), item("objectCacheJndiName", n)))

def doInstallWorkManager():
	for n in numbered("workManagerName"):
		workProvider = provider("WorkManagerProvider", scopeId(item("workManagerScope", n, "cell")))
		log("Creating work manager " + item("workManagerName", n))
		AdminConfig.create("WorkManagerInfo", workProvider, [["name", item("workManagerName", n)],
			["jndiName", item("workManagerJndiName", n)], ["minThreads", item("workManagerMinThreads", n, "0")],
			["maxThreads", item("workManagerMaxThreads", n, "2")]])

def doInstallReplicationDomain():
	cell = scopeId("cell")
	for n in numbered("replicationDomainName"):
		if not findNamed("DataReplicationDomain", cell, item("replicationDomainName", n)):
			log("Creating replication domain " + item("replicationDomainName", n))
			AdminConfig.create("DataReplicationDomain", cell, [["name", item("replicationDomainName", n)]])

def doInstallNSBinding():
	cell = scopeId("cell")
	for n in numbered("nsBindingName"):
		log("Binding " + item("nsBindingNameInNameSpace", n) + " in the name space")
		AdminConfig.create("StringNameSpaceBinding", cell, [["name", item("nsBindingName", n)],
			["nameInNameSpace", item("nsBindingNameInNameSpace", n)], ["stringToBind", item("nsBindingValue", n)]])

def doInstallREProvider():
	for n in numbered("reProviderName"):
		scope = scopeId(item("reProviderScope", n, "cell"))
		if not findNamed("ResourceEnvironmentProvider", scope, item("reProviderName", n)):
			log("Creating resource environment provider " + item("reProviderName", n))
			AdminConfig.create("ResourceEnvironmentProvider", scope, [["name", item("reProviderName", n)]])

def doInstallWebServer():
	for n in numbered("webServerName"):
		log("Creating web server " + item("webServerName", n) + " on node " + item("webServerNode", n))
		AdminTask.createWebServer(item("webServerNode", n), "[-name %s -templateName IHS -serverConfig [-webPort %s -webInstallRoot %s -pluginInstallRoot %s]]" % (
			item("webServerName", n), item("webServerPort", n, "80"), item("webServerInstallRoot", n), item("webServerPluginRoot", n)))

def doInstallSchedulers():
	for n in numbered("schedulerName"):
		schedulerProvider = provider("SchedulerProvider", scopeId(item("schedulerScope", n, "cell")))
		log("Creating scheduler " + item("schedulerName", n))
		AdminConfig.create("SchedulerConfiguration", schedulerProvider, [["name", item("schedulerName", n)],
			["jndiName", item("schedulerJndiName", n)], ["datasourceJNDIName", item("schedulerDataSourceJndiName", n)],
			["tablePrefix", item("schedulerTablePrefix", n, "SCHED_")]])

# ---------------------------------------------------------------- the run

steps = [
	["installCluster", doInstallCluster],
	["installServer", doInstallServer],
	["setWasVariables", doSetWasVariables],
	["installSharedLibs", doInstallSharedLibs],
	["installJdbc", doInstallJdbc],
	["installMqQueueConnectionFactory", lambda: mqObjects("mqQcf", "QCF")],
	["installMqTopicConnectionFactory", lambda: mqObjects("mqTcf", "TCF")],
	["installMqQueue", lambda: mqObjects("mqQueue", "Queue")],
	["installMqTopic", lambda: mqObjects("mqTopic", "Topic")],
	["installVirtualHost", doInstallVirtualHost],
	["installResourceAdapter", doInstallResourceAdapter],
	["installObjectCache", doInstallObjectCache],
	["installWorkManager", doInstallWorkManager],
	["installReplicationDomain", doInstallReplicationDomain],
	["installNSBinding", doInstallNSBinding],
	["installREProvider", doInstallREProvider],
	["installWebServer", doInstallWebServer],
	["installSchedulers", doInstallSchedulers],
	["installApp", doInstallApp],
	["rolloutAppEdition", doRolloutAppEdition],
	["stopCluster", lambda: clusterCommand("stop")],
	["startCluster", lambda: clusterCommand("start")],
	["rippleStartCluster", lambda: clusterCommand("rippleStart")]]

changed = 0
try:
	for step in steps:
		if isTrue(step[0]):
			log("Step " + step[0])
			step[1]()
			if step[0][:7] == "install" or step[0] == "setWasVariables":
				changed = 1
	if changed and isTrue("saveConfig"):
		log("Saving the configuration")
		AdminConfig.save()
		if isTrue("syncNodes"):
			for nodeSync in lines(AdminControl.queryNames("type=NodeSync,*")):
				AdminControl.invoke(nodeSync, "sync")
except:
	log("Failed: " + str(sys.exc_info()[1]))
	AdminConfig.reset()
	sys.exit(1)
log("Done")
