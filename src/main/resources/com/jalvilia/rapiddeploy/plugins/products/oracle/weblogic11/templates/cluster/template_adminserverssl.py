
# SSL of the administration server
adminSSLPort = "@@adminSSLPort@@"
hostnameVerificationIgnored = "@@adminHostnameVerificationIgnored@@"
clientCertificateEnforced = "@@adminClientCertificateEnforced@@"
keyStoreConfiguration = "@@adminKeyStoreConfiguration@@"
identityKeystore = "@@adminIdentityKeystore@@"
identityKeystoreType = "@@adminIdentityKeystoreType@@"
identityKeystorePassphrase = "@@adminIdentityKeystorePassphrase@@"
privateKeyAlias = "@@adminPrivateKeyAlias@@"
privateKeyPassPhrase = "@@adminPrivateKeyPassPhrase@@"
trustKeystore = "@@adminTrustKeystore@@"
trustKeystoreType = "@@adminTrustKeystoreType@@"
trustKeystorePassphrase = "@@adminTrustKeystorePassphrase@@"
