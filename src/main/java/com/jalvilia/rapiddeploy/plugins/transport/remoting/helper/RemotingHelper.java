/*
 * Builds and checks the SSL credentials for a JBoss Remoting transport, and creates the client and
 * server endpoints that use them. Generated key stores hold a new 2048-bit RSA key with a
 * self-signed certificate that is valid for ten years. verifyKeyStore and verifyTrustStore load a
 * store and check its key, certificate, subject CN and chain, throwing on the first failure.
 * createServerConnector ties these together: for an sslbisocket locator it runs the credential
 * check for the configured exchange mode, then builds a socket builder and copies its settings
 * into the server invoker's configuration. The chain helpers rebuild a chain from a store by
 * following issuer names, and appendToTrustStore stores a received chain under aliases derived
 * from a common name.
 */
package com.jalvilia.rapiddeploy.plugins.transport.remoting.helper;

import com.jalvilia.rapiddeploy.domain.deploy.Environment;
import com.jalvilia.rapiddeploy.domain.deploy.Server;
import com.jalvilia.rapiddeploy.exceptions.CommandExecutionException;
import com.jalvilia.rapiddeploy.plugins.transport.remoting.JBossRemotingTransportDomain;
import com.jalvilia.rapiddeploy.plugins.transport.remoting.client.RetrieveDirectoryClient;
import com.jalvilia.rapiddeploy.utilities.crypto.CertificateHelper;
import com.jalvilia.rapiddeploy.utilities.os.OsUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.UnknownHostException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Principal;
import java.security.SignatureException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertPathValidatorException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.operator.OperatorCreationException;
import org.jboss.remoting.Client;
import org.jboss.remoting.InvokerLocator;
import org.jboss.remoting.security.SSLSocketBuilder;
import org.jboss.remoting.transport.Connector;

/**
 * All members are static and the only state is the logger; every server-side setting is read from
 * RemotingPropertiesHelper.
 */
public class RemotingHelper {

	private static final Log log = LogFactory.getLog(RemotingHelper.class);

	/**
	 * Hands the copy to RetrieveDirectoryClient, passing the remote host, the connection, the
	 * destination and source paths and the include/exclude patterns, and tags the retrieval with a
	 * new random UUID on each call.
	 */
	public static void secureDownload(String remoteHost, Server remoteServer, Environment environment,
			JBossRemotingTransportDomain conn, String source, String destination, String includedFiles,
			String excludedFiles, String libIncludes, String libExcludes) throws CommandExecutionException {
		if (log.isDebugEnabled()) {
			log.debug("Copy remote source: " + source + " to local target: " + destination);
		}
		RetrieveDirectoryClient retrieveDirectoryClient = null;
		retrieveDirectoryClient = new RetrieveDirectoryClient(remoteHost, conn, destination, source, includedFiles,
				excludedFiles, null);
		retrieveDirectoryClient.retrieveDirectory(false, UUID.randomUUID());
	}

	/**
	 * Generates a 2048-bit RSA key pair and a self-signed certificate whose CN is the local host
	 * name. It stores the private key and that certificate under the configured server alias. The
	 * path, type, alias and both passwords come from RemotingPropertiesHelper, the same values
	 * that createServerSocketBuilder and verifyAutoModeCredentials read, so this is the store the
	 * server later opens.
	 */
	public static void createServerKeyStore()
			throws KeyStoreException, NoSuchAlgorithmException, CertificateException, FileNotFoundException, IOException,
			InvalidKeyException, IllegalStateException, SignatureException, OperatorCreationException {
		if (log.isDebugEnabled()) {
			log.debug("createKeyAndTrustStores");
		}
		Calendar cal = Calendar.getInstance(); // creates calendar
		Date dtBefore = cal.getTime();
		if (log.isDebugEnabled()) {
			log.debug("Certificate Not Before Date: " + dtBefore);
		}
		// The not-after bound is the current instant moved forward ten calendar years; a key made
		// now stops being valid at the same moment ten years later.
		cal.add(Calendar.YEAR, 10); // adds ten years
		Date dtAfter = cal.getTime();
		if (log.isDebugEnabled()) {
			log.debug("Certificate Not After Date: " + dtAfter);
		}
		File ksFile = new File(RemotingPropertiesHelper.getServerKeyStoreFilePath());
		KeyPair keyPair = CertificateHelper.createRSAKeyPair(2048);
		X500Name x500Name = CertificateHelper.createDefaultPrincipal("UK", "London", "ZZ1 1ZZ",
				"Unit 1\\, 1 Example Street", "ExampleCorp", "RemoteAgent", OsUtils.getHostname());
		if (log.isDebugEnabled()) {
			log.debug("RapidDeploy X500 Name: " + x500Name);
		}
		Certificate cert = CertificateHelper.createSelfSignedCertificate(keyPair, x500Name, dtBefore, dtAfter);
		// The parent directory must exist before the store file can be written; mkdirs does
		// nothing when it already exists.
		ksFile.getParentFile().mkdirs();
		// An existing file is appended to, so its other entries survive; a new store is written
		// only when the file is missing.
		if (ksFile.exists()) {
			CertificateHelper.appendKeyStore(RemotingPropertiesHelper.getServerKeyStoreType(),
					RemotingPropertiesHelper.getServerKeyAlias(), keyPair.getPrivate(),
					RemotingPropertiesHelper.getServerKeyPassword(), new Certificate[] { cert }, ksFile,
					RemotingPropertiesHelper.getServerKeyStorePassword());
		} else {
			CertificateHelper.exportKeyStore(RemotingPropertiesHelper.getServerKeyStoreType(),
					RemotingPropertiesHelper.getServerKeyAlias(), keyPair.getPrivate(),
					RemotingPropertiesHelper.getServerKeyPassword(), new Certificate[] { cert }, ksFile,
					RemotingPropertiesHelper.getServerKeyStorePassword());
		}
		if (log.isDebugEnabled()) {
			log.debug("KeyStore exported [" + ksFile + "]");
		}
	}

