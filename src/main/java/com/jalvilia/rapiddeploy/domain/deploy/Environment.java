package com.jalvilia.rapiddeploy.domain.deploy;

import com.jalvilia.rapiddeploy.domain.deploy.pojo.EnvironmentProperty;
import com.jalvilia.rapiddeploy.domain.deploy.pojo.SelectableNode;
import com.jalvilia.rapiddeploy.domain.plugin.PluginDataSet;
import com.jalvilia.rapiddeploy.domain.security.xml.EnvType;
import com.jalvilia.rapiddeploy.domain.snapshot.Snapshot;

import jakarta.persistence.CascadeType;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.OneToMany;
import jakarta.persistence.OneToOne;
import jakarta.persistence.SequenceGenerator;
import jakarta.persistence.Table;
import jakarta.persistence.Version;
import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlTransient;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

/**
 * An installation on a server (the middle part of a target "server.environment.application").
 */
@Entity
@Table(name = "ENVIRONMENTS")
@XmlRootElement(name = "environment")
@XmlAccessorType(XmlAccessType.FIELD)
public class Environment extends SelectableNode implements Serializable {

	private static final long serialVersionUID = 1L;

	@Id
	@GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "environments_sequence")
	@SequenceGenerator(name = "environments_sequence", sequenceName = "environments_sequence", allocationSize = 1)
	private Integer id;

	private String name;

	@XmlTransient
	@ManyToOne
	@JoinColumn(name = "HOSTNAME")
	private Server server;

	private String owner;

	@Column(length = 2000)
	private String notes;

	private String version;

	private String envTypeName;

	private Boolean environmentEnabled = Boolean.TRUE;

	private Integer validated;

	private String snapshotsPath;

	@OneToOne(cascade = CascadeType.ALL, orphanRemoval = true)
	@JoinColumn(name = "PLUGIN_DATA_ID")
	private PluginDataSet pluginDataSet;

	@XmlTransient
	@OneToMany(mappedBy = "environment", cascade = CascadeType.ALL, orphanRemoval = true)
	private List<EnvironmentProperty> environmentProperties = new ArrayList<EnvironmentProperty>();

	@XmlTransient
	@OneToMany(mappedBy = "environment", cascade = CascadeType.REMOVE)
	private Set<DeploymentComponent> deploymentComponents = new HashSet<DeploymentComponent>();

	@XmlTransient
	@OneToMany(mappedBy = "environment", cascade = CascadeType.REMOVE)
	private Set<Snapshot> snapshot = new HashSet<Snapshot>();

	@Version
	private Integer optlock;

	private transient EnvType envType;

	public Environment() {
	}

	public Environment(Integer id) {
		this.id = id;
	}

	/**
	 * An environment as a node of the targets tree is named by its name and hangs under its server,
	 * unless a name or parent was set.
	 */
	@Override
	public String getSelectableNodeName() {
		return super.getSelectableNodeName() != null ? super.getSelectableNodeName() : name;
	}

	@Override
	@SuppressWarnings("unchecked")
	public <T extends SelectableNode> T getParent() {
		return super.getParent() != null ? super.getParent() : (T) server;
	}

	/**
	 * The environment part of a target name "server.environment.application".
	 */
	public static String parseName(String targetName) {
		return StringUtils.split(targetName, '.')[1];
	}

	@Override
	public boolean isEnabled() {
		return Boolean.TRUE.equals(environmentEnabled);
	}

	/**
	 * The display name of the server, which the ENVIRONMENTS table keeps in its HOSTNAME column.
	 */
	public String getHostname() {
		return getServerDisplayName();
	}

	@XmlElement
	public String getServerDisplayName() {
		return server != null ? server.getDisplayname() : null;
	}

	public void setServerDisplayName(String serverDisplayName) {
		if (server == null) {
			server = new Server();
		}
		server.setDisplayname(serverDisplayName);
	}

	public EnvType getEnvType() {
		return envType;
	}

	public void setEnvType(EnvType envType) {
		this.envType = envType;
		this.envTypeName = envType != null ? envType.getName() : null;
	}

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Server getServer() {
		return server;
	}

	public void setServer(Server server) {
		this.server = server;
	}

	public String getOwner() {
		return owner;
	}

	public void setOwner(String owner) {
		this.owner = owner;
	}

	public String getNotes() {
		return notes;
	}

	public void setNotes(String notes) {
		this.notes = notes;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getEnvTypeName() {
		return envTypeName;
	}

	public void setEnvTypeName(String envTypeName) {
		this.envTypeName = envTypeName;
	}

	public Boolean getEnvironmentEnabled() {
		return environmentEnabled;
	}

	public void setEnvironmentEnabled(Boolean environmentEnabled) {
		this.environmentEnabled = environmentEnabled;
	}

	public Integer getValidated() {
		return validated;
	}

	public void setValidated(Integer validated) {
		this.validated = validated;
	}

	public String getSnapshotsPath() {
		return snapshotsPath;
	}

	public void setSnapshotsPath(String snapshotsPath) {
		this.snapshotsPath = snapshotsPath;
	}

	public PluginDataSet getPluginDataSet() {
		return pluginDataSet;
	}

	public void setPluginDataSet(PluginDataSet pluginDataSet) {
		this.pluginDataSet = pluginDataSet;
	}

	public List<EnvironmentProperty> getEnvironmentProperties() {
		return environmentProperties;
	}

	public void setEnvironmentProperties(List<EnvironmentProperty> environmentProperties) {
		this.environmentProperties = environmentProperties;
	}

	public Set<DeploymentComponent> getDeploymentComponents() {
		return deploymentComponents;
	}

	public void setDeploymentComponents(Set<DeploymentComponent> deploymentComponents) {
		this.deploymentComponents = deploymentComponents;
	}

	public Set<Snapshot> getSnapshot() {
		return snapshot;
	}

	public Integer getOptlock() {
		return optlock;
	}

	@Override
	public String toString() {
		return "Environment [" + getServerDisplayName() + "." + name + "]";
	}
}
