package com.jalvilia.rapiddeploy.plugins.library.git.utils;

import com.jalvilia.rapiddeploy.domain.plugin.PluginFieldValidation;
import com.jalvilia.rapiddeploy.service.plugin.PluginServiceHelper;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;

import java.io.Serializable;

/**
 * The Git settings shared by the Git library and SCM plugins. The password is held encrypted; the getter gives it in clear.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public abstract class GitDomain implements Serializable {

	private static final long serialVersionUID = 1L;

	@PluginFieldValidation(type = PluginFieldValidation.Type.NOTEMPTY)
	private String gitRepositoryUrl;
	@PluginFieldValidation(type = PluginFieldValidation.Type.NONE)
	private String gitUsername;
	@PluginFieldValidation(type = PluginFieldValidation.Type.PASSWORD)
	private String gitPassword;
	@PluginFieldValidation(type = PluginFieldValidation.Type.NOTEMPTY)
	private String gitWorkingDirectory;
	@PluginFieldValidation(type = PluginFieldValidation.Type.NONE)
	private String branch;
	@PluginFieldValidation(type = PluginFieldValidation.Type.NONE)
	private String commitComment;
	@PluginFieldValidation(type = PluginFieldValidation.Type.INTEGER)
	private Integer retryCount;
	@PluginFieldValidation(type = PluginFieldValidation.Type.INTEGER)
	private Integer retryInterval;

	public String getGitRepositoryUrl() {
		return gitRepositoryUrl;
	}

	public void setGitRepositoryUrl(String gitRepositoryUrl) {
		this.gitRepositoryUrl = gitRepositoryUrl;
	}

	public String getGitUsername() {
		return gitUsername;
	}

	public void setGitUsername(String gitUsername) {
		this.gitUsername = gitUsername;
	}

	public String getGitPassword() {
		return PluginServiceHelper.decryptValue("gitPassword", gitPassword);
	}

	public void setGitPassword(String gitPassword) {
		this.gitPassword = PluginServiceHelper.encryptValue("gitPassword", gitPassword);
	}

	public String getGitWorkingDirectory() {
		return gitWorkingDirectory;
	}

	public void setGitWorkingDirectory(String gitWorkingDirectory) {
		this.gitWorkingDirectory = gitWorkingDirectory;
	}

	public String getBranch() {
		return branch;
	}

	public void setBranch(String branch) {
		this.branch = branch;
	}

	public String getCommitComment() {
		return commitComment;
	}

	public void setCommitComment(String commitComment) {
		this.commitComment = commitComment;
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
}