	/**
	 * Follows the same steps as createServerKeyStore, but every store setting is supplied by the
	 * caller. The certificate CN is certHostName rather than the local host name, and the
	 * organizational unit differs.
	 */
	public static void createClientKeyStore(String ksFilePath, String ksType, String ksPassword, String ksKeyAlias,
			String ksKeyPassword, String certHostName)
					throws KeyStoreException, NoSuchAlgorithmException, CertificateException, FileNotFoundException,
					IOException, InvalidKeyException, IllegalStateException, SignatureException, OperatorCreationException {
		if (log.isDebugEnabled()) {
			log.debug("createClientKeyAndTrustStores");
		}
		Calendar cal = Calendar.getInstance(); // creates calendar
		Date dtBefore = cal.getTime();
		if (log.isDebugEnabled()) {
			log.debug("Certificate Not Before Date: " + dtBefore);
		}
		cal.add(Calendar.YEAR, 10); // adds ten years
		Date dtAfter = cal.getTime();
		if (log.isDebugEnabled()) {
			log.debug("Certificate Not After Date: " + dtAfter);
		}
		File ksFile = new File(ksFilePath);
		KeyPair keyPair = CertificateHelper.createRSAKeyPair(2048);
		X500Name x500Name = CertificateHelper.createDefaultPrincipal("UK", "London", "ZZ1 1ZZ",
				"Unit 1\\, 1 Example Street", "ExampleCorp", "RapidDeploy", certHostName);
		if (log.isDebugEnabled()) {
			log.debug("Remoting X500 Name: " + x500Name);
		}
		Certificate cert = CertificateHelper.createSelfSignedCertificate(keyPair, x500Name, dtBefore, dtAfter);
		ksFile.getParentFile().mkdirs();
		if (ksFile.exists()) {
			CertificateHelper.appendKeyStore(ksType, ksKeyAlias, keyPair.getPrivate(), ksKeyPassword,
					new Certificate[] { cert }, ksFile, ksPassword);
		} else {
			CertificateHelper.exportKeyStore(ksType, ksKeyAlias, keyPair.getPrivate(), ksKeyPassword,
					new Certificate[] { cert }, ksFile, ksPassword);
		}
		if (log.isDebugEnabled()) {
			log.debug("KeyStore exported [" + ksFile + "]");
		}
	}

	/**
	 * Loads the store and checks, in order, that a key exists under the alias and that a
	 * certificate exists under the same alias. It then optionally checks that the subject CN
	 * equals certCommonName (ignoring case) and that the chain validates. Every failure is thrown,
	 * so a normal return means all requested checks passed; verifyAutoModeCredentials relies on
	 * this to decide whether to regenerate.
	 */
	public static void verifyKeyStore(String ksFilePath, String ksType, String ksPassword, String ksKeyAlias,
			String ksKeyPassword, String certCommonName, boolean verifyCommonName, boolean verifyChain) throws KeyStoreException,
					NoSuchAlgorithmException, CertificateException, FileNotFoundException, IOException,
					UnrecoverableKeyException, InvalidNameException, InvalidAlgorithmParameterException, NoSuchProviderException {
		if (log.isDebugEnabled()) {
			log.debug("verifyKeyStore");
		}
		KeyStore ks = CertificateHelper.loadKeyStore(ksType, new FileInputStream(ksFilePath), ksPassword);
		// getKey returns null when the alias is absent or holds no key, which leads to "Key not
		// found!"; a wrong key password raises UnrecoverableKeyException instead.
		Key key = ks.getKey(ksKeyAlias, ksKeyPassword.toCharArray());
		if (key != null) {
			if (log.isDebugEnabled()) {
				log.debug(key);
			}
			Certificate cert = ks.getCertificate(ksKeyAlias);
			if (cert != null) {
				if (verifyCommonName) {
					verifyCertificateHostname(certCommonName, cert);
				}
				// The chain comes from getCertificateChain, so an entry that stores only its leaf
				// can still be validated against issuers kept under other aliases.
				if (verifyChain) {
					Certificate[] chain = getCertificateChain(ks, ksKeyAlias);
					verifyCertChain(chain);
				} else {
					if (log.isDebugEnabled()) {
						log.debug(cert);
					}
				}
			} else {
				throw new CertificateException("Certificate not found!");
			}
		} else {
			throw new KeyStoreException("Key not found!");
		}
		log.debug("KeyStore OK!!");
	}

