package com.jalvilia.rapiddeploy.domain.deploy;

import com.jalvilia.rapiddeploy.domain.deploy.environment.EnvConfigPendingChange;
import com.jalvilia.rapiddeploy.domain.file.PropertyFile;
import com.jalvilia.rapiddeploy.domain.orchestration.Orchestration;
import com.jalvilia.rapiddeploy.domain.plugin.IPluginArtifact;
import com.jalvilia.rapiddeploy.domain.plugin.IPluginFunction;
import com.jalvilia.rapiddeploy.domain.plugin.IPluginScm;
import com.jalvilia.rapiddeploy.domain.plugin.PluginData;
import com.jalvilia.rapiddeploy.domain.plugin.PluginDataSet;
import com.jalvilia.rapiddeploy.domain.plugin.PluginType;
import com.jalvilia.rapiddeploy.domain.plugin.ProjectPlugins;
import com.jalvilia.rapiddeploy.domain.security.Group;
import com.jalvilia.rapiddeploy.domain.security.UserDetail;
import com.jalvilia.rapiddeploy.domain.xml.dictionary.DataDictionary;
import com.jalvilia.rapiddeploy.domain.xml.resource.ResourceList;

import jakarta.persistence.CascadeType;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToMany;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.OneToMany;
import jakarta.persistence.OneToOne;
import jakarta.persistence.Table;
import jakarta.persistence.Temporal;
import jakarta.persistence.TemporalType;
import jakarta.persistence.Version;
import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlTransient;

import java.io.Serializable;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

/**
 * A deployment project, known by its name. Its SCM, artifact and migration plugins are kept in its
 * plugin data; orchestration, classpath, data dictionary and resources are read from its files by
 * the services and only carried here.
 */
@Entity
@Table(name = "PROJECTS")
@XmlRootElement(name = "project")
@XmlAccessorType(XmlAccessType.FIELD)
public class Project implements Serializable {

	private static final long serialVersionUID = 1L;

	@Id
	private String name;

	@Column(length = 2000)
	private String description;

	@XmlTransient
	@ManyToOne
	@JoinColumn(name = "OWNER")
	private UserDetail owner;

	@OneToOne(cascade = CascadeType.ALL, orphanRemoval = true)
	@JoinColumn(name = "PLUGIN_DATA_ID")
	private PluginDataSet pluginDataSet;

	private Boolean enabled = Boolean.TRUE;

	private String orchestrationFileName;

	private Integer deploymentType;

	private String logDirectory;

	@Temporal(TemporalType.TIMESTAMP)
	private Date createDate;

	@XmlTransient
	@OneToMany(mappedBy = "project", cascade = CascadeType.REMOVE)
	private Set<DeploymentComponent> deploymentComponents = new HashSet<DeploymentComponent>();

	@XmlTransient
	@OneToMany(mappedBy = "project", cascade = CascadeType.REMOVE)
	private Set<EnvConfigPendingChange> envConfigPendingChange = new HashSet<EnvConfigPendingChange>();

	@XmlTransient
	@OneToMany(mappedBy = "project", cascade = CascadeType.REMOVE)
	private Set<PropertyFile> propertyFiles = new HashSet<PropertyFile>();

	@XmlTransient
	@ManyToMany(mappedBy = "projects")
	private Set<Group> groups = new HashSet<Group>();

	@Version
	private Integer optlock;

	private transient Orchestration orchestration;
	private transient Classpath classpath;
	private transient DataDictionary dataDictionary;
	private transient ResourceList resourceList;
	private transient IPluginScm scmHandler;
	private transient IPluginArtifact artifactHandler;
	private transient String selectedScmPluginName;
	private transient String selectedArtifactPluginName;

	public Project() {
	}

