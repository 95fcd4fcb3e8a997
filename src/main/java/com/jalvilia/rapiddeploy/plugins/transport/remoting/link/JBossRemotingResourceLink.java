/*
 * Represents a single remote file reachable over JBoss Remoting and fetches either the file or its
 * checksum into a local folder. Connection and security settings are copied from a
 * JBossRemotingTransportDomain at construction, with the four passwords stored through encrypting
 * setters. downloadResource and checksumResource each rebuild a domain from the fields, using
 * decrypting getters. They then pass it to a stream client or a checksum client.
 */
package com.jalvilia.rapiddeploy.plugins.transport.remoting.link;

import com.jalvilia.rapiddeploy.domain.link.IResourceLink;
import com.jalvilia.rapiddeploy.exceptions.RapidDeployException;
import com.jalvilia.rapiddeploy.plugins.transport.remoting.JBossRemotingTransportDomain;
import com.jalvilia.rapiddeploy.plugins.transport.remoting.client.RetrieveFileChecksumsClient;
import com.jalvilia.rapiddeploy.plugins.transport.remoting.client.RetrieveStreamClient;
import com.jalvilia.rapiddeploy.utilities.crypto.EncryptionUtils;

import java.io.File;
import java.nio.charset.Charset;
import java.util.UUID;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;

public class JBossRemotingResourceLink implements IResourceLink {

	private static final long serialVersionUID = 2007992402068932981L;

	private String hostname;
	/**
	 * Remote file path; its last name component names both the downloaded file and the checksum
	 * file.
	 */
	private String sourceFilePath;

	private Integer port;
	private String bindPorts;
	private Integer securePort;
	private String secureBindPorts;
	private String callbackPort;
	private String callbackBindPorts;
	private Integer connectionTimeout;
	private String socketImplementation;
	private Boolean streamingPreferred;

	private Boolean secureConnection;
	private Boolean customSecurity;

	private String userName;
	private String userPassword;
	private String credentialsExchangeMode;
	private String keyStorePath;
	private String keyStoreType;
	private String keyStorePassword;
	private String keyAlias;
	private String keyPassword;
	private String trustStorePath;
	private String trustStoreType;
	private String trustStorePassword;

	/**
	 * Copies each domain setting rather than keeping the domain; passwords pass through the
	 * setters so the fields hold the encrypted form when encryption succeeds.
	 */
	public JBossRemotingResourceLink(String hostname, String sourceFilePath, JBossRemotingTransportDomain domain) {
		this.hostname = hostname;
		this.sourceFilePath = sourceFilePath;

		this.port = domain.getPort();
		this.bindPorts = domain.getBindPorts();
		this.securePort = domain.getSecurePort();
		this.secureBindPorts = domain.getSecureBindPorts();
		this.callbackPort = domain.getCallbackPort();
		this.callbackBindPorts = domain.getCallbackBindPorts();
		this.connectionTimeout = domain.getConnectionTimeout();
		this.socketImplementation = domain.getSocketImplementation();
		this.streamingPreferred = domain.isStreamingPreferred();

		this.secureConnection = domain.isSecureConnection();
		this.customSecurity = domain.getCustomSecurity();

		this.userName = domain.getUsername();
		this.setUserPassword(domain.getPassword());
		this.credentialsExchangeMode = domain.getCredentialsExchangeMode();
		this.keyStorePath = domain.getKeyStorePath();
		this.keyStoreType = domain.getKeyStoreType();
		this.setKeyStorePassword(domain.getKeyStorePassword());
		this.keyAlias = domain.getKeyAlias();
		this.setKeyPassword(domain.getKeyPassword());
		this.trustStorePath = domain.getTrustStorePath();
		this.trustStoreType = domain.getTrustStoreType();
		this.setTrustStorePassword(domain.getTrustStorePassword());

	}

	/**
	 * Encrypts under the label "userPassword", storing the value as given if encryption throws.
	 */
	public void setUserPassword(String userPassword) {

		try {
			this.userPassword = EncryptionUtils.encryptValue("userPassword", userPassword);
		} catch (Exception e) {
			this.userPassword = userPassword;
		}
	}

	/**
	 * Returns the decrypted value, or the stored string when decryption throws, so a value kept
	 * unencrypted by the setter still comes back.
	 */
	public String getUserPassword() {

		try {
			return EncryptionUtils.decryptValue("userPassword", this.userPassword);
		} catch (Exception e) {
			return this.userPassword;
		}
	}

	/**
	 * The key store, key and trust store passwords follow the same encrypt and decrypt pattern,
	 * each under its own label.
	 */
	public void setKeyStorePassword(String keyStorePassword) {

		try {
			this.keyStorePassword = EncryptionUtils.encryptValue("keyStorePassword", keyStorePassword);
		} catch (Exception e) {
			this.keyStorePassword = keyStorePassword;
		}
	}

	public String getKeyStorePassword() {

		try {
			return EncryptionUtils.decryptValue("keyStorePassword", this.keyStorePassword);
		} catch (Exception e) {
			return keyStorePassword;
		}
	}

	public void setKeyPassword(String keyPassword) {

		try {
			this.keyPassword = EncryptionUtils.encryptValue("keyPassword", keyPassword);
		} catch (Exception e) {
			this.keyPassword = keyPassword;
		}
	}