	/**
	 * When certCommonName is given, it is used as the alias to look up, which matches the alias
	 * appendToTrustStore writes for a leaf; the CN and chain checks are then optional. When
	 * certCommonName is null, every alias is walked instead.
	 */
	public static void verifyTrustStore(String tsFilePath, String tsType, String tsPassword, String certCommonName,
			boolean verifyCommonName, boolean verifyChain) throws KeyStoreException, NoSuchAlgorithmException,
					CertificateException, FileNotFoundException, IOException, UnrecoverableKeyException,
					InvalidNameException, NoSuchProviderException, InvalidAlgorithmParameterException {
		if (log.isDebugEnabled()) {
			log.debug("verifyTrustStore");
		}
		KeyStore ks = CertificateHelper.loadKeyStore(tsType, new FileInputStream(tsFilePath), tsPassword);
		if (certCommonName != null) {
			Certificate cert = ks.getCertificate(certCommonName);
			if (cert != null) {
				if (verifyCommonName) {
					verifyCertificateHostname(certCommonName, cert);
				}
				if (log.isDebugEnabled()) {
					log.debug(cert);
				}
				if (verifyChain) {
					Certificate[] chain = getCertificateChain(ks, certCommonName);
					verifyCertChain(chain);
				}
			} else {
				throw new CertificateException("Certificate not found!");
			}
		} else {
			// A store with no aliases passes this branch, because the loop body never runs.
			Enumeration<String> en = ks.aliases();
			while (en.hasMoreElements()) {
				Certificate cert = ks.getCertificate(en.nextElement());
				// Only when verifyChain is set are the validity dates of each X.509 entry checked
				// against the current time. instanceof is false for a null entry, so a missing
				// certificate is skipped here and by the null test below.
				if (verifyChain && cert instanceof X509Certificate) {
					try {
						((X509Certificate) cert).checkValidity();
					} catch (CertificateNotYetValidException e) {
						throw new CertificateException("Certificate Not Yet Valid!, Error: " + e.getMessage());
					} catch (CertificateExpiredException e) {
						throw new CertificateException("Certificate Expired!, Error: " + e.getMessage());
					}
				}
				if (cert != null) {
					if (log.isDebugEnabled()) {
						log.debug(cert);
					}
				}
			}
		}
		log.debug("TrustStore OK!!");
	}

	/**
	 * Compares the expected name with the certificate's subject CN, ignoring case.
	 * getCertificateSubjectCN returns an empty string for a certificate without a CN, so such a
	 * certificate never matches a non-empty expected name.
	 */
	private static void verifyCertificateHostname(String creationHostName, Certificate cert)
			throws InvalidNameException, CertificateException {
		String certCommonName = getCertificateSubjectCN(cert);
		if (!creationHostName.equalsIgnoreCase(certCommonName)) {
			throw new CertificateException("Invalid hostname on Client Certificate.");
		}
	}

	/**
	 * Wraps CertificateHelper.validateCertChain and turns not-yet-valid, expired and
	 * path-validation failures into a CertificateException with a specific message. A null or
	 * empty chain is also rejected.
	 */
	private static void verifyCertChain(Certificate[] chain)
			throws InvalidAlgorithmParameterException, NoSuchAlgorithmException, CertificateException {
		if (chain != null && chain.length > 0) {
			try {
				CertificateHelper.validateCertChain(Arrays.asList(chain), true);
			} catch (CertificateNotYetValidException e) {
				throw new CertificateException("Certificate Not Yet Valid!, Error: " + e.getMessage());
			} catch (CertificateExpiredException e) {
				throw new CertificateException("Certificate Expired!, Error: " + e.getMessage());
			} catch (CertPathValidatorException e) {
				throw new CertificateException("Invalid certificate chain!, Error: " + e.getMessage());
			}
		} else {
			throw new CertificateException("Certificate chain not found!");
		}
	}

