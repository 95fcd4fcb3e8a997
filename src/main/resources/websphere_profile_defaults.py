# Default settings of the WebSphere deployment tasks (wsadmin Jython profile). wsadmin runs this
# profile first; the project's profile, the flags written by the task and the task's own
# configuration (pyArea) follow and override these values. websphere_functions.py acts on them.

# Steps: each runs when its flag is "true".
installApp = "false"
modifyEntAppConfig = "false"
installCluster = "false"
removeOrigAppServer = "false"
installServer = "false"
setWasVariables = "false"
installJdbc = "false"
installSharedLibs = "false"
installMqQueueConnectionFactory = "false"
installMqTopicConnectionFactory = "false"
installMqQueue = "false"
installMqTopic = "false"
installVirtualHost = "false"
installResourceAdapter = "false"
installObjectCache = "false"
installWorkManager = "false"
installReplicationDomain = "false"
installNSBinding = "false"
installREProvider = "false"
installWebServer = "false"
installSchedulers = "false"
startCluster = "false"
stopCluster = "false"
rippleStartCluster = "false"
rolloutAppEdition = "false"

# Where the steps work.
cellName = ""
nodeName = ""
serverName = ""
clusterName = ""
clusterMemberName = ""
serverTemplateName = "default"

# Application.
entAppName = ""
earLocation = ""
appEdition = ""
appClassLoaderMode = ""
appStartingWeight = ""

# Scope of the shared libraries: cell, node, server, cluster or a containment path.
sharedLibsScope = "cell"

# Edition rollout.
appName = ""
rolloutEdition = ""
rolloutStrategy = "grouped"
resetStrategy = "soft"
groupSize = "1"
drainageInterval = "30"

# After the steps: save the configuration and, with syncNodes, synchronise the nodes.
saveConfig = "true"
syncNodes = "false"
