package com.jalvilia.rapiddeploy.domain.job;

import jakarta.persistence.Entity;

/**
 * The installation (download, upload) of a plugin on a host.
 */
@Entity
public class PluginJobRequest extends JobRequest {

	private static final long serialVersionUID = 1L;

	private String hostName;

	private String pluginName;

	private String pluginVersion;

	private String operationType;

	@Override
	public String getDescription() {
		return pluginName + " - " + pluginVersion + " - " + operationType + " - " + hostName;
	}

	public String getHostName() {
		return hostName;
	}

	public void setHostName(String hostName) {
		this.hostName = hostName;
	}

	public String getPluginName() {
		return pluginName;
	}

	public void setPluginName(String pluginName) {
		this.pluginName = pluginName;
	}

	public String getPluginVersion() {
		return pluginVersion;
	}

	public void setPluginVersion(String pluginVersion) {
		this.pluginVersion = pluginVersion;
	}

	public String getOperationType() {
		return operationType;
	}

	public void setOperationType(String operationType) {
		this.operationType = operationType;
	}
}