	/**
	 * Builds the property map passed to the remoting Client constructor: the TLS protocol plus the
	 * key store and trust store locations, types and passwords under org.jboss.remoting keys. The
	 * key manager algorithm is IbmX509 on an IBM runtime and SunX509 otherwise, matching the name
	 * the running JRE provides.
	 */
	public static Map<Object, Object> createClientSslConfig(InvokerLocator locator, String ksFilePath, String ksType,
			String ksPassword, String ksKeyAlias, String ksKeyPassword, String tsFilePath, String tsType,
			String tsPassword) {
		if (log.isDebugEnabled()) {
			log.debug("createClientSslConfig");
		}
		// Builds SSL configuration
		HashMap<Object, Object> config = new HashMap<Object, Object>();
		config.put("org.jboss.remoting.sslProtocol", "TLS");
		config.put("org.jboss.remoting.keyAlias", ksKeyAlias);
		config.put("org.jboss.remoting.keyPassword", ksKeyPassword);
		config.put("org.jboss.remoting.keyStore", ksFilePath);
		config.put("org.jboss.remoting.keyStoreType", ksType);
		config.put("org.jboss.remoting.keyStorePassword", ksPassword);
		String algorithm = (OsUtils.isIbmJre()) ? "IbmX509" : "SunX509";
		config.put("org.jboss.remoting.keyStoreAlgorithm", algorithm);
		config.put("org.jboss.remoting.trustStore", tsFilePath);
		config.put("org.jboss.remoting.trustStoreType", tsType);
		config.put("org.jboss.remoting.trustStorePassword", tsPassword);
		return config;
	}

	/**
	 * Mirrors createClientSslConfig but reads every value back from an already configured socket
	 * builder, so the invoker configuration matches the factory that builder produced.
	 */
	public static Map<Object, Object> createServerSslConfig(SSLSocketBuilder socketBuilder) {
		if (log.isDebugEnabled()) {
			log.debug("createServerSslConfig");
		}
		// Builds SSL configuration
		HashMap<Object, Object> config = new HashMap<Object, Object>();
		config.put("org.jboss.remoting.sslProtocol", socketBuilder.getSecureSocketProtocol());
		config.put("org.jboss.remoting.keyAlias", socketBuilder.getKeyAlias());
		config.put("org.jboss.remoting.keyPassword", socketBuilder.getKeyPassword());
		config.put("org.jboss.remoting.keyStore", socketBuilder.getKeyStoreURL());
		config.put("org.jboss.remoting.keyStoreType", socketBuilder.getKeyStoreType());
		config.put("org.jboss.remoting.keyStorePassword", socketBuilder.getKeyStorePassword());
		config.put("org.jboss.remoting.keyStoreAlgorithm", socketBuilder.getKeyStoreAlgorithm());
		config.put("org.jboss.remoting.trustStore", socketBuilder.getTrustStoreURL());
		config.put("org.jboss.remoting.trustStoreType", socketBuilder.getTrustStoreType());
		config.put("org.jboss.remoting.trustStorePassword", socketBuilder.getTrustStorePassword());
		return config;
	}

	/**
	 * Fills an SSLSocketBuilder with the server store path, type, alias and passwords that
	 * createServerKeyStore writes, and with the trust store settings. It chooses the key manager
	 * algorithm the same way as the client side.
	 */
	public static SSLSocketBuilder createServerSocketBuilder() {
		if (log.isDebugEnabled()) {
			log.debug("createServerSocketBuilder");
		}
		SSLSocketBuilder socketBuilder = new SSLSocketBuilder();
		// With this flag false, the builder makes its factory from the explicit key and trust
		// store settings instead of returning the default SSL server socket factory.
		socketBuilder.setUseSSLServerSocketFactory(false);
		socketBuilder.setSecureSocketProtocol("TLS");
		socketBuilder.setKeyAlias(RemotingPropertiesHelper.getServerKeyAlias());
		socketBuilder.setKeyPassword(RemotingPropertiesHelper.getServerKeyPassword());
		socketBuilder.setKeyStoreURL(RemotingPropertiesHelper.getServerKeyStoreFilePath());
		socketBuilder.setKeyStoreType(RemotingPropertiesHelper.getServerKeyStoreType());
		socketBuilder.setKeyStorePassword(RemotingPropertiesHelper.getServerKeyStorePassword());
		String algorithm = (OsUtils.isIbmJre()) ? "IbmX509" : "SunX509";
		socketBuilder.setKeyStoreAlgorithm(algorithm);
		socketBuilder.setTrustStoreURL(RemotingPropertiesHelper.getServerTrustStoreFilePath());
		socketBuilder.setTrustStoreType(RemotingPropertiesHelper.getServerTrustStoreType());
		socketBuilder.setTrustStorePassword(RemotingPropertiesHelper.getServerTrustStorePassword());
		return socketBuilder;
	}

	/**
	 * SSL settings are built only when the locator URI contains sslbisocket; for any other
	 * transport the Client receives a null configuration map and the store arguments play no part.
	 * A non-null timeOut is set as the disconnect timeout before connecting. The returned client
	 * is already connected, so the caller is responsible for disconnecting it.
	 */
	public static Client createAndConnectClient(InvokerLocator locator, String remotingSubsystem, String ksFilePath,
			String ksType, String ksPassword, String ksKeyAlias, String ksKeyPassword, String tsFilePath, String tsType,
			String tsPassword, Integer timeOut) throws Exception {
		if (log.isDebugEnabled()) {
			log.debug("createAndConnectClient ");
		}
		Map<Object, Object> sslConfig = null;
		if (locator.getLocatorURI().contains("sslbisocket")) {
			if (log.isDebugEnabled()) {
				log.debug("SSL Transport!!");
			}
			sslConfig = createClientSslConfig(locator, ksFilePath, ksType, ksPassword, ksKeyAlias, ksKeyPassword, tsFilePath, tsType, tsPassword);
		}
		Client client = new Client(locator, remotingSubsystem, sslConfig);
		if (timeOut != null) {
			client.setDisconnectTimeout(timeOut);
		}
		client.connect();
		return client;
	}

