package com.jalvilia.rapiddeploy.plugins.library.subversion;

import com.jalvilia.rapiddeploy.domain.plugin.PluginFieldValidation;
import com.jalvilia.rapiddeploy.service.plugin.PluginServiceHelper;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.io.Serializable;

/**
 * A library resource checked out of Subversion. The password is held encrypted; the getter gives it in clear.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class SubversionLibraryDomain implements Serializable {

	private static final long serialVersionUID = 1L;

	@PluginFieldValidation(type = PluginFieldValidation.Type.NOTEMPTY)
	private String name;
	@PluginFieldValidation(type = PluginFieldValidation.Type.NONE)
	private String displayName;
	@PluginFieldValidation(type = PluginFieldValidation.Type.NONE)
	private String description;
	@PluginFieldValidation(type = PluginFieldValidation.Type.NONE)
	private String version;
	@PluginFieldValidation(type = PluginFieldValidation.Type.URL)
	private String svnRepositoryUrl;
	@PluginFieldValidation(type = PluginFieldValidation.Type.NONE)
	private String svnUsername;
	@PluginFieldValidation(type = PluginFieldValidation.Type.PASSWORD)
	private String svnPassword;
	@PluginFieldValidation(type = PluginFieldValidation.Type.NOTEMPTY)
	private String svnWorkingDirectory;
	@PluginFieldValidation(type = PluginFieldValidation.Type.INTEGER)
	private Integer retryCount;
	@PluginFieldValidation(type = PluginFieldValidation.Type.INTEGER)
	private Integer retryInterval;
	@PluginFieldValidation(type = PluginFieldValidation.Type.NONE)
	private Boolean downloadOnTarget;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getSvnRepositoryUrl() {
		return svnRepositoryUrl;
	}

	public void setSvnRepositoryUrl(String svnRepositoryUrl) {
		this.svnRepositoryUrl = svnRepositoryUrl;
	}

	public String getSvnUsername() {
		return svnUsername;
	}

	public void setSvnUsername(String svnUsername) {
		this.svnUsername = svnUsername;
	}

	public String getSvnPassword() {
		return PluginServiceHelper.decryptValue("svnPassword", svnPassword);
	}

	public void setSvnPassword(String svnPassword) {
		this.svnPassword = PluginServiceHelper.encryptValue("svnPassword", svnPassword);
	}

	public String getSvnWorkingDirectory() {
		return svnWorkingDirectory;
	}

	public void setSvnWorkingDirectory(String svnWorkingDirectory) {
		this.svnWorkingDirectory = svnWorkingDirectory;
	}

	public Integer getRetryCount() {
		return retryCount;
	}

	public void setRetryCount(Integer retryCount) {
		this.retryCount = retryCount;
	}

	public Integer getRetryInterval() {
		return retryInterval;
	}

	public void setRetryInterval(Integer retryInterval) {
		this.retryInterval = retryInterval;
	}

	public Boolean getDownloadOnTarget() {
		return downloadOnTarget;
	}

	public void setDownloadOnTarget(Boolean downloadOnTarget) {
		this.downloadOnTarget = downloadOnTarget;
	}
}
