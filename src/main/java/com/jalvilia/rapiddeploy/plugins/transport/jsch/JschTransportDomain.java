package com.jalvilia.rapiddeploy.plugins.transport.jsch;

import com.jalvilia.rapiddeploy.domain.plugin.PluginFieldValidation;
import com.jalvilia.rapiddeploy.service.plugin.PluginServiceHelper;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.io.Serializable;

/**
 * Settings of the SSH transport. Passwords are held encrypted; the getters give them in clear.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class JschTransportDomain implements Serializable {

	private static final long serialVersionUID = 1L;

	@PluginFieldValidation(type = PluginFieldValidation.Type.NOTEMPTY)
	private String username;
	@PluginFieldValidation(type = PluginFieldValidation.Type.PASSWORD)
	private String password;
	@PluginFieldValidation(type = PluginFieldValidation.Type.PASSWORD)
	private String confirmPassword;
	@PluginFieldValidation(type = PluginFieldValidation.Type.NONE)
	private String sshKeyFilePath;
	@PluginFieldValidation(type = PluginFieldValidation.Type.PASSWORD)
	private String sshKeyFilePassphrase;
	@PluginFieldValidation(type = PluginFieldValidation.Type.PASSWORD)
	private String confirmSshKeyFilePassphrase;
	@PluginFieldValidation(type = PluginFieldValidation.Type.INTEGER)
	private Integer port;
	@PluginFieldValidation(type = PluginFieldValidation.Type.INTEGER)
	private Integer connectionTimeout;
	@PluginFieldValidation(type = PluginFieldValidation.Type.NONE)
	private Boolean retrySshConnection;
	@PluginFieldValidation(type = PluginFieldValidation.Type.INTEGER)
	private Integer retriesNumber;
	@PluginFieldValidation(type = PluginFieldValidation.Type.INTEGER)
	private Integer timeBetweenRetries;
	@PluginFieldValidation(type = PluginFieldValidation.Type.NONE)
	private String remoteAgentPath;
	@PluginFieldValidation(type = PluginFieldValidation.Type.NONE)
	private String remoteJavaPath;
	@PluginFieldValidation(type = PluginFieldValidation.Type.NONE)
	private String localJavaPath;
	@PluginFieldValidation(type = PluginFieldValidation.Type.NONE)
	private Boolean manageJava;
	@PluginFieldValidation(type = PluginFieldValidation.Type.NONE)
	private String altRunnerType;
	@PluginFieldValidation(type = PluginFieldValidation.Type.NONE)
	private String altRunnerPreFixParameters;
	@PluginFieldValidation(type = PluginFieldValidation.Type.NONE)
	private String altRunnerSuffixParameters;
	@PluginFieldValidation(type = PluginFieldValidation.Type.NONE)
	private String fileTransferMode;
	@PluginFieldValidation(type = PluginFieldValidation.Type.BOOLEAN)
	private boolean waitForDownload;
	@PluginFieldValidation(type = PluginFieldValidation.Type.BOOLEAN)
	private boolean checkDownloadSize;
	@PluginFieldValidation(type = PluginFieldValidation.Type.BOOLEAN)
	private boolean remoteTempPackage;
	@PluginFieldValidation(type = PluginFieldValidation.Type.INTEGER)
	private Integer chmodRdFiles;

	public String getUsername() {
		return username;
	}

	public String getPassword() {
		return PluginServiceHelper.decryptValue("password", password);
	}

	public String getConfirmPassword() {
		return PluginServiceHelper.decryptValue("confirmPassword", confirmPassword);
	}

	public String getSshKeyFilePath() {
		return sshKeyFilePath;
	}

	public String getSshKeyFilePassphrase() {
		return PluginServiceHelper.decryptValue("sshKeyFilePassphrase", sshKeyFilePassphrase);
	}

	public String getConfirmSshKeyFilePassphrase() {
		return PluginServiceHelper.decryptValue("confirmSshKeyFilePassphrase", confirmSshKeyFilePassphrase);
	}

	public Integer getPort() {
		return port;
	}

	public Integer getConnectionTimeout() {
		return connectionTimeout;
	}

	public Boolean isRetrySshConnection() {
		return retrySshConnection;
	}

	public Integer getRetriesNumber() {
		return retriesNumber;
	}

	public Integer getTimeBetweenRetries() {
		return timeBetweenRetries;
	}

	public String getRemoteAgentPath() {
		return remoteAgentPath;
	}

	public String getRemoteJavaPath() {
		return remoteJavaPath;
	}

	public String getLocalJavaPath() {
		return localJavaPath;
	}

	public Boolean isManageJava() {
		return manageJava;
	}

	public String getAltRunnerType() {
		return altRunnerType;
	}

	public String getAltRunnerPreFixParameters() {
		return altRunnerPreFixParameters;
	}

	public String getAltRunnerSuffixParameters() {
		return altRunnerSuffixParameters;
	}

	public String getFileTransferMode() {
		return fileTransferMode;
	}

	public boolean isWaitForDownload() {
		return waitForDownload;
	}

	public boolean isCheckDownloadSize() {
		return checkDownloadSize;
	}

	public boolean isRemoteTempPackage() {
		return remoteTempPackage;
	}

	public Integer getChmodRdFiles() {
		return chmodRdFiles;
	}
}
