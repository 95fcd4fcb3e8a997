package com.jalvilia.rapiddeploy.web.managedbean.admin;
import com.jalvilia.rapiddeploy.domain.deploy.DeploymentComponent;
import com.jalvilia.rapiddeploy.domain.deploy.Environment;
import com.jalvilia.rapiddeploy.domain.deploy.Project;
import com.jalvilia.rapiddeploy.domain.deploy.Server;
import com.jalvilia.rapiddeploy.domain.deploy.pojo.SelectableNode;
import com.jalvilia.rapiddeploy.domain.jobplan.JobPlan;
import com.jalvilia.rapiddeploy.domain.plugin.IPluginFunction;
import com.jalvilia.rapiddeploy.domain.plugin.PluginType;
import com.jalvilia.rapiddeploy.domain.plugin.ProjectPlugin;
import com.jalvilia.rapiddeploy.domain.plugin.ProjectPlugins;
import com.jalvilia.rapiddeploy.domain.task.Parameter;
import com.jalvilia.rapiddeploy.domain.task.parameter.AutocompleteParameterType;
import com.jalvilia.rapiddeploy.domain.task.parameter.DynamicParameterType;
import com.jalvilia.rapiddeploy.domain.task.parameter.InputTextParameterType;
import com.jalvilia.rapiddeploy.domain.task.xjc.MvParam;
import com.jalvilia.rapiddeploy.service.deploy.NodeFileReader;
import com.jalvilia.rapiddeploy.service.plugin.PluginServiceHelper;
import com.jalvilia.rapiddeploy.task.parameter.MapParameterType;
import com.jalvilia.rapiddeploy.utilities.config.PropertyCache;
import com.jalvilia.rapiddeploy.utilities.reflect.ReflectionUtils;
import com.jalvilia.rapiddeploy.web.managedbean.AbstractCrudBackingBean;
import com.jalvilia.rapiddeploy.web.model.ArrayListLazyDataModel;
import com.jalvilia.rapiddeploy.web.model.SelectableListDataModel;
import jakarta.faces.event.ActionEvent;
import jakarta.faces.event.ValueChangeEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Strings;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.primefaces.model.LazyDataModel;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.stereotype.Component;

@Component("projectAdminBean")
@Scope(value = "view", proxyMode = ScopedProxyMode.TARGET_CLASS)
public class ProjectAdminBean extends AbstractCrudBackingBean<Project, Project> {
	
	private static final Log log = LogFactory.getLog(ProjectAdminBean.class);
	
	private String server;
	private String environment;
	private String dictionaryResourceName;

	/**
	 * Per-view caches keyed by name; a cached entry is never refreshed, so data changed elsewhere
	 * during the view is not seen until a new view is built.
	 */
	private Map<String,List<SelectableNode>> targetNodesMap;
	private Map<String, Project> loadedProjectsMap;
	private Map<String, Server> loadedServersMap;
	
	private Map<String, Map<String,Environment>> loadedEnvironmentsMap;
	private LazyDataModel<JobPlan> selectedProjectJobPlans = null;
	
	private String selectedMigrationPluginName;
	

	public boolean isAutocompleteParameterType(MvParam mvParam) {
		if (log.isDebugEnabled()) {
			log.debug("isAutocompleteParameterType");
		}
		DynamicParameterType parameterType = getDynamicParameterType(mvParam);
		return (parameterType instanceof AutocompleteParameterType);
	}
	
	public boolean isInputTextParameterType(MvParam mvParam) {
		if (log.isDebugEnabled()) {
			log.debug("isInputTextParameterType");
		}
		DynamicParameterType parameterType = getDynamicParameterType(mvParam);
		return (parameterType instanceof InputTextParameterType);
	}
	
	public boolean isDynamicParameterType(MvParam mvParam) {
		if (log.isDebugEnabled()) {
			log.debug("isDynamicParameterType");
		}
		if (getDynamicParameterType(mvParam) != null) {
			return true;
		}
		return false;
	}
	
	public boolean isMapParameterType(MvParam mvParam) {
		log.debug("isMapParameterType");
		DynamicParameterType parameterType = getDynamicParameterType(mvParam);
		return (parameterType instanceof MapParameterType);
	}
	
