package com.jalvilia.rapiddeploy.utilities.ssl;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;

import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.ssl.SSLContexts;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.openssl.PEMKeyPair;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;

/**
 * TLS to a Docker daemon as its --tlsverify setup expects: the client key and certificate and the CA
 * certificate as PEM files (key.pem, cert.pem, ca.pem).
 */
public class DockerProtocolSocketFactory {

	private static final char[] PASSWORD = new char[0];

	private final URL keyUrl;
	private final URL certificateUrl;
	private final URL caCertificateUrl;

	public DockerProtocolSocketFactory(URL keyUrl, URL certificateUrl, URL caCertificateUrl) {
		this.keyUrl = keyUrl;
		this.certificateUrl = certificateUrl;
		this.caCertificateUrl = caCertificateUrl;
	}

	public SSLConnectionSocketFactory createSSLConnectionSocketFactory() throws GeneralSecurityException, IOException {
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		keyStore.load(null, null);
		keyStore.setKeyEntry("docker", readKey(keyUrl), PASSWORD, readCertificates(certificateUrl));
		KeyStore trustStore = KeyStore.getInstance("PKCS12");
		trustStore.load(null, null);
		Certificate[] caCertificates = readCertificates(caCertificateUrl);
		for (int i = 0; i < caCertificates.length; i++) {
			trustStore.setCertificateEntry("ca" + i, caCertificates[i]);
		}
		return new SSLConnectionSocketFactory(
				SSLContexts.custom().loadKeyMaterial(keyStore, PASSWORD).loadTrustMaterial(trustStore, null).build());
	}

	private static PrivateKey readKey(URL url) throws IOException {
		try (Reader reader = new InputStreamReader(url.openStream(), StandardCharsets.US_ASCII);
				PEMParser parser = new PEMParser(reader)) {
			Object pem = parser.readObject();
			JcaPEMKeyConverter converter = new JcaPEMKeyConverter();
			if (pem instanceof PEMKeyPair) {
				return converter.getKeyPair((PEMKeyPair) pem).getPrivate();
			}
			if (pem instanceof PrivateKeyInfo) {
				return converter.getPrivateKey((PrivateKeyInfo) pem);
			}
			throw new IOException("No private key in " + url);
		}
	}

	private static Certificate[] readCertificates(URL url) throws GeneralSecurityException, IOException {
		try (InputStream in = url.openStream()) {
			return CertificateFactory.getInstance("X.509").generateCertificates(in).toArray(new Certificate[0]);
		}
	}
}
