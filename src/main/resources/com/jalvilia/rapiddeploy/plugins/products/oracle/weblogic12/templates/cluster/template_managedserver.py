
# Managed server (one per copy of the section; _1 becomes its number)
ManagedServer_1 = {
	"name": "@@managedServerName_1@@",
	"listenAddress": "@@managedServerListenAddress_1@@",
	"listenPort": "@@managedServerListenPort_1@@",
	"machine": "@@managedServerMachine_1@@",
	"cluster": "@@managedServerCluster_1@@",
	"rootDirectory": "@@managedServerRootDirectory_1@@",
	"classPath": "@@managedServerClassPath_1@@",
	"beaHome": "@@managedServerBeaHome_1@@",
	"javaArguments": "@@managedServerJavaArguments_1@@"}