	public DynamicParameterType getDynamicParameterType(MvParam mvParam) {
		if (log.isDebugEnabled()) {
			log.debug("getDynamicParameterType");
		}
		return getDynamicParameterType(mvParam, false);
	}
	
	
	/**
	 * Lazily builds and attaches the parameter type to the MvParam on first use, so later calls
	 * return the same instance; with reinit set, an existing instance is initialised again against
	 * the current task and dictionary entries. If instantiation or init fails, the error is only
	 * logged and the parameter type stays null.
	 */
	private DynamicParameterType getDynamicParameterType(MvParam mvParam, boolean reinit) {
		
		if (mvParam != null) {
			Parameter parameter = getParameter(mvParam);
			if (parameter != null) {
				if (mvParam.getParameterType() == null) {
					// Only the program's own parameter type classes are instantiated reflectively
					if (Strings.CS.contains(parameter.getType(), "jalvilia")) {
						try {
							DynamicParameterType parameterType = (DynamicParameterType) ReflectionUtils.createInstanceOfType(
									parameter.getType(), false);
							parameterType.init(parameter, getOrchestrationDiagramManager().getSelectedTask(), getDictionaryBean().getSelectedEntryList());
							mvParam.setParameterType(parameterType);
						} catch (Exception e) {
							log.error(e.getMessage(), e);
						} 
					}
				} else if (reinit) {
					// Re-initialising keeps the instance but refreshes its state, so edits made
					// through it are not lost while the selected task or dictionary can still
					// change.
					mvParam.getParameterType().init(parameter, getOrchestrationDiagramManager().getSelectedTask(), getDictionaryBean().getSelectedEntryList());
				}
			}
			// Returns whatever is attached, which is null when the parameter is unknown, the type
			// name does not match, or creation failed.
			return mvParam.getParameterType();
		}
		
		return null;
	}
	

	
	public SelectableListDataModel<MvParam> getSelectedDynamicTypeParameters() {
		if (log.isDebugEnabled()) {
			log.debug("getSelectedDynamicTypeParameters");
		}
		Collection<MvParam> result = new ArrayList<MvParam>();
		if (getSelectedTaskParameter() != null) {
			// Passes reinit so the listed parameters reflect the currently selected task and
			// dictionary entries each time the list is rendered.
			DynamicParameterType parameterType = getDynamicParameterType(getSelectedTaskParameter(), true);
			if (parameterType != null) {
				Set<String> paramTypes = new HashSet<String>();
				Collection<MvParam> params = parameterType.getMvParams();
				// The first visible parameter with a given name is marked as the main value and
				// later ones with the same name are not; hidden parameters are left untouched and
				// are still included in the result.
				for (MvParam param : params) {
					if (!BooleanUtils.toBoolean(param.getHidden())) {
						if (paramTypes.contains(param.getName())) {
							param.setMainValue(false);
						} else {
							paramTypes.add(param.getName());
							param.setMainValue(true);
						}
					}
				}
				result.addAll(params);
			}
		} 
		return new SelectableListDataModel<MvParam>(result);
	}
	
	public void onApplyParameterConfig(ActionEvent event) {
		if (log.isDebugEnabled()) {
			log.debug("onApplyParameterConfig");
		}
		if (getSelectedTaskParameter() != null) {
			DynamicParameterType parameterType = getDynamicParameterType(getSelectedTaskParameter());
			if (parameterType != null) {
				parameterType.updateParameters();
			}
		}
	}
	
	public void onAddMapParameterEntry(ActionEvent event) {
		if (log.isDebugEnabled()) {
			log.debug("onAddParameterEntry");
		}
		// When no parameter is selected yet, the one passed as the component attribute "param" is
		// selected first, so the action works from a row that was never clicked.
		if (getSelectedTaskParameter() == null) {
			MvParam param = (MvParam) event.getComponent().getAttributes().get("param");
			if (param != null) {
				setSelectedTaskParameter(param);
			}
		}
		if (getSelectedTaskParameter() != null && isMapParameterType(getSelectedTaskParameter())) {
			// The cast is guarded by the isMapParameterType check just above, which is false for a
			// null type.
			MapParameterType parameterType = (MapParameterType) getDynamicParameterType(getSelectedTaskParameter());
			if (parameterType != null) {
				parameterType.addParameterEntry();
			}
		}
	}
	
	public void onRemoveMapParameterEntry(ActionEvent event) {
		if (log.isDebugEnabled()) {
			log.debug("onAddParameterEntry");
		}
		if (getSelectedTaskParameter() == null) {
			MvParam param = (MvParam) event.getComponent().getAttributes().get("param");
			if (param != null) {
				setSelectedTaskParameter(param);
			}
		}
		if (getSelectedTaskParameter() != null && isMapParameterType(getSelectedTaskParameter())) {
			MapParameterType parameterType = (MapParameterType) getDynamicParameterType(getSelectedTaskParameter());
			// The key may be null when the component has no "mapKey" attribute; it is passed on as
			// is.
			String mapKey = (String) event.getComponent().getAttributes().get("mapKey");
			if (parameterType != null) {
				parameterType.removeParameterEntry(mapKey);
			}
		}
	}
	
