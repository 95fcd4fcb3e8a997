package com.jalvilia.rapiddeploy.plugins.library.remote.http;

import com.jalvilia.rapiddeploy.domain.plugin.PluginFieldValidation;
import com.jalvilia.rapiddeploy.service.plugin.PluginServiceHelper;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.io.Serializable;

/**
 * A library resource downloaded over HTTP. Passwords are held encrypted; the getters give them in clear.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class HttpFileDomain implements Serializable {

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
	private String httpFileUrl;
	@PluginFieldValidation(type = PluginFieldValidation.Type.NONE)
	private String fileName;
	@PluginFieldValidation(type = PluginFieldValidation.Type.NONE)
	private String httpUsername;
	@PluginFieldValidation(type = PluginFieldValidation.Type.PASSWORD)
	private String httpPassword;
	@PluginFieldValidation(type = PluginFieldValidation.Type.NONE)
	private String proxyHostname;
	@PluginFieldValidation(type = PluginFieldValidation.Type.INTEGER)
	private String proxyPort;
	@PluginFieldValidation(type = PluginFieldValidation.Type.NONE)
	private String proxyUsername;
	@PluginFieldValidation(type = PluginFieldValidation.Type.PASSWORD)
	private String proxyPassword;
	@PluginFieldValidation(type = PluginFieldValidation.Type.NONE)
	private String downloadDirectory;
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

	public String getHttpFileUrl() {
		return httpFileUrl;
	}

	public void setHttpFileUrl(String httpFileUrl) {
		this.httpFileUrl = httpFileUrl;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getHttpUsername() {
		return httpUsername;
	}

	public void setHttpUsername(String httpUsername) {
		this.httpUsername = httpUsername;
	}

	public String getHttpPassword() {
		return PluginServiceHelper.decryptValue("httpPassword", httpPassword);
	}

	public void setHttpPassword(String httpPassword) {
		this.httpPassword = PluginServiceHelper.encryptValue("httpPassword", httpPassword);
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

	public String getDownloadDirectory() {
		return downloadDirectory;
	}

	public void setDownloadDirectory(String downloadDirectory) {
		this.downloadDirectory = downloadDirectory;
	}

	public Boolean getDownloadOnTarget() {
		return downloadOnTarget;
	}

	public void setDownloadOnTarget(Boolean downloadOnTarget) {
		this.downloadOnTarget = downloadOnTarget;
	}
}