	/**
	 * Creates the connector but does not start it. For an sslbisocket locator, the credential
	 * check runs first because it may create the store files that createSSLServerSocketFactory
	 * then opens. Two-way and strict two-way modes share one check, manual mode has its own, and
	 * every other mode value falls through to auto.
	 */
	public static Connector createServerConnector(InvokerLocator locator) throws Exception {
		if (log.isDebugEnabled()) {
			log.debug("createConnector");
		}
		Connector connector = new Connector();
		connector.setInvokerLocator(locator.getLocatorURI());
		if (connector.getInvokerLocator().contains("sslbisocket")) {
			if (log.isDebugEnabled()) {
				log.debug("SSL Transport is enabled");
			}
			if (RemotingPropertiesHelper.isCredentialsTwoWayMode(RemotingPropertiesHelper.getServerCredentialsExchangeMode())
				|| RemotingPropertiesHelper.isCredentialsTwoWayStrictMode(RemotingPropertiesHelper.getServerCredentialsExchangeMode())) {
				verifyTwoWayModeCredentials();
			} else if (RemotingPropertiesHelper.isCredentialsManualMode(RemotingPropertiesHelper.getServerCredentialsExchangeMode())) {
				verifyManualModeCredentials();
			} else {
				verifyAutoModeCredentials();
			}
			SSLSocketBuilder socketBuilder = RemotingHelper.createServerSocketBuilder();
			socketBuilder.setUseSSLServerSocketFactory(false);
			connector.setServerSocketFactory(socketBuilder.createSSLServerSocketFactory());
			connector.create();
			// The SSL map is copied into the server invoker's configuration only after create(),
			// which sets up the invoker that receives it.
			Map<Object, Object> sslConfig = RemotingHelper.createServerSslConfig(socketBuilder);
			connector.getServerInvoker().getConfiguration().putAll(sslConfig);
		} else {
			connector.create();
		}
		return connector;
	}

	/**
	 * Auto mode repairs failures itself. If the server key store fails any check, including a CN
	 * that no longer equals the host name, a new key and certificate are generated and the store
	 * is verified again; a second failure propagates. Only the CN is checked here, not the chain.
	 */
	private static void verifyAutoModeCredentials()
			throws KeyStoreException, NoSuchAlgorithmException, CertificateException, FileNotFoundException, IOException,
			InvalidKeyException, SignatureException, Exception {
		if (log.isDebugEnabled()) {
			log.debug("verifyAutoModeCredentials");
		}
		// Check KeyStore
		try {
			verifyKeyStore(RemotingPropertiesHelper.getServerKeyStoreFilePath(),
					RemotingPropertiesHelper.getServerKeyStoreType(),
					RemotingPropertiesHelper.getServerKeyStorePassword(), RemotingPropertiesHelper.getServerKeyAlias(),
					RemotingPropertiesHelper.getServerKeyPassword(), OsUtils.getHostname(), true, false);
		} catch (Exception e) {
			// generate key and store
			if (log.isWarnEnabled()) {
				log.warn("Error verifying server keystore and trustore: " + e.getMessage());
			}
			// createServerKeyStore appends to an existing file rather than recreating it, writing
			// under the configured server alias.
			RemotingHelper.createServerKeyStore();
			verifyKeyStore(RemotingPropertiesHelper.getServerKeyStoreFilePath(),
					RemotingPropertiesHelper.getServerKeyStoreType(),
					RemotingPropertiesHelper.getServerKeyStorePassword(), RemotingPropertiesHelper.getServerKeyAlias(),
					RemotingPropertiesHelper.getServerKeyPassword(), OsUtils.getHostname(), true, false);
		}
		// Check TrustStore
		try {
			verifyTrustStore(RemotingPropertiesHelper.getServerTrustStoreFilePath(),
					RemotingPropertiesHelper.getServerTrustStoreType(),
					RemotingPropertiesHelper.getServerTrustStorePassword(), null, false, false);
		} catch (Exception e) {
			if (log.isWarnEnabled()) {
				log.warn("Error verifying client keystore and trustore: " + e.getMessage());
			}
			// A trust store that fails to load or verify is written again through exportKeyStore
			// with a null alias and certificate, then verified once more; a second failure
			// propagates.
			CertificateHelper.exportKeyStore(RemotingPropertiesHelper.getServerTrustStoreType(), null, null,
					new File(RemotingPropertiesHelper.getServerTrustStoreFilePath()),
					RemotingPropertiesHelper.getServerTrustStorePassword());
			verifyTrustStore(RemotingPropertiesHelper.getServerTrustStoreFilePath(),
					RemotingPropertiesHelper.getServerTrustStoreType(),
					RemotingPropertiesHelper.getServerTrustStorePassword(), null, false, false); 
		}
	}

