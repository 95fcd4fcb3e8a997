package com.jalvilia.rapiddeploy.domain.plugin;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;

import java.io.Serializable;

/**
 * The stored data of one plugin selected for a project, server or resource.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class ProjectPlugin implements Serializable {

	private static final long serialVersionUID = 1L;

	private String pluginName;
	private PluginType pluginType;
	private boolean active;
	private PluginData data;

	public ProjectPlugin() {
	}

	public ProjectPlugin(String pluginName, PluginType pluginType, boolean active, PluginData data) {
		this.pluginName = pluginName;
		this.pluginType = pluginType;
		this.active = active;
		this.data = data;
	}

	public String getPluginName() {
		return pluginName;
	}

	public PluginType getPluginType() {
		return pluginType;
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public PluginData getData() {
		return data;
	}

	public void setData(PluginData data) {
		this.data = data;
	}
}
