package com.jalvilia.rapiddeploy.domain.plugin;

import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Lob;
import jakarta.persistence.SequenceGenerator;
import jakarta.persistence.Table;
import jakarta.xml.bind.JAXB;
import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;

import java.io.Serializable;
import java.io.StringReader;
import java.io.StringWriter;

import org.apache.commons.lang3.StringUtils;

/**
 * The plugin data of a project, server or environment: a ProjectPlugins XML document with one
 * entry per plugin used, of which one per plugin type is the active one.
 */
@Entity
@Table(name = "PLUGIN_DATA")
@XmlAccessorType(XmlAccessType.FIELD)
public class PluginDataSet implements Serializable {

	private static final long serialVersionUID = 1L;

	@Id
	@GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "plugindata_sequence")
	@SequenceGenerator(name = "plugindata_sequence", sequenceName = "plugindata_sequence", allocationSize = 1)
	private Integer id;

	private String pluginName;

	private String pluginVersion;

	@Lob
	private String pluginData;

	/**
	 * With a name, the data of that plugin (and version, when given); without one, the data of the
	 * type's active plugin. With onlyActive the plugin must be the active one of its type.
	 */
	public PluginData getPluginData(String name, PluginType type, String version, boolean onlyActive) {
		ProjectPlugin plugin = findPlugin(getProjectPlugins(), name, type, version, onlyActive || name == null);
		return plugin != null ? plugin.getData() : null;
	}

	public String getActivePluginName(PluginType type) {
		ProjectPlugin plugin = findPlugin(getProjectPlugins(), null, type, null, true);
		return plugin != null ? plugin.getPluginName() : null;
	}

	/**
	 * Stores the plugin's data and makes it the active plugin of its type.
	 */
	public void update(IPluginFunction plugin) {
		ProjectPlugins plugins = getProjectPlugins();
		ProjectPlugin stored = findPlugin(plugins, plugin.getPluginName(), plugin.getPluginType(), null, false);
		if (stored == null) {
			stored = new ProjectPlugin(plugin.getPluginName(), plugin.getPluginType(), true, plugin.getPluginData());
			plugins.getProjectPlugins().add(stored);
		}
		for (ProjectPlugin projectPlugin : plugins.getProjectPlugins()) {
			if (projectPlugin.getPluginType() == plugin.getPluginType()) {
				projectPlugin.setActive(projectPlugin == stored);
			}
		}
		stored.setData(plugin.getPluginData());
		pluginName = plugin.getPluginName();
		pluginVersion = plugin.getPluginVersion();
		setProjectPlugins(plugins);
	}

	/**
	 * Leaves no plugin of the type active; their data stays stored.
	 */
	public void disable(PluginType type) {
		ProjectPlugins plugins = getProjectPlugins();
		for (ProjectPlugin projectPlugin : plugins.getProjectPlugins()) {
			if (projectPlugin.getPluginType() == type) {
				projectPlugin.setActive(false);
			}
		}
		setProjectPlugins(plugins);
	}

	private static ProjectPlugin findPlugin(ProjectPlugins plugins, String name, PluginType type, String version,
			boolean onlyActive) {
		for (ProjectPlugin plugin : plugins.getProjectPlugins()) {
			if (plugin.getPluginType() == type && (name == null || name.equals(plugin.getPluginName()))
					&& (!onlyActive || plugin.isActive())
					&& (version == null || (plugin.getData() != null && version.equals(plugin.getData().getVersion())))) {
				return plugin;
			}
		}
		return null;
	}

	public ProjectPlugins getProjectPlugins() {
		return StringUtils.isBlank(pluginData) ? new ProjectPlugins()
				: JAXB.unmarshal(new StringReader(pluginData), ProjectPlugins.class);
	}

	public void setProjectPlugins(ProjectPlugins plugins) {
		StringWriter xml = new StringWriter();
		JAXB.marshal(plugins, xml);
		pluginData = xml.toString();
	}

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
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

	public String getPluginData() {
		return pluginData;
	}

	public void setPluginData(String pluginData) {
		this.pluginData = pluginData;
	}
}