	/**
	 * Manual mode never generates anything. The key store must already hold a key whose chain
	 * validates, with no host name check, and the trust store must load. Any failure propagates
	 * and stops createServerConnector.
	 */
	private static void verifyManualModeCredentials() throws KeyStoreException, NoSuchAlgorithmException,
			CertificateException, FileNotFoundException, IOException, UnrecoverableKeyException, InvalidNameException, InvalidAlgorithmParameterException, NoSuchProviderException {
		if (log.isDebugEnabled()) {
			log.debug("verifyManualModeCredentials");
		}
		// Check KeyStore
		verifyKeyStore(RemotingPropertiesHelper.getServerKeyStoreFilePath(),
				RemotingPropertiesHelper.getServerKeyStoreType(), RemotingPropertiesHelper.getServerKeyStorePassword(),
				RemotingPropertiesHelper.getServerKeyAlias(), RemotingPropertiesHelper.getServerKeyPassword(), null,
				false, true);
		// Check TrustStore
		verifyTrustStore(RemotingPropertiesHelper.getServerTrustStoreFilePath(),
				RemotingPropertiesHelper.getServerTrustStoreType(),
				RemotingPropertiesHelper.getServerTrustStorePassword(), null, false, false);
	}

	/**
	 * The key store is never regenerated in two-way modes and its chain is always validated. The
	 * CN must equal the local host name only when the mode is strict two-way. Only the trust store
	 * gets the same rewrite-and-retry recovery as auto mode.
	 */
	private static void verifyTwoWayModeCredentials() throws KeyStoreException, NoSuchAlgorithmException,
			CertificateException, FileNotFoundException, IOException, UnrecoverableKeyException, InvalidNameException,
			UnknownHostException, NoSuchProviderException, InvalidAlgorithmParameterException {
		if (log.isDebugEnabled()) {
			log.debug("verifyTwoWayModeCredentials");
		}
		// Check KeyStore
		verifyKeyStore(RemotingPropertiesHelper.getServerKeyStoreFilePath(),
				RemotingPropertiesHelper.getServerKeyStoreType(), RemotingPropertiesHelper.getServerKeyStorePassword(),
				RemotingPropertiesHelper.getServerKeyAlias(), RemotingPropertiesHelper.getServerKeyPassword(),
				OsUtils.getHostname(),
				RemotingPropertiesHelper.isCredentialsTwoWayStrictMode(RemotingPropertiesHelper.getServerCredentialsExchangeMode()),
				true);
		// Check TrustStore
		try {
			verifyTrustStore(RemotingPropertiesHelper.getServerTrustStoreFilePath(),
					RemotingPropertiesHelper.getServerTrustStoreType(),
					RemotingPropertiesHelper.getServerTrustStorePassword(), null, false, false);
		} catch (Exception e) {
			if (log.isWarnEnabled()) {
				log.warn("Error verifying client trustore: " + e.getMessage());
			}
			CertificateHelper.exportKeyStore(RemotingPropertiesHelper.getServerTrustStoreType(), null, null, 
					new File(RemotingPropertiesHelper.getServerTrustStoreFilePath()), 
					RemotingPropertiesHelper.getServerTrustStorePassword()); 
			verifyTrustStore(RemotingPropertiesHelper.getServerTrustStoreFilePath(),
					RemotingPropertiesHelper.getServerTrustStoreType(),
					RemotingPropertiesHelper.getServerTrustStorePassword(), null, false, false);
		}
	}