	public String getKeyPassword() {

		try {
			return EncryptionUtils.decryptValue("keyPassword", this.keyPassword);
		} catch (Exception e) {
			return keyPassword;
		}
	}

	public void setTrustStorePassword(String trustStorePassword) {

		try {
			this.trustStorePassword = EncryptionUtils.encryptValue("trustStorePassword", trustStorePassword);
		} catch (Exception e) {
			this.trustStorePassword = trustStorePassword;
		}
	}

	public String getTrustStorePassword() {

		try {
			return EncryptionUtils.decryptValue("trustStorePassword", this.trustStorePassword);
		} catch (Exception e) {
			return this.trustStorePassword;
		}
	}

	/**
	 * Streams the remote file into path under the source file's own name and returns that file.
	 */
	@Override
	public File downloadResource(File path) throws RapidDeployException {
		// Rebuilt on each call so the client gets decrypted passwords from the getters.
		JBossRemotingTransportDomain domain = new JBossRemotingTransportDomain();
		domain.setPort(this.port);
		domain.setBindPorts(this.bindPorts);
		domain.setSecurePort(this.securePort);
		domain.setSecureBindPorts(this.secureBindPorts);
		domain.setCallbackPort(this.callbackPort);
		domain.setCallbackBindPorts(this.callbackBindPorts);
		domain.setConnectionTimeout(this.connectionTimeout);
		domain.setSocketImplementation(this.socketImplementation);
		domain.setStreamingPreferred(this.streamingPreferred);
		domain.setSecureConnection(this.secureConnection);
		domain.setCustomSecurity(this.customSecurity);
		domain.setUsername(this.userName);
		domain.setPassword(this.getUserPassword());
		domain.setCredentialsExchangeMode(this.credentialsExchangeMode);
		domain.setKeyStorePath(this.keyStorePath);
		domain.setKeyStoreType(this.keyStoreType);
		domain.setKeyStorePassword(getKeyStorePassword());
		domain.setKeyAlias(this.keyAlias);
		domain.setKeyPassword(this.getKeyPassword());
		domain.setTrustStorePath(this.trustStorePath);
		domain.setTrustStoreType(this.trustStoreType);
		domain.setTrustStorePassword(this.getTrustStorePassword());

		File targetFile;
		try {
			File sourceFile = new File(this.sourceFilePath);
			// For example, path /tmp/work and source /opt/app/app.war give /tmp/work/app.war.
			targetFile = new File(path.getAbsolutePath() + File.separator + sourceFile.getName());
			RetrieveStreamClient retrieveStreamClient = new RetrieveStreamClient(this.hostname, domain, targetFile.getAbsolutePath(), this.sourceFilePath, null);
			// Each call passes a new random UUID.
			retrieveStreamClient.getStream(false, UUID.randomUUID());
			return targetFile;
		} catch (Exception e) {
			// Any failure is rethrown as RapidDeployException with the original message and cause.
			throw new RapidDeployException(e.getMessage(), e);
		}
	}

	@Override
	public File checksumResource(File path) throws RapidDeployException {
		JBossRemotingTransportDomain domain = new JBossRemotingTransportDomain();
		domain.setPort(this.port);
		domain.setBindPorts(this.bindPorts);
		domain.setSecurePort(this.securePort);
		domain.setSecureBindPorts(this.secureBindPorts);
		domain.setCallbackPort(this.callbackPort);
		domain.setCallbackBindPorts(this.callbackBindPorts);
		domain.setConnectionTimeout(this.connectionTimeout);
		domain.setSocketImplementation(this.socketImplementation);
		domain.setStreamingPreferred(this.streamingPreferred);
		domain.setSecureConnection(this.secureConnection);
		domain.setCustomSecurity(this.customSecurity);
		domain.setUsername(this.userName);
		domain.setPassword(this.getUserPassword());
		domain.setCredentialsExchangeMode(this.credentialsExchangeMode);
		domain.setKeyStorePath(this.keyStorePath);
		domain.setKeyStoreType(this.keyStoreType);
		domain.setKeyStorePassword(getKeyStorePassword());
		domain.setKeyAlias(this.keyAlias);
		domain.setKeyPassword(this.getKeyPassword());
		domain.setTrustStorePath(this.trustStorePath);
		domain.setTrustStoreType(this.trustStoreType);
		domain.setTrustStorePassword(this.getTrustStorePassword());

		try {
			RetrieveFileChecksumsClient retrieveFileChecksumsClient = new RetrieveFileChecksumsClient(this.hostname, domain, this.sourceFilePath, null);
			String checksum = retrieveFileChecksumsClient.retrieveChecksum(false, UUID.randomUUID());
			// StringUtils.isNotBlank rejects null, empty and whitespace-only values alike.
			if (StringUtils.isNotBlank(checksum)) {
				File checksumFile = new File(path + File.separator + FilenameUtils.getName(this.sourceFilePath) + ".md5");
				// Checksum, two spaces and "-" form the md5sum line; the file is written in the
				// platform default charset with no trailing newline.
				FileUtils.write(checksumFile, checksum + "  -", Charset.defaultCharset());
				return checksumFile;
			}
			// No checksum file is created in this case, so callers must handle a null result.
			return null;
		} catch (Exception e) {
			throw new RapidDeployException(e.getMessage(), e);
		}
	}
}
