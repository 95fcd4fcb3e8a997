package com.jalvilia.rapiddeploy.utilities.crypto;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.SignatureException;
import java.security.cert.CertPathValidator;
import java.security.cert.CertPathValidatorException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.PKIXParameters;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.apache.commons.codec.binary.Hex;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/**
 * Key pairs, self-signed certificates, key stores and certificate chains.
 */
public class CertificateHelper {

	public static KeyPair createRSAKeyPair(int bits) throws NoSuchAlgorithmException {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(bits, new SecureRandom());
		return generator.generateKeyPair();
	}

	/**
	 * The distinguished name C, L, PostalCode, STREET, O, OU, CN of the values given; they are written as
	 * in a DN string, so a comma inside a value is escaped ("\\,").
	 */
	public static X500Name createDefaultPrincipal(String country, String locality, String postalCode, String street,
			String organization, String organizationalUnit, String commonName) {
		return new X500Name(BCStyle.INSTANCE, "CN=" + commonName + ", OU=" + organizationalUnit + ", O=" + organization
				+ ", STREET=" + street + ", PostalCode=" + postalCode + ", L=" + locality + ", C=" + country);
	}

	/** An X.509 v3 certificate of the key pair's public key for the name, signed by its own private key (SHA256withRSA). */
	public static Certificate createSelfSignedCertificate(KeyPair keyPair, X500Name name, Date notBefore, Date notAfter)
			throws OperatorCreationException, CertificateException {
		JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(name, new BigInteger(64, new SecureRandom()),
				notBefore, notAfter, name, keyPair.getPublic());
		return new JcaX509CertificateConverter()
				.getCertificate(builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(keyPair.getPrivate())));
	}

	/** The MD5 digest of the certificate's encoded form, in hex. */
	public static String createMD5checksum(Certificate certificate) throws CertificateException, NoSuchAlgorithmException {
		return Hex.encodeHexString(MessageDigest.getInstance("MD5").digest(certificate.getEncoded()));
	}

	public static boolean isSelfSigned(Certificate certificate)
			throws CertificateException, NoSuchAlgorithmException, NoSuchProviderException {
		try {
			certificate.verify(certificate.getPublicKey());
			return true;
		} catch (SignatureException | InvalidKeyException e) {
			return false;
		}
	}

	public static boolean isSelfSigned(X509Certificate certificate)
			throws CertificateException, NoSuchAlgorithmException, NoSuchProviderException {
		return certificate.getSubjectX500Principal().equals(certificate.getIssuerX500Principal())
				&& isSelfSigned((Certificate) certificate);
	}

	/** Loads (and closes) the key store of the type from the stream. */
	public static KeyStore loadKeyStore(String type, InputStream in, String password)
			throws KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException {
		try (InputStream stream = in) {
			KeyStore keyStore = KeyStore.getInstance(type);
			keyStore.load(stream, password == null ? null : password.toCharArray());
			return keyStore;
		}
	}

	/** Writes a new key store file holding the private key with its certificate chain under the alias. */
	public static void exportKeyStore(String type, String alias, PrivateKey key, String keyPassword, Certificate[] chain,
			File file, String password) throws KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException {
		KeyStore keyStore = KeyStore.getInstance(type);
		keyStore.load(null, null);
		keyStore.setKeyEntry(alias, key, keyPassword.toCharArray(), chain);
		store(keyStore, file, password);
	}

	/** Writes a new key store file holding the certificate under the alias, or no entry when it is null. */
	public static void exportKeyStore(String type, String alias, Certificate certificate, File file, String password)
			throws KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException {
		KeyStore keyStore = KeyStore.getInstance(type);
		keyStore.load(null, null);
		if (certificate != null) {
			keyStore.setCertificateEntry(alias, certificate);
		}
		store(keyStore, file, password);
	}

	/** Adds (or replaces) the private key with its certificate chain under the alias in the existing key store file. */
	public static void appendKeyStore(String type, String alias, PrivateKey key, String keyPassword, Certificate[] chain,
			File file, String password) throws KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException {
		KeyStore keyStore = loadKeyStore(type, new FileInputStream(file), password);
		keyStore.setKeyEntry(alias, key, keyPassword.toCharArray(), chain);
		store(keyStore, file, password);
	}

	/** Adds (or replaces) the trusted certificate under the alias in the existing key store file. */
	public static void appendKeyStore(String type, String alias, Certificate certificate, File file, String password)
			throws KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException {
		KeyStore keyStore = loadKeyStore(type, new FileInputStream(file), password);
		keyStore.setCertificateEntry(alias, certificate);
		store(keyStore, file, password);
	}

	private static void store(KeyStore keyStore, File file, String password)
			throws KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException {
		if (file.getParentFile() != null) {
			file.getParentFile().mkdirs();
		}
		try (OutputStream out = new FileOutputStream(file)) {
			keyStore.store(out, password.toCharArray());
		}
	}

	/**
	 * Validates the chain (leaf first) with PKIX up to its last certificate, which is taken as the trust
	 * anchor; with checkValidity each certificate must also be valid now. Revocation is not checked.
	 */
	public static void validateCertChain(List<Certificate> chain, boolean checkValidity) throws CertificateException,
			CertPathValidatorException, InvalidAlgorithmParameterException, NoSuchAlgorithmException {
		if (checkValidity) {
			for (Certificate certificate : chain) {
				((X509Certificate) certificate).checkValidity();
			}
		}
		X509Certificate anchor = (X509Certificate) chain.get(chain.size() - 1);
		PKIXParameters parameters = new PKIXParameters(Collections.singleton(new TrustAnchor(anchor, null)));
		parameters.setRevocationEnabled(false);
		if (!checkValidity) {
			Date date = anchor.getNotBefore();
			for (Certificate certificate : chain) {
				Date notBefore = ((X509Certificate) certificate).getNotBefore();
				if (notBefore.after(date)) {
					date = notBefore;
				}
			}
			parameters.setDate(date);
		}
		List<Certificate> path = chain.size() > 1 ? chain.subList(0, chain.size() - 1) : chain;
		CertPathValidator.getInstance("PKIX").validate(CertificateFactory.getInstance("X.509").generateCertPath(path), parameters);
	}
}
