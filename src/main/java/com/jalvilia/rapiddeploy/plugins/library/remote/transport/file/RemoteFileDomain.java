package com.jalvilia.rapiddeploy.plugins.library.remote.transport.file;

import com.jalvilia.rapiddeploy.domain.plugin.PluginFieldValidation;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.io.Serializable;

/**
 * A library resource fetched from a file of a server, through the server's transport.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class RemoteFileDomain implements Serializable {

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
	private String remoteServerDisplayname;
	@PluginFieldValidation(type = PluginFieldValidation.Type.NOTEMPTY)
	private String remoteFilePath;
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

	public String getRemoteServerDisplayname() {
		return remoteServerDisplayname;
	}

	public void setRemoteServerDisplayname(String remoteServerDisplayname) {
		this.remoteServerDisplayname = remoteServerDisplayname;
	}

	public String getRemoteFilePath() {
		return remoteFilePath;
	}

	public void setRemoteFilePath(String remoteFilePath) {
		this.remoteFilePath = remoteFilePath;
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