	public String getDictionaryResourceName() {
		return dictionaryResourceName;
	}

	public void setDictionaryResourceName(String dictionaryResourceName) {
		this.dictionaryResourceName = dictionaryResourceName;
	}

	public void onShowExportDictionaryDialog(ActionEvent event) {
		setDictionaryResourceName(getSelectedProjectName() +"_Dictionary");
	}
	
	public void onExportDictionary(ActionEvent event) {
		if (convertMessagesAndReturn(getDataDictionaryService().exportToResource(getDictionaryResourceName(), getDictionaryBean().getSelectedEntryList()))) {
			setDictionaryListModel(getSelectedProject());
		}
	}
	public LazyDataModel<JobPlan> getSelectedProjectJobPlans() {
		// Built once per view and cached; a project selected later does not reload the plans
		// unless this field is reset through the setter.
		if (selectedProjectJobPlans == null) {
			if (getSelectedProject() != null && StringUtils.isNotBlank(getSelectedProject().getName())) {
				selectedProjectJobPlans = new ArrayListLazyDataModel<JobPlan>("project-admin-job-plans",
						getJobPlanService().findMyPlansByProject(getSelectedProject().getName()));
			} else {
				selectedProjectJobPlans = new ArrayListLazyDataModel<JobPlan>("project-admin-job-plans");
			}
		}
		return selectedProjectJobPlans;
	}

	public void setSelectedProjectJobPlans(LazyDataModel<JobPlan> selectedProjectJobPlans) {
		this.selectedProjectJobPlans = selectedProjectJobPlans;
	}

	/**
	 * Plans without an id fall back to the plan list page, since the detail page needs an id in
	 * the query string.
	 */
	public String redirectToJobPlanDetailForm(JobPlan jobPlan) {
		if (jobPlan != null && jobPlan.getId() != null) {
			return "/secured/job/job-plan-details?id=" + jobPlan.getId() + "&pageMode=" + this.pageMode + "&faces-redirect=true";
		} else {
			return "/secured/user/jobPlanList?faces-redirect=true";
		}
	}
	
	public void enableDisableProject(String name) {
		if (StringUtils.isNotBlank(name)) {
			convertMessages(getProjectService().enableDisableProject(name));
		}
	}
	
	public List<IPluginFunction> getAllMigrationPlugins() {
		if (log.isDebugEnabled()) {
			log.debug("getAllMigrationPlugins");
			log.debug("\tClassloader: " + getClass().getClassLoader());
		}
		try {
			return getPluginService().getPluginsByType(PluginType.projectMigration);
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			// Callers get null rather than an empty list when the plugin lookup fails.
			return null;
		}
	}
	
	
	public String getSelectedMigrationPluginName() {
		return selectedMigrationPluginName;
	}

	public void setSelectedMigrationPluginName(String selectedMigrationPluginName) {
		this.selectedMigrationPluginName = selectedMigrationPluginName;
	}
	

	/**
	 * If a node has been marked as disabled, show in red.
	 */
	public String getLinkColour (SelectableNode node) {
		if (node != null) {
			if (!node.isEnabled()) {
				return "red";
			}
		}
		return "blue";
	}
	
