# Configuration of the Create WebLogic Managed Server SSL Configuration (step CREATE_SERVER_ONLY) task for SetupWebLogic.py. The task copies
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
ManagedServer_1 = {"name": "${managedServerName}", "listenAddress": "${managedServerlistenAddress}", "listenPort": "${managedServerListenPort}", "machine": "${managedServerMachine}", "cluster": "${managedServerCluster}", "networkAccessPoint": "${managedServerNetworkAccessPoint}", "rootDirectory": "${managedServerRootDirectory}", "classPath": "${managedServerClassPath}", "beaHome": "${managedServerBeaHome}", "javaArguments": "${managedServerJavaArguments}", "protocol": "${managedServerProtocol}", "sslPort": "${managedServerSSLPort}", "hostnameVerificationIgnored": "${managedServerHostnameVerificationIgnored}", "clientCertificateEnforced": "${managedServerClientCertificateEnforced}", "keyStores": "${managedServerkeyStoreConfiguration}", "identityKeystore": "${managedServerIdentityKeystore}", "identityKeystoreType": "${managedServerIdentityKeystoreType}", "identityKeystorePassphrase": "${managedServerIdentityKeystorePassphrase}", "privateKeyAlias": "${managedServerPrivateKeyAlias}", "privateKeyPassPhrase": "${managedServerPrivateKeyPassPhrase}", "trustKeystore": "${managedServerTrustKeystore}", "trustKeystoreType": "${managedServerTrustKeystoreType}", "trustKeystorePassphrase": "${managedServerTrustKeystorePassphrase}"}
ManagedServerList = [ManagedServer_1]
