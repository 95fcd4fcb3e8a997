/*
 * Fetches one remote file over SSH and records its MD5 checksum in a local ".md5" file. The
 * constructor copies host, port, timeout, user and retry settings from the transport domain. The
 * password and key passphrase pass through setters that store them encrypted, and getters decrypt
 * them at use. Both operations build a full SshConnectionSettings, retry options included, and
 * open a fresh SshExec. Errors are wrapped in RapidDeployException with the original message and
 * cause.
 */
package com.jalvilia.rapiddeploy.plugins.transport.jsch.link;

import com.jalvilia.rapiddeploy.domain.link.IResourceLink;
import com.jalvilia.rapiddeploy.exceptions.RapidDeployException;
import com.jalvilia.rapiddeploy.plugins.transport.jsch.JschTransportDomain;
import com.jalvilia.rapiddeploy.plugins.transport.jsch.core.SshExec;
import com.jalvilia.rapiddeploy.plugins.transport.jsch.helper.SshConnectionSettings;
import com.jalvilia.rapiddeploy.utilities.crypto.EncryptionUtils;

import java.io.File;
import java.nio.charset.Charset;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;

public class JschResourceLink implements IResourceLink {
	private static final long serialVersionUID = -2944123813955383436L;
	private String userName;
	private String userPassword;
	private String sshKeyFilePassphrase;
	private String sshKeyFilePath;
	private String hostname;
	private String sourceFilePath;
	private Integer port;
	private Integer connectionTimeout;
	private Boolean retryFailedConnection;
	private Integer numberOfRetries;
	private Integer timeBetweenRetriesInSeconds;
	
	/**
	 * Settings are captured from the domain at construction; the secrets are routed through their
	 * setters so they are never held as given.
	 */
	public JschResourceLink(String hostname, String sourceFilePath, JschTransportDomain domain) {
		this.sourceFilePath=sourceFilePath;
		this.hostname=hostname;
		this.port=domain.getPort();
		this.connectionTimeout=domain.getConnectionTimeout();
		this.userName=domain.getUsername();
		this.setUserPassword(domain.getPassword());
		this.sshKeyFilePath=domain.getSshKeyFilePath();
		this.setSshKeyFilePassphrase(domain.getSshKeyFilePassphrase());
		this.retryFailedConnection=domain.isRetrySshConnection();
		this.numberOfRetries=domain.getRetriesNumber();
		this.timeBetweenRetriesInSeconds=domain.getTimeBetweenRetries();
	}
	
	// Stored encrypted; keeps the plain value if encryption fails
	public void setUserPassword(String userPassword) {
		try {
			this.userPassword = EncryptionUtils.encryptValue("userPassword", userPassword);
		} catch (Exception e) {
			this.userPassword = userPassword;
		}
	}

	/**
	 * The same key name as the setter is used for decryption; on failure the stored text is
	 * returned as is, which covers values kept plain.
	 */
	public String getUserPassword() {
		try {
			return EncryptionUtils.decryptValue("userPassword", userPassword);
		} catch (Exception e) {
			return userPassword;
		}
	}
	
	// Stored encrypted; keeps the plain value if encryption fails
	public void setSshKeyFilePassphrase(String sshKeyFilePassphrase) {
		try {
			this.sshKeyFilePassphrase = EncryptionUtils.encryptValue("sshKeyFilePassphrase", sshKeyFilePassphrase);
		} catch (Exception e) {
			this.sshKeyFilePassphrase = sshKeyFilePassphrase;
		}
	}

	public String getSshKeyFilePassphrase() {
		try {
			return EncryptionUtils.decryptValue("sshKeyFilePassphrase", sshKeyFilePassphrase);
		} catch (Exception e) {
			return sshKeyFilePassphrase;
		}
	}
	
	@Override
	public File downloadResource(File path) throws RapidDeployException {
		try {
			File sourceFile = new File(sourceFilePath);
			// The target keeps the remote file name: source "/data/app.war" with path "/tmp/dl"
			// gives "/tmp/dl/app.war", and that File is returned after the transfer.
			File targetFile = new File(path.getAbsolutePath() + File.separator + sourceFile.getName());
			SshConnectionSettings sshConnectionSettings = new SshConnectionSettings.SshConnectionSettingsBuilder()
					.username(userName)
					.password(getUserPassword())
					.identityfile(sshKeyFilePath)
					.passphrase(getSshKeyFilePassphrase())
					.knownhosts(null)
					.host(hostname)
					.port(port)
					.timeout(connectionTimeout)
					.retryFailedConnection(retryFailedConnection)
					.numberOfRetries(numberOfRetries)
					.timeBetweenRetriesInSeconds(timeBetweenRetriesInSeconds)
					.build();
			SshExec myssh = new SshExec();
			// Both paths are sent with forward slashes so the remote path stays valid when the
			// local host uses backslashes.
			myssh.scpGet(null,sshConnectionSettings, FilenameUtils.separatorsToUnix(sourceFilePath), FilenameUtils.separatorsToUnix(targetFile.getAbsolutePath()), true, true);
			return targetFile;
		} catch (Exception e) {
				throw new RapidDeployException(e.getMessage(),e);
		}
	}

	@Override
	public File checksumResource(File path) throws RapidDeployException {
		try {
			SshConnectionSettings sshConnectionSettings = new SshConnectionSettings.SshConnectionSettingsBuilder()
					.username(userName)
					.password(getUserPassword())
					.identityfile(sshKeyFilePath)
					.passphrase(getSshKeyFilePassphrase())
					.knownhosts(null)
					.host(hostname)
					.port(port)
					.timeout(connectionTimeout)
					.retryFailedConnection(retryFailedConnection)
					.numberOfRetries(numberOfRetries)
					.timeBetweenRetriesInSeconds(timeBetweenRetriesInSeconds)
					.build();

			SshExec myssh = new SshExec();
			String checksum = myssh.doMd5ChecksumViaSshExec(sshConnectionSettings, sourceFilePath);

			// A null or empty checksum writes nothing and returns null.
			if (checksum!=null && StringUtils.isNotEmpty(checksum)) {
				File checksumFile = new File(path + File.separator + FilenameUtils.getName(sourceFilePath) + ".md5");
				// The content is "<checksum>  -", in the two-space layout of md5sum output,
				// written in the default charset with no trailing newline.
				FileUtils.write(checksumFile, checksum + "  -", Charset.defaultCharset());
				return checksumFile;
			}
			return null;
		} catch (Exception e) {
			throw new RapidDeployException(e.getMessage(),e);
		}
	}


}