	/**
	 * Counterpart of verifyKeyStore for one alias that reports failures by returning null instead
	 * of throwing. Each failed check, and any IOException such as a missing file, is logged at
	 * debug level and returns null. An absent alias also returns null without an error. On success
	 * it returns the stored certificate, even when verifyChain rebuilt a longer chain.
	 */
	public static Certificate getCertificate(String ksFilePath, String ksPassword, String ksType, String ksKeyAlias,
			String certCommonName, boolean verifyCommonName, boolean verifyChain)
					throws KeyStoreException, NoSuchAlgorithmException, CertificateException {
		if (log.isDebugEnabled()) {
			log.debug("getCertificate (KeyStore)");
		}
		try {
			KeyStore ks = CertificateHelper.loadKeyStore(ksType, new FileInputStream(ksFilePath), ksPassword);
			Certificate cert = ks.getCertificate(ksKeyAlias);
			if (cert != null) {
				if (verifyCommonName) {
					try {
						String certCN = getCertificateSubjectCN(cert);
						if (!certCommonName.equalsIgnoreCase(certCN)) {
							if (log.isDebugEnabled()) {
								log.debug("Invalid hostname on Client Certificate.");
							}
							return null;
						}
					} catch (InvalidNameException e) {
						if (log.isDebugEnabled()) {
							log.debug("Invalid hostname on Client Certificate, Error: " + e.getMessage());
						}
						return null;
					}
				}
				if (verifyChain) {
					try {
						Certificate[] chain = getCertificateChain(ks, ksKeyAlias);
						if (chain != null && chain.length > 0) {
							try {
								CertificateHelper.validateCertChain(Arrays.asList(chain), true);
							} catch (CertificateNotYetValidException e) {
								if (log.isDebugEnabled()) {
									log.debug("Certificate Not Yet Valid!, Error: " + e.getMessage());
								}
								return null;
							} catch (CertificateExpiredException e) {
								if (log.isDebugEnabled()) {
									log.debug("Certificate Expired!, Error: " + e.getMessage());
								}
								return null;
							} catch (CertPathValidatorException e) {
								if (log.isDebugEnabled()) {
									log.debug("Invalid certificate chain!, Error: " + e.getMessage());
								}
								return null;
							} catch (InvalidAlgorithmParameterException e) {
								if (log.isDebugEnabled()) {
									log.debug("Invalid certificate algorithm!, Error: " + e.getMessage());
								}
								return null;
							}
						} else {
							if (log.isDebugEnabled()) {
								log.debug("Certificate chain not found!");
							}
							return null;
						}
					} catch (NoSuchProviderException e) {
						if (log.isDebugEnabled()) {
							log.debug("Certificate chain not found. Error: " + e.getMessage());
						}
						return null;
					}
				}
			}
			return cert;
		} catch (IOException e) {
			if (log.isDebugEnabled()) {
				log.debug("IO ERROR [" + e.getMessage() + "], returning NULL.");
			}
			return null;
		}
	}

	/**
	 * Parses the bytes as one X.509 certificate. A null array returns null, while malformed bytes
	 * raise CertificateException from the factory.
	 */
	public static Certificate getCertificate(byte[] encodedCert) throws CertificateException {
		if (log.isDebugEnabled()) {
			log.debug("getCertificate (Encoded Certificate DER)");
		}
		if (encodedCert != null) {
			CertificateFactory cf = CertificateFactory.getInstance("X.509");
			return cf.generateCertificate(new ByteArrayInputStream(encodedCert));
		} else {
			if (log.isDebugEnabled()) {
				log.debug("Encoded Cert is empty, returning NULL.");
			}
		}
		return null;
	}

	/**
	 * Opens the store file and delegates to the KeyStore overload. Only an IOException, such as a
	 * missing file, becomes a null return; other load failures propagate.
	 */
	public static Certificate[] getCertificateChain(String ksFilePath, String ksPassword, String ksType,
			String ksKeyAlias) throws KeyStoreException, NoSuchAlgorithmException, CertificateException, NoSuchProviderException {
		if (log.isDebugEnabled()) {
			log.debug("getCertificateChain");
		}
		try {
			KeyStore ks = CertificateHelper.loadKeyStore(ksType, new FileInputStream(ksFilePath), ksPassword);
			return getCertificateChain(ks, ksKeyAlias);
		} catch (IOException e) {
			if (log.isDebugEnabled()) {
				log.debug("IO ERROR [" + e.getMessage() + "], returning NULL.");
			}
			return null;
		}
	}

	/**
	 * Uses the stored chain unless there is none, as for a trusted-certificate entry, or it is a
	 * single certificate that is not self-signed. In those cases the chain is rebuilt from the
	 * alias certificate by repeatedly finding the certificate whose subject equals the current
	 * issuer. The walk stops at a self-signed root or when no issuer is found. Example: leaf L
	 * issued by I, issued by root R, each under its own alias, gives [L, I, R]; without R it gives
	 * [L, I]. An unknown alias gives an empty array.
	 */
	public static Certificate[] getCertificateChain(KeyStore ks, String ksKeyAlias) throws KeyStoreException, NoSuchAlgorithmException, CertificateException, NoSuchProviderException {
		if (log.isDebugEnabled()) {
			log.debug("getCertificate (KeyStore)");
		}
		Certificate[] chain = ks.getCertificateChain(ksKeyAlias);
		if (chain == null
				|| (chain.length == 1 && !CertificateHelper.isSelfSigned(chain[0]))) {
			X509Certificate cert = (X509Certificate) ks.getCertificate(ksKeyAlias);
			List<Certificate> chainList = new ArrayList<Certificate>();
			Principal subject = null;
			while (cert != null) {
				chainList.add(cert);
				if (CertificateHelper.isSelfSigned(cert)) {
					break;
				}
				subject = cert.getIssuerX500Principal();
				cert = getCertificateBySubjectDN(ks, subject);
			}
			chain = chainList.toArray(new Certificate[chainList.size()]);
		}
		return chain;
	}

