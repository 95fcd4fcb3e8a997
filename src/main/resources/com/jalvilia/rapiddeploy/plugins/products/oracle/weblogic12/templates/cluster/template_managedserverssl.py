
# SSL of a managed server (one per copy of the section; _1 becomes its number)
ManagedServerSSL_1 = {
	"name": "@@sslServerName_1@@",
	"sslPort": "@@managedServerSSLPort_1@@",
	"hostnameVerificationIgnored": "@@managedServerHostnameVerificationIgnored_1@@",
	"clientCertificateEnforced": "@@managedServerClientCertificateEnforced_1@@",
	"keyStores": "@@managedServerKeyStoreConfiguration_1@@",
	"identityKeystore": "@@managedServerIdentityKeystore_1@@",
	"identityKeystoreType": "@@managedServerIdentityKeystoreType_1@@",
	"identityKeystorePassphrase": "@@managedServerIdentityKeystorePassphrase_1@@",
	"privateKeyAlias": "@@managedServerPrivateKeyAlias_1@@",
	"privateKeyPassPhrase": "@@managedServerPrivateKeyPassPhrase_1@@",
	"trustKeystore": "@@managedServerTrustKeystore_1@@",
	"trustKeystoreType": "@@managedServerTrustKeystoreType_1@@",
	"trustKeystorePassphrase": "@@managedServerTrustKeystorePassphrase_1@@"}
