package com.jalvilia.rapiddeploy.plugins.library.maven;

import com.jalvilia.rapiddeploy.domain.plugin.PluginFieldValidation;
import com.jalvilia.rapiddeploy.service.plugin.PluginServiceHelper;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.io.Serializable;

/**
 * A library resource resolved as a Maven artifact. Passwords are held encrypted; the getters give them in clear.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class MavenArtifactDomain implements Serializable {

	private static final long serialVersionUID = 1L;

	@PluginFieldValidation(type = PluginFieldValidation.Type.NOTEMPTY)
	private String name;
	@PluginFieldValidation(type = PluginFieldValidation.Type.NONE)
	private String displayName;
	@PluginFieldValidation(type = PluginFieldValidation.Type.NONE)
	private String description;
	@PluginFieldValidation(type = PluginFieldValidation.Type.NONE)
	private String version;
	@PluginFieldValidation(type = PluginFieldValidation.Type.NOTEMPTY)
	private String artifactIdentifier;
	@PluginFieldValidation(type = PluginFieldValidation.Type.URL)
	private String remoteRepositoryUrl;
	@PluginFieldValidation(type = PluginFieldValidation.Type.NONE)
	private String localRepository;
	@PluginFieldValidation(type = PluginFieldValidation.Type.NONE)
	private String repoUsername;
	@PluginFieldValidation(type = PluginFieldValidation.Type.PASSWORD)
	private String repoPassword;
	@PluginFieldValidation(type = PluginFieldValidation.Type.NONE)
	private String proxyHostname;
	@PluginFieldValidation(type = PluginFieldValidation.Type.INTEGER)
	private String proxyPort;
	@PluginFieldValidation(type = PluginFieldValidation.Type.NONE)
	private String proxyUsername;
	@PluginFieldValidation(type = PluginFieldValidation.Type.PASSWORD)
	private String proxyPassword;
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

	public String getArtifactIdentifier() {
		return artifactIdentifier;
	}

	public void setArtifactIdentifier(String artifactIdentifier) {
		this.artifactIdentifier = artifactIdentifier;
	}

	public String getRemoteRepositoryUrl() {
		return remoteRepositoryUrl;
	}

	public void setRemoteRepositoryUrl(String remoteRepositoryUrl) {
		this.remoteRepositoryUrl = remoteRepositoryUrl;
	}

	public String getLocalRepository() {
		return localRepository;
	}

	public void setLocalRepository(String localRepository) {
		this.localRepository = localRepository;
	}

	public String getRepoUsername() {
		return repoUsername;
	}

	public void setRepoUsername(String repoUsername) {
		this.repoUsername = repoUsername;
	}

	public String getRepoPassword() {
		return PluginServiceHelper.decryptValue("repoPassword", repoPassword);
	}

	public void setRepoPassword(String repoPassword) {
		this.repoPassword = PluginServiceHelper.encryptValue("repoPassword", repoPassword);
	}

	public String getProxyHostname() {
		return proxyHostname;
	}

	public void setProxyHostname(String proxyHostname) {
		this.proxyHostname = proxyHostname;
	}

	public String getProxyPort() {
		return proxyPort;
	}

	public void setProxyPort(String proxyPort) {
		this.proxyPort = proxyPort;
	}

	public String getProxyUsername() {
		return proxyUsername;
	}

	public void setProxyUsername(String proxyUsername) {
		this.proxyUsername = proxyUsername;
	}

	public String getProxyPassword() {
		return PluginServiceHelper.decryptValue("proxyPassword", proxyPassword);
	}

	public void setProxyPassword(String proxyPassword) {
		this.proxyPassword = PluginServiceHelper.encryptValue("proxyPassword", proxyPassword);
	}

	public Boolean getDownloadOnTarget() {
		return downloadOnTarget;
	}

	public void setDownloadOnTarget(Boolean downloadOnTarget) {
		this.downloadOnTarget = downloadOnTarget;
	}
}