	/**
	 * Scans all aliases and returns the first X.509 certificate whose subject principal equals the
	 * given one, or null. If several certificates share a subject, the enumeration order decides
	 * which one is returned.
	 */
	public static X509Certificate getCertificateBySubjectDN(KeyStore ks, Principal subject) throws KeyStoreException {
		Enumeration<String> aliases = ks.aliases();
		while (aliases.hasMoreElements()) {
			String alias = aliases.nextElement();
			Certificate cert = ks.getCertificate(alias);
			if (cert != null && cert instanceof X509Certificate && ((X509Certificate) cert).getSubjectX500Principal().equals(subject)) {
				return (X509Certificate) cert;
			}
		}
		return null;
	}

	/**
	 * Parses the subject DN as an LDAP name and returns the value of the first CN in getRdns
	 * order, which runs right to left relative to the DN string. A null or non-X.509 certificate,
	 * or a subject without a CN, gives an empty string.
	 */
	public static String getCertificateSubjectCN(Certificate cert) throws InvalidNameException {
		if (log.isDebugEnabled()) {
			log.debug("getCertificateSubjectCN");
		}
		if (cert instanceof X509Certificate) {
			Principal client = ((X509Certificate)cert).getSubjectX500Principal();
			if (log.isDebugEnabled()) {
				log.debug("Subject DN: " + client);
			}
			LdapName ldapName = new LdapName(String.valueOf(client));
			List<Rdn> rdns = ldapName.getRdns();
			for (Rdn rdn : rdns) {
				if (rdn.getType().equalsIgnoreCase("CN")) {
					if (log.isDebugEnabled()) {
						log.debug("Subject CN Value: " + rdn.getValue());
					}
					return rdn.getValue().toString();
				}
			}
		}
		if (log.isDebugEnabled()) {
			log.debug("Certificate Subject CN value not FOUND!... returning EMPTY VALUE.");
		}
		return "";
	}

	/**
	 * Decodes each entry in order into a list of the same length. A null entry becomes a null
	 * element rather than being dropped, so positions still line up with the input array.
	 */
	public static List<Certificate> createCertificateChain(byte[][] encodedCerts) throws CertificateException {
		if (log.isDebugEnabled()) {
			log.debug("createCertificateChain");
		}
		CertificateFactory cf = CertificateFactory.getInstance("X.509");
		List<Certificate> certs = new ArrayList<Certificate>();
		for (byte[] encodedCert : encodedCerts) {
			Certificate cert = null;
			if (encodedCert != null) {
				cert = cf.generateCertificate(new ByteArrayInputStream(encodedCert));
			}
			certs.add(cert);
		}
		return certs;
	}

	/**
	 * Expects the chain ordered leaf first and root last, as getCertificateChain returns it, and
	 * walks it from the root down to the leaf. Aliases derive from certCommonName: the leaf uses
	 * the name itself, which verifyTrustStore looks up; the root adds _root; each intermediate
	 * adds _intermediate_ and its index. Example: a chain of three for name yields name_root, then
	 * name_intermediate_1, then name.
	 */
	public static void appendToTrustStore(String tsFilePath, String tsPassword, String tsType, String certCommonName,
			List<Certificate> chain)
					throws CertificateException, KeyStoreException, NoSuchAlgorithmException, IOException {
		if (log.isDebugEnabled()) {
			log.debug("appendToTrustStore");
		}
		File ksFile = new File(tsFilePath);
		if (chain != null && !chain.isEmpty()) {
			// File existence is checked again for each entry, so once the root has created the
			// file, later entries append to it. Intermediates always append, which works because
			// the root, handled first, exists by then. A one-element chain reaches only the i == 0
			// branch, so a lone certificate is stored as the leaf.
			for (int i = chain.size() - 1; i >= 0; i--) {
				if (i == 0) {
					// leaf (client)
					if (ksFile.exists()) {
						CertificateHelper.appendKeyStore(tsType, certCommonName, chain.get(i), new File(tsFilePath),
								tsPassword);
					} else {
						CertificateHelper.exportKeyStore(tsType, certCommonName, chain.get(i), new File(tsFilePath),
								tsPassword);
					}
				} else if (i == chain.size() - 1) {
					// root
					if (ksFile.exists()) {
						CertificateHelper.appendKeyStore(tsType, certCommonName + "_root", chain.get(i),
								new File(tsFilePath), tsPassword);
					} else {
						CertificateHelper.exportKeyStore(tsType, certCommonName + "_root", chain.get(i),
								new File(tsFilePath), tsPassword);
					}
				} else {
					// intermediate CAs
					CertificateHelper.appendKeyStore(tsType, certCommonName + "_intermediate_" + i, chain.get(i),
							new File(tsFilePath), tsPassword);
				}
			}
		} else {
			// no chain given: create the trust store if it does not exist yet
			if (!ksFile.exists()) {
				CertificateHelper.exportKeyStore(tsType, certCommonName, null, new File(tsFilePath),
						tsPassword);
			}
		}
	}

}
