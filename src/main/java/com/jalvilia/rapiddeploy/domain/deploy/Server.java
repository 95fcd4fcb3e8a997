package com.jalvilia.rapiddeploy.domain.deploy;

import com.jalvilia.rapiddeploy.domain.deploy.pojo.EnvironmentProperty;
import com.jalvilia.rapiddeploy.domain.deploy.pojo.SelectableNode;
import com.jalvilia.rapiddeploy.domain.plugin.IPluginCloudProvider;
import com.jalvilia.rapiddeploy.domain.plugin.IPluginFunction;
import com.jalvilia.rapiddeploy.domain.plugin.IPluginTransport;
import com.jalvilia.rapiddeploy.domain.plugin.PluginData;
import com.jalvilia.rapiddeploy.domain.plugin.PluginDataSet;
import com.jalvilia.rapiddeploy.domain.plugin.PluginType;

import jakarta.persistence.CascadeType;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.OneToMany;
import jakarta.persistence.OneToOne;
import jakarta.persistence.Table;
import jakarta.persistence.Version;
import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

/**
 * A target machine, known by its display name; hostname holds one or more host names separated by
 * commas. Its transport and cloud provider plugins are kept in its plugin data.
 */
@Entity
@Table(name = "SERVERS")
@XmlRootElement(name = "server")
@XmlAccessorType(XmlAccessType.FIELD)
public class Server extends SelectableNode implements Serializable {

	private static final long serialVersionUID = 1L;

	private static final String HOSTNAME_SEPARATOR = ",";

	@Id
	private String displayname;

	private String hostname;

	private String product;

	private String version;

	private String buildStore;

	private Boolean serverEnabled = Boolean.TRUE;

	@OneToOne(cascade = CascadeType.ALL, orphanRemoval = true)
	@JoinColumn(name = "PLUGIN_DATA_ID")
	private PluginDataSet pluginDataSet;

	@OneToMany(mappedBy = "server", cascade = CascadeType.ALL)
	private Set<Environment> environments = new HashSet<Environment>();

	@OneToMany(mappedBy = "server", cascade = CascadeType.ALL, orphanRemoval = true)
	private Set<EnvironmentProperty> environmentProperties = new HashSet<EnvironmentProperty>();

	@Version
	private Integer optlock;

	private transient IPluginTransport transportHandler;
	private transient IPluginCloudProvider cloudProviderHandler;
	private transient String selectedTransportPluginName;
	private transient String selectedCloudProviderPluginName;
	private transient String selectedTransportResourceName;
	private transient String selectedCloudProviderResourceName;

	public Server() {
	}

	public Server(String displayname) {
		this.displayname = displayname;
	}

	/**
	 * The server part of a target name "server.environment.application".
	 */
	public static String parseDisplayName(String targetName) {
		return StringUtils.split(targetName, '.')[0];
	}

	public PluginData getPluginDataFromXml(String pluginName, PluginType pluginType, String pluginVersion, boolean onlyActive) {
		return pluginDataSet != null ? pluginDataSet.getPluginData(pluginName, pluginType, pluginVersion, onlyActive) : null;
	}

	public <T extends IPluginFunction> void updateXmlfromPlugin(T plugin) {
		if (pluginDataSet == null) {
			pluginDataSet = new PluginDataSet();
		}
		pluginDataSet.update(plugin);
	}

	public void disableAllPlugins(PluginType pluginType) {
		if (pluginDataSet != null) {
			pluginDataSet.disable(pluginType);
		}
	}

	@Override
	public boolean isEnabled() {
		return Boolean.TRUE.equals(serverEnabled);
	}

	public List<String> getHostnames() {
		List<String> hostnames = new ArrayList<String>();
		for (String name : StringUtils.split(StringUtils.defaultString(hostname), HOSTNAME_SEPARATOR)) {
			if (StringUtils.isNotBlank(name)) {
				hostnames.add(name.trim());
			}
		}
		return hostnames;
	}

	public void setHostnames(List<String> hostnames) {
		this.hostname = StringUtils.join(hostnames, HOSTNAME_SEPARATOR);
	}

	public String getSelectedTransportPluginName() {
		if (selectedTransportPluginName == null && pluginDataSet != null) {
			selectedTransportPluginName = pluginDataSet.getActivePluginName(PluginType.transport);
		}
		return selectedTransportPluginName;
	}

	public void setSelectedTransportPluginName(String selectedTransportPluginName) {
		this.selectedTransportPluginName = selectedTransportPluginName;
	}

	public String getSelectedCloudProviderPluginName() {
		if (selectedCloudProviderPluginName == null && pluginDataSet != null) {
			selectedCloudProviderPluginName = pluginDataSet.getActivePluginName(PluginType.cloudProvider);
		}
		return selectedCloudProviderPluginName;
	}

	public void setSelectedCloudProviderPluginName(String selectedCloudProviderPluginName) {
		this.selectedCloudProviderPluginName = selectedCloudProviderPluginName;
	}

	public String getSelectedTransportResourceName() {
		return selectedTransportResourceName;
	}

	public void setSelectedTransportResourceName(String selectedTransportResourceName) {
		this.selectedTransportResourceName = selectedTransportResourceName;
	}

	public String getSelectedCloudProviderResourceName() {
		return selectedCloudProviderResourceName;
	}

	public void setSelectedCloudProviderResourceName(String selectedCloudProviderResourceName) {
		this.selectedCloudProviderResourceName = selectedCloudProviderResourceName;
	}

	public IPluginTransport getTransportHandler() {
		return transportHandler;
	}

	public void setTransportHandler(IPluginTransport transportHandler) {
		this.transportHandler = transportHandler;
	}

	public IPluginCloudProvider getCloudProviderHandler() {
		return cloudProviderHandler;
	}

	public void setCloudProviderHandler(IPluginCloudProvider cloudProviderHandler) {
		this.cloudProviderHandler = cloudProviderHandler;
	}

	/**
	 * A server as a node of the targets tree is named by its display name unless a name was set.
	 */
	@Override
	public String getSelectableNodeName() {
		return super.getSelectableNodeName() != null ? super.getSelectableNodeName() : displayname;
	}

	public String getDisplayname() {
		return displayname;
	}

	public void setDisplayname(String displayname) {
		this.displayname = displayname;
	}

	public String getHostname() {
		return hostname;
	}

	public void setHostname(String hostname) {
		this.hostname = hostname;
	}

	public String getProduct() {
		return product;
	}

	public void setProduct(String product) {
		this.product = product;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getBuildStore() {
		return buildStore;
	}

	public void setBuildStore(String buildStore) {
		this.buildStore = buildStore;
	}

	public Boolean getServerEnabled() {
		return serverEnabled;
	}

	public void setServerEnabled(Boolean serverEnabled) {
		this.serverEnabled = serverEnabled;
	}

	public PluginDataSet getPluginDataSet() {
		return pluginDataSet;
	}

	public void setPluginDataSet(PluginDataSet pluginDataSet) {
		this.pluginDataSet = pluginDataSet;
	}

	public Set<Environment> getEnvironments() {
		return environments;
	}

	public void setEnvironments(Set<Environment> environments) {
		this.environments = environments;
	}

	public Set<EnvironmentProperty> getEnvironmentProperties() {
		return environmentProperties;
	}

	public void setEnvironmentProperties(Set<EnvironmentProperty> environmentProperties) {
		this.environmentProperties = environmentProperties;
	}

	public Integer getOptlock() {
		return optlock;
	}

	@Override
	public String toString() {
		return "Server [" + displayname + "]";
	}
}