	public List<SelectableNode> getTargetNodes(Project project) {
		if (project != null && StringUtils.isNotBlank(project.getName())) {
			// Target nodes are cached per project name. A result is only cached when building it
			// completed without an exception; after a failure the partial list is returned and the
			// next call tries again.
			List<SelectableNode> targetsNodes = getTargetNodesMap().get(project.getName());
			if (targetsNodes == null) {
				targetsNodes = new ArrayList<SelectableNode>();
				try {
					Project loadedProject = getLoadedProject(project.getName());
					if (loadedProject != null) {
						List<SelectableNode> nodes = NodeFileReader.listNodes(loadedProject);
						if (nodes != null) {
							for (SelectableNode node : nodes) {
								createChildTreeNode(node, targetsNodes, loadedProject);
							}
						}
					}
					// Stored even when empty, so a project with no nodes is not read from its
					// files again within this view.
					getTargetNodesMap().put(project.getName(), targetsNodes);
				} catch (Exception e) {
					log.error(e.getMessage(), e);
				}
			}
			return targetsNodes;
		}
		return null;
	}
	
	
	private Map<String, List<SelectableNode>> getTargetNodesMap() {
		if (targetNodesMap == null) {
			targetNodesMap = new HashMap<String, List<SelectableNode>>();
		}
		return targetNodesMap;
	}
	


	
	/**
	 * Walks the node tree. Servers and environments are checked against stored records and are
	 * descended into only when found; deployment components are collected into the list only when
	 * they exist for the project. Only deployment components are ever added to the list.
	 */
	private void createChildTreeNode(SelectableNode child, List<SelectableNode> enabledNodes, Project project) {		
		SelectableNode selectedNode = null;
		if (child instanceof Server) {
			selectedNode = checkEnabledServer(child);
			checkNodeExists(child, project, selectedNode, "Server");
		} else if (child instanceof Environment) {
			selectedNode = checkEnabledEnvironment(child);
			checkNodeExists(child, project, selectedNode, "Installation");
		} else if (child instanceof DeploymentComponent) {
			if (findAvailableNode(child, project) != null) {
				enabledNodes.add(child);
			} 
		} else {
			if (log.isDebugEnabled()) {
				// Logged at warn level but only when debug logging is on, so unknown node types
				// are silent otherwise.
				log.warn("Node: " + child + " is an unknown sub-type.");
			}
		}

		// Children of a server or environment that was not found are skipped, so a missing server
		// hides everything beneath it.
		if (selectedNode != null &&  CollectionUtils.isNotEmpty(child.getChildren())) {
			for (SelectableNode childNode : child.getChildren()) {
				createChildTreeNode(childNode, enabledNodes, project);
			}
		} else {
			if (log.isDebugEnabled()) {
				log.debug("Node: " + child.getSelectableNodeName() + " has no children.");
			}
		}
	}


	/**
	 * Returns null when the server lookup throws EmptyResultDataAccessException, which makes the
	 * caller skip this branch and report an invalid target.
	 */
	private SelectableNode checkEnabledServer(SelectableNode child) {
		try {
			Server server = getLoadedServer(child.getSelectableNodeName());
			child.setEnabled(server.isEnabled());
			return child;
		} catch (EmptyResultDataAccessException e) {
			log.warn(e.getMessage());
			return null;
		}
	}


	private SelectableNode checkEnabledEnvironment(SelectableNode child) {
		// An environment is looked up by its own name together with its parent server's name, so
		// one without a parent is treated as not found.
		if (child.getParent() != null) {
			try {
				Environment environment = getLoadedEnvironment(child.getSelectableNodeName(),  child.getParent().getSelectableNodeName());
				child.setEnabled(environment.isEnabled());
				// Copies the environment type from the stored record onto the tree node so the
				// tree shows the stored type.
				if (child instanceof Environment) {
					((Environment)child).setEnvTypeName(environment.getEnvTypeName());
					((Environment)child).setEnvType(environment.getEnvType());
				}
				return child;
			} catch (EmptyResultDataAccessException e) {
				log.warn(e.getMessage());
			}
		}
		return null;
	}


	/**
	 * Adds a user-facing error only when the node was not enabled-checked and also cannot be found
	 * as an available node.
	 */
	private void checkNodeExists(SelectableNode child, Project project, SelectableNode selectedNode, String type) {
		if (selectedNode == null) {
			SelectableNode availableNode = findAvailableNode(child, project);
			if (availableNode == null) {
				addErrorMessage("Invalid Target", "Invalid " + type.toLowerCase() + " name [" + child.getSelectableNodeName() + "] was found "
						+ "in a project configuration file name. Please run a discover operation on the project.");
			}
		}
	}
	
	
	private SelectableNode findAvailableNode(SelectableNode child, Project project) {
		if (log.isDebugEnabled()) {
			log.debug("findAvailableNode");
		}
		try {
			if (child == null) {
				return null;
			} else if (child instanceof Server) {
				return getLoadedServer(child.getSelectableNodeName());
			} else if (child instanceof Environment) {
				if (child.getParent() != null) {
					return getLoadedEnvironment(child.getSelectableNodeName(), child.getParent().getSelectableNodeName());
				} else {
					return null;
				}
			} else if (child instanceof DeploymentComponent) {
				// A deployment component is identified by its grandparent server name, parent
				// environment name and its own name, so both ancestors must exist.
				if (child.getParent() != null && child.getParent().getParent() != null) {
					return getProjectService().loadDeploymentComponent(project.getName(), child.getParent().getParent().getSelectableNodeName(), 
							child.getParent().getSelectableNodeName(), child.getSelectableNodeName());
				} else {
					return null;
				}
			} else {
				return null;
			}
		} catch (EmptyResultDataAccessException e) {
			log.warn(e.getMessage());
			return null;
		}
		
	}
	
