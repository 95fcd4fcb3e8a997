package com.jalvilia.rapiddeploy.utilities.ssl;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.ssl.SSLContexts;

/**
 * TLS with client authentication: the client's key from a key store, the servers it trusts from a trust
 * store (both in this JVM's default key store format, PKCS12, which also reads JKS).
 */
public class AuthSSLProtocolSocketFactory {

	private final URL keyStoreUrl;
	private final String keyStorePassword;
	private final URL trustStoreUrl;
	private final String trustStorePassword;

	public AuthSSLProtocolSocketFactory(URL keyStoreUrl, String keyStorePassword, URL trustStoreUrl, String trustStorePassword) {
		this.keyStoreUrl = keyStoreUrl;
		this.keyStorePassword = keyStorePassword;
		this.trustStoreUrl = trustStoreUrl;
		this.trustStorePassword = trustStorePassword;
	}

	public SSLConnectionSocketFactory createSSLConnectionSocketFactory() throws GeneralSecurityException, IOException {
		return new SSLConnectionSocketFactory(SSLContexts.custom()
				.loadKeyMaterial(load(keyStoreUrl, keyStorePassword), keyStorePassword.toCharArray())
				.loadTrustMaterial(load(trustStoreUrl, trustStorePassword), null).build());
	}

	private static KeyStore load(URL url, String password) throws GeneralSecurityException, IOException {
		KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
		try (InputStream in = url.openStream()) {
			keyStore.load(in, password == null ? null : password.toCharArray());
		}
		return keyStore;
	}
}
