/*
 * Downloads a remote directory over SSH into a local folder, and writes an MD5 listing of that
 * remote directory. The constructor copies connection settings from the transport domain once. The
 * password and key passphrase go through their setters, so they are held encrypted and are
 * decrypted by the getters only when a call needs them. Each public operation opens its own
 * SshExec. Both operations hand the include and exclude fileset patterns to SshExec. Any failure
 * comes back as a RapidDeployException that carries the original message and cause.
 */
package com.jalvilia.rapiddeploy.plugins.transport.jsch.link;

import com.jalvilia.rapiddeploy.domain.link.IResourceLink;
import com.jalvilia.rapiddeploy.exceptions.RapidDeployException;
import com.jalvilia.rapiddeploy.plugins.transport.jsch.JschTransportDomain;
import com.jalvilia.rapiddeploy.plugins.transport.jsch.core.SshExec;
import com.jalvilia.rapiddeploy.plugins.transport.jsch.helper.SshConnectionSettings;
import com.jalvilia.rapiddeploy.utilities.crypto.EncryptionUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;

public class JschDirResourceLink implements IResourceLink {
	private static final long serialVersionUID = -2944123813955383436L;
	private String userName;
	private String userPassword;
	private String sshKeyFilePassphrase;
	private String sshKeyFilePath;
	private String hostname;
	private String sourceFilePath;
	private Integer port;
	private Integer connectionTimeout;
	private String filesetIncludes;
	private String filesetExcludes;
	private Boolean retryFailedConnection; 
	private Integer numberOfRetries;
	private Integer timeBetweenRetriesInSeconds;
	
	
	/**
	 * Each setting is copied from the domain when the link is built, so later changes to the
	 * domain do not reach an existing link.
	 */
	public JschDirResourceLink(String hostname, String sourceFilePath, String filesetIncludes, String filesetExcludes, JschTransportDomain domain) {
		this.sourceFilePath=sourceFilePath;
		this.hostname=hostname;
		this.port=domain.getPort();
		this.connectionTimeout=domain.getConnectionTimeout();
		this.userName=domain.getUsername();
		this.setUserPassword(domain.getPassword());
		this.sshKeyFilePath=domain.getSshKeyFilePath();
		this.setSshKeyFilePassphrase(domain.getSshKeyFilePassphrase());
		this.filesetIncludes=filesetIncludes;
		this.filesetExcludes=filesetExcludes;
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
	 * Decrypts with the same key name the setter used. If decryption throws, the stored text is
	 * returned unchanged, so a value that was kept in plain form comes back as it was given.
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
			// The local target is the download folder plus the last segment of the source path.
			// For example, source "/opt/app/conf" with path "/tmp/dl" gives "/tmp/dl/conf", and
			// that File is returned once the copy call finishes.
			File sourceFile = new File(sourceFilePath);
			File targetFile = new File(path.getAbsolutePath() + File.separator + sourceFile.getName());
			SshExec myssh = new SshExec();
			// Paths are passed with forward slashes so the remote path stays valid from a Windows
			// host; the retry settings are not passed on this call.
			myssh.copyRemoteDirToSourceDir(userName, getUserPassword(), getSshKeyFilePassphrase(), sshKeyFilePath, null, hostname, port, connectionTimeout, FilenameUtils.separatorsToUnix(sourceFilePath), FilenameUtils.separatorsToUnix(targetFile.getAbsolutePath()), filesetIncludes, filesetExcludes);
			return targetFile;
		} catch (Exception e) {
				throw new RapidDeployException(e.getMessage(),e);
		}
	}

	@Override
	public File checksumResource(File path) throws RapidDeployException {
		try {
			// Unlike the download, this call sends the retry settings, so a checksum run retries
			// failed connections when the domain asks for it; the known-hosts file is null.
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
			Map<String,String> checksums = myssh.doMd5DirChecksumViaSshExec(sshConnectionSettings, FilenameUtils.separatorsToUnix(sourceFilePath), filesetIncludes, filesetExcludes);
			// A null or empty map writes no file and returns null, so callers must handle a
			// missing checksum file.
			if (checksums!=null&&MapUtils.isNotEmpty(checksums)) {
				// FilenameUtils.getName accepts either separator, so source "/opt/app/conf" yields
				// "conf.md5" in the given folder.
				File checksumFile = new File(path + File.separator + FilenameUtils.getName(sourceFilePath) + ".md5");
				List<String> lines = new ArrayList<String>();
				// One "<checksum>  <file>" line per entry
				for (Map.Entry<String, String> entry : checksums.entrySet()) {
					lines.add(entry.getValue() + "  " + entry.getKey());
				}
				// Lines follow the map's iteration order and are written with the platform's
				// default charset and line separator.
				FileUtils.writeLines(checksumFile, lines);
				return checksumFile;
			}
			return null;
		} catch (Exception e) {
				throw new RapidDeployException(e.getMessage(),e);
		}
	}

}