	private Project getLoadedProject(String projectName) {
		Project loadedProject = getLoadedProjectsMap().get(projectName);
		if (loadedProject == null) {
			// A null result is cached too, so a missing project is not looked up again in this
			// view.
			loadedProject = getProjectService().loadProjectByName(projectName, true, false, false);
			getLoadedProjectsMap().put(projectName, loadedProject);
		}
		return loadedProject;
	}
	
	private Map<String, Project> getLoadedProjectsMap() {
		if (loadedProjectsMap == null) {
			loadedProjectsMap = new HashMap<String, Project>();
		}
		return loadedProjectsMap;
	}
	
	private Server getLoadedServer(String displayname) {
		Server loadedServer = getLoadedServersMap().get(displayname);
		if (loadedServer == null) {
			loadedServer = getServerService().loadServerByDisplayname(displayname, false, false);
			getLoadedServersMap().put(displayname, loadedServer);
		}
		return loadedServer;
	}
	
	private Map<String, Server> getLoadedServersMap() {
		if (loadedServersMap == null) {
			loadedServersMap = new HashMap<String, Server>();
		}
		return loadedServersMap;
	}
	
	private Environment getLoadedEnvironment(String environmentName, String serverDisplayName) {
		
		// Environments are cached under their server name first, because environment names are
		// only looked up together with a server.
		Map<String, Environment> environmentsMap = getLoadedEnvironmentsMap().get(serverDisplayName);
		if (environmentsMap == null) {
			environmentsMap =  new HashMap<String,Environment>();
			getLoadedEnvironmentsMap().put(serverDisplayName, environmentsMap);
		}
		Environment loadedEnvironment = environmentsMap.get(environmentName);
		if (loadedEnvironment == null) {
			loadedEnvironment = getEnvironmentService().loadEnvironmentByDisplayNameAndServerName(environmentName, serverDisplayName, false);
			environmentsMap.put(environmentName, loadedEnvironment);
		}
		return loadedEnvironment;
	}
	
	private Map<String, Map<String,Environment>> getLoadedEnvironmentsMap() {
		if (loadedEnvironmentsMap == null) {
			loadedEnvironmentsMap = new HashMap<String, Map<String,Environment>>();
		}
		return loadedEnvironmentsMap;
	}
	
	
	/**
	 * In create or import mode, when the plugin data XML can be updated, the last fields of each
	 * project plugin's data are modified to reflect the new project name.
	 */
	public void onProjectNameChange(ValueChangeEvent event) {
		if (log.isDebugEnabled()) {
			log.debug("onProjectNameChange");
		}
		// Runs only for a real rename: both values non-null, non-blank and different with
		// case-sensitive comparison.
		if (event != null && event.getOldValue() != null && event.getNewValue() != null && 
				!StringUtils.isBlank(event.getOldValue().toString()) && 
				!StringUtils.isBlank(event.getNewValue().toString()) &&
				!Strings.CS.equals(event.getOldValue().toString(), event.getNewValue().toString())) {
			if (isCreateMode() || isImportMode()) {
				try {
					// Plugin data is rewritten only in create or import mode and when plugin XML
					// updates are enabled, so existing projects keep their stored plugin data.
					if (updatePluginDataXml()) {
						
						ProjectPlugins projectPlugins = getSelectedProject().getProjectPlugins();
						for (ProjectPlugin projectPlugin : projectPlugins.getProjectPlugins()) {
							PluginServiceHelper.replaceLastFields(projectPlugin.getData(), event.getOldValue().toString(), event.getNewValue().toString(), false);
						}
						// After the data is rewritten, the SCM and artifact selections are rebuilt
						// from the new XML and the cached plugin maps and project handlers are
						// cleared, so nothing built from the old name is reused.
						getSelectedProject().updatePluginData(projectPlugins);
						setSelectedScmPluginData(getSelectedProject().getPluginDataFromXml(null, PluginType.scm, null, true));
						setSelectedArtifactPluginData(getSelectedProject().getPluginDataFromXml(null, PluginType.artifact, null, true));
						getScmPluginDataMap().clear();
						getArtifactPluginDataMap().clear();
						getSelectedProject().clearProjectHandlers();
					}
				} catch (Exception e) {
					log.error(e.getMessage(), e);
					addErrorMessage("Project Name", "ERROR: " + e.getMessage());
				}
			}
		} 
	}
	
	
	@Override
	public boolean isUploadEnabled() {
		// Upload requires a selected project and the property set to "true", matched
		// case-insensitively; a missing property disables it.
		if (getSelectedProject() != null && Boolean.TRUE.toString().equalsIgnoreCase(PropertyCache.getProperty("allow.classpath.entry.upload"))) {
			return true;
		}
		return false;
	}
	
}
