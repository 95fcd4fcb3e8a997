package com.jalvilia.rapiddeploy.plugins.library.git;

import com.jalvilia.rapiddeploy.domain.plugin.PluginFieldValidation;
import com.jalvilia.rapiddeploy.plugins.library.git.utils.GitDomain;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.io.Serializable;

/**
 * A library resource kept in a Git repository.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class GitLibraryDomain extends GitDomain implements Serializable {

	private static final long serialVersionUID = 1L;

	@PluginFieldValidation(type = PluginFieldValidation.Type.NOTEMPTY)
	private String name;
	@PluginFieldValidation(type = PluginFieldValidation.Type.NONE)
	private String displayName;
	@PluginFieldValidation(type = PluginFieldValidation.Type.NONE)
	private String description;
	@PluginFieldValidation(type = PluginFieldValidation.Type.NONE)
	private String version;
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

	public Boolean getDownloadOnTarget() {
		return downloadOnTarget;
	}

	public void setDownloadOnTarget(Boolean downloadOnTarget) {
		this.downloadOnTarget = downloadOnTarget;
	}
}