	public Project(String name, String description, boolean enabled) {
		this.name = name;
		this.description = description;
		this.enabled = enabled;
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

	public ProjectPlugins getProjectPlugins() {
		return pluginDataSet != null ? pluginDataSet.getProjectPlugins() : new ProjectPlugins();
	}

	public void updatePluginData(ProjectPlugins projectPlugins) {
		if (pluginDataSet == null) {
			pluginDataSet = new PluginDataSet();
		}
		pluginDataSet.setProjectPlugins(projectPlugins);
	}

	/**
	 * Drops the plugin handlers and selections taken from the plugin data, so they are built again
	 * from the stored data.
	 */
	public void clearProjectHandlers() {
		scmHandler = null;
		artifactHandler = null;
		selectedScmPluginName = null;
		selectedArtifactPluginName = null;
	}

	public String getSelectedScmPluginName() {
		if (selectedScmPluginName == null && pluginDataSet != null) {
			selectedScmPluginName = pluginDataSet.getActivePluginName(PluginType.scm);
		}
		return selectedScmPluginName;
	}

	public void setSelectedScmPluginName(String selectedScmPluginName) {
		this.selectedScmPluginName = selectedScmPluginName;
	}

	public String getSelectedArtifactPluginName() {
		if (selectedArtifactPluginName == null && pluginDataSet != null) {
			selectedArtifactPluginName = pluginDataSet.getActivePluginName(PluginType.artifact);
		}
		return selectedArtifactPluginName;
	}

	public void setSelectedArtifactPluginName(String selectedArtifactPluginName) {
		this.selectedArtifactPluginName = selectedArtifactPluginName;
	}

	public String getSelectedMigrationPluginName() {
		return pluginDataSet != null ? pluginDataSet.getActivePluginName(PluginType.projectMigration) : null;
	}

	public boolean isEnabled() {
		return Boolean.TRUE.equals(enabled);
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public UserDetail getOwner() {
		return owner;
	}

	public void setOwner(UserDetail owner) {
		this.owner = owner;
	}

	public PluginDataSet getPluginDataSet() {
		return pluginDataSet;
	}

	public void setPluginDataSet(PluginDataSet pluginDataSet) {
		this.pluginDataSet = pluginDataSet;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public String getOrchestrationFileName() {
		return orchestrationFileName;
	}

	public void setOrchestrationFileName(String orchestrationFileName) {
		this.orchestrationFileName = orchestrationFileName;
	}

	public Integer getDeploymentType() {
		return deploymentType;
	}

	public void setDeploymentType(Integer deploymentType) {
		this.deploymentType = deploymentType;
	}

	public String getLogDirectory() {
		return logDirectory;
	}

	public void setLogDirectory(String logDirectory) {
		this.logDirectory = logDirectory;
	}

	public Date getCreateDate() {
		return createDate;
	}

	public void setCreateDate(Date createDate) {
		this.createDate = createDate;
	}

	public Set<DeploymentComponent> getDeploymentComponents() {
		return deploymentComponents;
	}

	public Set<EnvConfigPendingChange> getEnvConfigPendingChange() {
		return envConfigPendingChange;
	}

	public Set<PropertyFile> getPropertyFiles() {
		return propertyFiles;
	}

	public Set<Group> getGroups() {
		return groups;
	}

	public Integer getOptlock() {
		return optlock;
	}

	public Orchestration getOrchestration() {
		return orchestration;
	}

	public void setOrchestration(Orchestration orchestration) {
		this.orchestration = orchestration;
	}

	public Classpath getClasspath() {
		return classpath;
	}

	public void setClasspath(Classpath classpath) {
		this.classpath = classpath;
	}

	public DataDictionary getDataDictionary() {
		return dataDictionary;
	}

	public void setDataDictionary(DataDictionary dataDictionary) {
		this.dataDictionary = dataDictionary;
	}

	public ResourceList getResourceList() {
		return resourceList;
	}

	public void setResourceList(ResourceList resourceList) {
		this.resourceList = resourceList;
	}

	public IPluginScm getScmHandler() {
		return scmHandler;
	}

	public void setScmHandler(IPluginScm scmHandler) {
		this.scmHandler = scmHandler;
	}

	public IPluginArtifact getArtifactHandler() {
		return artifactHandler;
	}

	public void setArtifactHandler(IPluginArtifact artifactHandler) {
		this.artifactHandler = artifactHandler;
	}

	@Override
	public String toString() {
		return "Project [" + name + "]";
	}
}
