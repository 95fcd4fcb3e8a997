package com.jalvilia.rapiddeploy.web.managedbean.project;

import com.jalvilia.rapiddeploy.domain.Message;
import com.jalvilia.rapiddeploy.domain.Severity;
import com.jalvilia.rapiddeploy.domain.approval.Approval;
import com.jalvilia.rapiddeploy.domain.deploy.DataSource;
import com.jalvilia.rapiddeploy.domain.deploy.DeploymentComponent;
import com.jalvilia.rapiddeploy.domain.deploy.Environment;
import com.jalvilia.rapiddeploy.domain.deploy.Project;
import com.jalvilia.rapiddeploy.domain.deploy.Server;
import com.jalvilia.rapiddeploy.domain.deploy.URLEndpoint;
import com.jalvilia.rapiddeploy.domain.deploy.environment.EnvConfigPendingChange;
import com.jalvilia.rapiddeploy.domain.deploy.environment.EnvConfigPendingChangeType;
import com.jalvilia.rapiddeploy.domain.deploy.environment.PromoteEnvironmentConfig;
import com.jalvilia.rapiddeploy.domain.deploy.environment.TargetChangeRequest;
import com.jalvilia.rapiddeploy.domain.deploy.lib.ResourceLibrary;
import com.jalvilia.rapiddeploy.domain.deploy.pojo.DeploymentPackage;
import com.jalvilia.rapiddeploy.domain.deploy.pojo.EnvironmentProperty;
import com.jalvilia.rapiddeploy.domain.deploy.pojo.EnvironmentProperty.ValueFormat;
import com.jalvilia.rapiddeploy.domain.deploy.pojo.SelectableNode;
import com.jalvilia.rapiddeploy.domain.job.JobCron;
import com.jalvilia.rapiddeploy.domain.job.JobRequest;
import com.jalvilia.rapiddeploy.domain.log.MessageListLog;
import com.jalvilia.rapiddeploy.domain.plugin.IPluginResource;
import com.jalvilia.rapiddeploy.domain.security.xml.Permissions;
import com.jalvilia.rapiddeploy.domain.xml.dictionary.DataDictionary;
import com.jalvilia.rapiddeploy.domain.xml.dictionary.DictionaryEntry;
import com.jalvilia.rapiddeploy.domain.xml.dictionary.EntryResource;
import com.jalvilia.rapiddeploy.domain.xml.dictionary.EntryType;
import com.jalvilia.rapiddeploy.domain.xml.resource.Resource;
import com.jalvilia.rapiddeploy.exceptions.ApprovalException;
import com.jalvilia.rapiddeploy.exceptions.CloneException;
import com.jalvilia.rapiddeploy.faces.FacesUtils;
import com.jalvilia.rapiddeploy.service.admin.ProjectService;
import com.jalvilia.rapiddeploy.service.approval.ApprovalService;
import com.jalvilia.rapiddeploy.service.deploy.NodeFileReader;
import com.jalvilia.rapiddeploy.service.plugin.projectfiles.ProjectFilesHelper;
import com.jalvilia.rapiddeploy.service.plugin.resource.ResourceHandlerFactory;
import com.jalvilia.rapiddeploy.utilities.collections.StartWithPredicate;
import com.jalvilia.rapiddeploy.utilities.io.DeepCopy;
import com.jalvilia.rapiddeploy.utilities.net.URLDecoder;
import com.jalvilia.rapiddeploy.utilities.net.URLEncoder;
import com.jalvilia.rapiddeploy.utilities.os.OsUtils;
import com.jalvilia.rapiddeploy.utilities.xml.ObjectToXMLFileWriter;
import com.jalvilia.rapiddeploy.utilities.xml.XMLFileToObjectReader;
import com.jalvilia.rapiddeploy.web.managedbean.AbstractBackingBean;
import com.jalvilia.rapiddeploy.web.managedbean.DictionaryBean;
import com.jalvilia.rapiddeploy.web.managedbean.ScheduleBean;
import com.jalvilia.rapiddeploy.web.managedbean.admin.ProjectAdminBean;
import com.jalvilia.rapiddeploy.web.managedbean.workflow.EnvConfigPendingChangeBean;
import com.jalvilia.rapiddeploy.web.model.ArrayListLazyDataModel;
import com.jalvilia.rapiddeploy.web.model.EnvironmentPropertyLazyDataModel;
import com.jalvilia.rapiddeploy.web.model.SelectableNodeLazyDataModel;

import jakarta.faces.application.FacesMessage;
import jakarta.faces.component.UIComponent;
import jakarta.faces.context.FacesContext;
import jakarta.faces.context.Flash;
import jakarta.faces.event.ActionEvent;
import jakarta.faces.validator.ValidatorException;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Strings;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.commons.text.StringEscapeUtils;
import org.primefaces.PrimeFaces;
import org.primefaces.event.ToggleEvent;
import org.primefaces.model.LazyDataModel;
import org.primefaces.model.diagram.Connection;
import org.primefaces.model.diagram.DefaultDiagramModel;
import org.primefaces.model.diagram.Element;
import org.primefaces.model.diagram.connector.Connector;
import org.primefaces.model.diagram.connector.StraightConnector;
import org.primefaces.model.diagram.endpoint.BlankEndPoint;
import org.primefaces.model.diagram.endpoint.EndPointAnchor;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.stereotype.Component;

/**
 * Environment DeployableComponent Controller Class.
 */
@Component("environmentBean")
@Scope(value = "view", proxyMode = ScopedProxyMode.TARGET_CLASS)
public class EnvironmentBean extends AbstractEnvironmentBean implements ProjectSelector {
    private static final String SIDEBYSIDE = "sidebyside";
    private static final String INLINE = "inline";
    private static final long serialVersionUID = 8059839111451457233L;
    private static final String SOURCE_MODE = "sourceMode";
    private static final String newline = System.getProperty("line.separator");
    private static final String SPLIT_STRING = "\r\n|\r|\n";
    private Collection<Project> projects = null;

    private LazyDataModel<SelectableNode> lazyNodeModel;
    // selectedList holds the properties
    private List<EnvironmentProperty> selectedList;
    private String selectedListAsText;
    private Environment environment;
    private LazyDataModel<EnvironmentProperty> lazyPropertyModel;
    
    private DictionaryBean dictionaryBean;
    
    // to deal with the table of properties
    private EnvironmentProperty selectedProperty;
    private EnvironmentProperty originalProperty;
    private boolean changeMade = false;
    private boolean accessWarning = false;
    
    // these are used for editing and adding properties
    private String selectedPropKey;
    private String selectedPropValue;
    private boolean selectedEncrypted;
    private String selectedPwdValue;
    private String selectedConfValue;
    private String selectedEscapeType = null;
    private boolean saveAsPassword;
    private boolean saveAsProperty;

    public static final String KEY_ENVIRONMENT_BEAN = "environmentBeanOnSession";
    private String serverName;
    private String environmentName;
    private String applicationName;
    private String projectName;

    private Collection<String> versions = null;
    private String version;

    private boolean latestConfig = true;
    private String sourceMode;

    private Map<String, Boolean> cachedEnvEditStatus = new HashMap<>();
    private Map<String, Boolean> cachedEnvRequestEditStatus = new HashMap<>();

    private ScheduleBean scheduleBean = null;
    private DefaultDiagramModel visualizationModel = null;

    private DataDictionary dataDictionary;

    private Map<String, Server> loadedServersMap;
    private Map<String, Map<String, Environment>> loadedEnvironmentsMap;

    private String leftTarget;
    private String leftData;
    private String rightTarget;
    private String rightData;
    private String viewtype = SIDEBYSIDE;
    private String contextSize;

    public EnvironmentBean() {
        setLazyPropertyModel(new EnvironmentPropertyLazyDataModel("environment-environment-properties", this));
    }

    @Override
    protected void init() {
        getLoadedServersMap().clear();
        getLoadedEnvironmentsMap().clear();
        
        // restore any messages
        FacesUtils.restoreFacesMessages();

        // see if we have been passed via the session
        EnvironmentBean environmentBean = null;
        EnvConfigPendingChangeBean envConfigPendingChangeBean;

        environmentBean = (EnvironmentBean) getSessionMap().remove(KEY_ENVIRONMENT_BEAN);
        
        sourceMode = (String) getSessionMap().remove(SOURCE_MODE);
        if (sourceMode == null) {
            sourceMode = FacesUtils.getParameterString("sourceMode");
        }
        
        if (environmentBean != null) {
            setCachedEnvEditStatus(environmentBean.getCachedEnvEditStatus());
            setCachedEnvRequestEditStatus(environmentBean.getCachedEnvRequestEditStatus());
            setProject(environmentBean.getSelectedProject());
            setProjects(environmentBean.getProjects());
            setSelectedNode(environmentBean.getSelectedNode());
            setNodes(environmentBean.getNodes());
            setCurrentRequest(environmentBean.getCurrentRequest());
            setEnvConfigPendingChange(environmentBean.getEnvConfigPendingChange());
            setProjectEnvironmentChanges(environmentBean.getProjectEnvironmentChanges());
            setEnvironment(environmentBean.getEnvironment());
            setBackToWelcome(environmentBean.isBackToWelcome());
            setSelectedProperty(environmentBean.getSelectedProperty());
            
            if (environmentBean.isViewMode()) {
                setPageMode(MODE.VIEW);
            } else if (environmentBean.isPromoteMode()) {
                setPageMode(MODE.PROMOTE);
            } else if (environmentBean.isEditMode()) {
                setPageMode(MODE.EDIT);
            } else if (environmentBean.isApproveMode()) {
                setPageMode(MODE.APPROVE);
            }

            setChangeMade(environmentBean.isChangeMade());
            setSaveAsPassword(environmentBean.isSaveAsPassword());
            setSaveAsProperty(environmentBean.isSaveAsProperty());
            
            if (environmentBean.getSelectedList() != null) {
                selectedList = environmentBean.getSelectedList();
            } else {
                selectedList = new ArrayList<EnvironmentProperty>();
            }
            setSelectedListAsText(environmentBean.getSelectedListAsText());
            getDictionaryBean().setSelectedEntryList(getDataDictionary().getEntries());

            if (getProject() != null) {
                projectName = getProject().getName();
                serverName = ((DeploymentComponent) getSelectedNode()).getServerName();
                environmentName = ((DeploymentComponent) getSelectedNode()).getEnvironmentName();
                applicationName = getSelectedNode().getSelectableNodeName();
            }
            // otherwise normal initialisation
        } else {
            // see if we are passed the id directly
            Long envConfigChangeId = FacesUtils.getParameterLong("envConfigChangeId");
            envConfigPendingChangeBean = (EnvConfigPendingChangeBean) getSessionMap().remove("configChangeBean");
            if (envConfigPendingChangeBean != null || envConfigChangeId != null) {
                if (envConfigPendingChangeBean != null) {
                    setEnvConfigPendingChange(envConfigPendingChangeBean.getEnvConfigPendingChange());
                } else {
                    setEnvConfigPendingChange(getEnvConfigPendingChangeService().loadChangeById(envConfigChangeId));
                }
                Project project = getProjectService().loadProjectByName(
                        getEnvConfigPendingChange().getProject().getName(), true, true, false);
                setProject(project);
                try { // setup the application
                    TargetChangeRequest editEnvironment = (TargetChangeRequest) XMLFileToObjectReader.xmlToObject(
                            Class.forName(getEnvConfigPendingChange().getEnvironmentClass()),
                            getEnvConfigPendingChange().getEnvironmentConfiguration());
                    getEnvConfigPendingChange().getDeploymentComponent().setParent(
                            getEnvConfigPendingChange().getEnvironment());
                    getEnvConfigPendingChange().getDeploymentComponent().getParent().setParent(
                            getEnvConfigPendingChange().getEnvironment().getServer());
                    setEnvironment(getEnvConfigPendingChange().getEnvironment());
                    editEnvironment.setApplication(getEnvConfigPendingChange().getDeploymentComponent());
                    editEnvironment.setProject(project);
                    setCurrentRequest(editEnvironment);
                    setSelectedNode(getEnvConfigPendingChange().getDeploymentComponent());
                    setupComponentsWithExistingData();
                    setBackToWelcome(true);
                } catch (Exception e) {
                    log.error("Error creating Cloneable Target.", e);
                }
            } else {
                Project selectedProjectOnView = (Project) getViewMap().get("project");
                if (selectedProjectOnView == null) {
                    ProjectAdminBean projectAdminBean = FacesUtils.getManagedBean("projectAdminBean",
                            ProjectAdminBean.class);
                    if (projectAdminBean != null) {
                        selectedProjectOnView = projectAdminBean.getSelectedProject();
                    }
                }
                projectName = FacesUtils.getParameterString("projectName");
                if (selectedProjectOnView == null && StringUtils.isBlank(projectName)) {
                    projectName = FacesUtils.getParameterString("id");
                }
                if (selectedProjectOnView != null || StringUtils.isNotBlank(projectName)) {
                    if (selectedProjectOnView != null) {
                        setSelectedProject(selectedProjectOnView);
                    } else {
                        setSelectedProject(getProjectService().loadProjectByName(
                                URLDecoder.decodeQuietly(projectName), true, true, false));
                    }

                    String targetName = FacesUtils.getParameterString("targetName");
                    if (StringUtils.isNotBlank(targetName)) {
                        serverName = Server.parseDisplayName(targetName);
                        environmentName = Environment.parseName(targetName);
                        applicationName = DeploymentComponent.parseName(targetName);
                    } else {
                        serverName = FacesUtils.getParameterString("serverName");
                        environmentName = FacesUtils.getParameterString("environmentName");
                        applicationName = FacesUtils.getParameterString("applicationName");
                    }
                    if (StringUtils.isNotBlank(serverName) && StringUtils.isNotBlank(environmentName)
                            && StringUtils.isNotBlank(applicationName)) {
                        for (SelectableNode selectableNode : getNodes()) {
                            if (selectableNode instanceof DeploymentComponent
                                    && applicationName.equals(selectableNode.getSelectableNodeName())
                                    && environmentName.equals(((DeploymentComponent) selectableNode)
                                            .getEnvironmentName())
                                    && serverName.equals(((DeploymentComponent) selectableNode).getServerName())) {
                                setSelectedNode(selectableNode);
                                break;
                            }
                        }

                    }
                    reloadCurrentRequest();
                    loadPropertiesOntoCurrentRequest(false);
                    setupComponentsWithExistingData();
                }
            }
        }
    }

    /**
     * @return the lazyNodeModel
     */
    public LazyDataModel<SelectableNode> getLazyNodeModel() {
        return lazyNodeModel;
    }

    /**
     * @param lazyPropertyModel
     *            the lazyPropertyModel to set
     */
    public void setLazyPropertyModel(LazyDataModel<EnvironmentProperty> lazyPropertyModel) {
        this.lazyPropertyModel = lazyPropertyModel;
    }

    /**
     * @return the lazyPropertyModel
     */
    public LazyDataModel<EnvironmentProperty> getLazyPropertyModel() {
        return lazyPropertyModel;
    }

    private List<SelectableNode> loadNodesByProject(Project project) {
        if (log.isDebugEnabled()) {
            log.debug("loadNodesByProject");
        }
        accessWarning = false;
        List<SelectableNode> nodes = loadSelectableNodesByProject(project);
        List<SelectableNode> enabledNodes = new ArrayList<SelectableNode>();
        if (nodes != null) {
            for (SelectableNode node : nodes) {
                createChildTreeNode(node, enabledNodes, project);
            }
        }
        if (accessWarning) {
            addWarningMessage("Targets",
                    "There are some targets which won't be displayed. This user does not have access to them.");
        }
        return enabledNodes;
    }

    private List<SelectableNode> loadSelectableNodesByProject(Project project) {
        if (log.isDebugEnabled()) {
            log.debug("loadSelectableNodesByProject");
        }
        List<SelectableNode> nodes = null;
        try {
            nodes = NodeFileReader.listNodes(project);
        } catch (IllegalArgumentException e) {
            log.error(e.getMessage(), e);
            addErrorMessage("Error loading targets.", ExceptionUtils.getMessage(e));
            if (e.getCause() != null) {
                addErrorMessage("Cause: ", ExceptionUtils.getRootCauseMessage(e));
            }
            nodes = new ArrayList<SelectableNode>();
        }
        return nodes;
    }

    private void createChildTreeNode(SelectableNode child, List<SelectableNode> enabledNodes, Project project) {
        SelectableNode selectableNode = null;
        if (child instanceof Server) {
            selectableNode = checkEnabledServer(child);
            checkNodeExists(child, project, selectableNode, "Server");
        } else if (child instanceof Environment) {
            selectableNode = checkEnabledEnvironment(child);
            checkNodeExists(child, project, selectableNode, "Installation");
        } else if (child instanceof DeploymentComponent) {
            SelectableNode availableNode = findAvailableNode(child, project);
            if (availableNode == null) {
                addErrorMessage("Invalid Target", "Invalid Configuration name ["
                        + child.getSelectableNodeName()
                        + "] was found in a project configuration file name. Please run a discover operation on the project.");
            } else {
                enabledNodes.add(child);
            }
        } else if (log.isDebugEnabled()) {
            log.warn("Node: " + child + " is an unknown sub-type.");
        }
        if (selectableNode != null && CollectionUtils.isNotEmpty(child.getChildren())) {
            for (SelectableNode childNode : child.getChildren()) {
                createChildTreeNode(childNode, enabledNodes, project);
            }
            return;
        }
        if (log.isDebugEnabled()) {
            log.debug("Node: " + child.getSelectableNodeName() + " has no children.");
        }
    }

    /**
     * Reports a node that is not enabled for the user: an error if it does not exist at all,
     * otherwise an access warning.
     */
    private void checkNodeExists(SelectableNode child, Project project, SelectableNode selectableNode, String type) {
        if (selectableNode == null) {
            SelectableNode availableNode = findAvailableNode(child, project);
            if (availableNode == null) {
                addErrorMessage("Invalid Target", "Invalid " + type.toLowerCase() + " name ["
                        + child.getSelectableNodeName() + "] was found in a project configuration file name. "
                        + "Please run a discover operation on the project.");
            } else {
                accessWarning = true;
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
                Server loadedServer = getLoadedServer(child.getSelectableNodeName());
                if (loadedServer != null) {
                    return loadedServer;
                }
            } else if (child instanceof Environment && child.getParent() != null) {
                Environment loadedEnvironment = getLoadedEnvironment(child.getSelectableNodeName(),
                        child.getParent().getSelectableNodeName());
                if (loadedEnvironment != null) {
                    return loadedEnvironment;
                }
            } else if (child instanceof DeploymentComponent && child.getParent() != null
                    && child.getParent().getParent() != null) {
                return getProjectService().loadDeploymentComponent(project.getName(),
                        child.getParent().getParent().getSelectableNodeName(), child.getParent().getSelectableNodeName(),
                        child.getSelectableNodeName());
            }
        } catch (EmptyResultDataAccessException e) {
            log.warn(e.getMessage());
        }
        return null;
    }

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
        if (child.getParent() != null) {
            try {
                Environment environment = getLoadedEnvironment(child.getSelectableNodeName(),
                        child.getParent().getSelectableNodeName());
                child.setEnabled(environment.isEnabled());
                if (child instanceof Environment) {
                    ((Environment) child).setEnvTypeName(environment.getEnvTypeName());
                    ((Environment) child).setEnvType(environment.getEnvType());
                }
                return child;
            } catch (EmptyResultDataAccessException e) {
                log.warn(e.getMessage());
                return null;
            }
        }
        return null;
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
        Map<String, Environment> environmentsMap = getLoadedEnvironmentsMap().get(serverDisplayName);
        if (environmentsMap == null) {
            environmentsMap = new HashMap<String, Environment>();
            getLoadedEnvironmentsMap().put(serverDisplayName, environmentsMap);
        }
        Environment loadedEnvironment = environmentsMap.get(environmentName);
        if (loadedEnvironment == null) {
            loadedEnvironment = getEnvironmentService().loadEnvironmentByDisplayNameAndServerName(environmentName,
                    serverDisplayName, false);
            environmentsMap.put(environmentName, loadedEnvironment);
        }
        return loadedEnvironment;
    }

    private Map<String, Map<String, Environment>> getLoadedEnvironmentsMap() {
        if (loadedEnvironmentsMap == null) {
            loadedEnvironmentsMap = new HashMap<String, Map<String, Environment>>();
        }
        return loadedEnvironmentsMap;
    }

    /**
     * Validates that a node is runnable.
     *
     * @param node
     *            is the node that is being checked for being "runnable"
     * @return true if the node is runnable. false otherwise.
     */
    public boolean isRunnable(SelectableNode node) {
        if (node == null || !node.isEnabled()) {
            return false;
        } else if (node.getParent() != null) {
            return isRunnable(node.getParent());
        }
        return true;
    }

    /**
     * Validates that a node is editable.
     *
     *
     * @param node
     *            is the node thats is being checked for being "editable"
     * @return true if the node is editable. false otherwise.
     */
    public boolean isEditable(SelectableNode node) {
        if (node == null) {
            return false;
        } else if (node instanceof Environment && node.getParent() != null) {
            String envKey = node.getParent().getSelectableNodeName() + "." + node.getSelectableNodeName();
            if (!getCachedEnvEditStatus().containsKey(envKey)) {
                Boolean canEditEnv = getEnvironmentService().isUserAbleToEditProjectEnvironment(getSelectedProject(),
                        node.getSelectableNodeName(), node.getParent().getSelectableNodeName());
                getCachedEnvEditStatus().put(envKey, canEditEnv);
                
                if (!getCachedEnvRequestEditStatus().containsKey(envKey)) {
                    if (canEditEnv) {
                        getCachedEnvRequestEditStatus().put(envKey, Boolean.FALSE);
                    } else {
                        Boolean canRequestEnv = getEnvironmentService().isUserAbleToRequestEditProjectEnvironment(getSelectedProject(),
                                node.getSelectableNodeName(), node.getParent().getSelectableNodeName());
                        getCachedEnvRequestEditStatus().put(envKey, canRequestEnv);
                    }
                }
            }
            if (!getCachedEnvEditStatus().get(envKey) && !getCachedEnvRequestEditStatus().get(envKey)) {
                return false;
            }
            return true;
        } else {
            return isEditable(node.getParent());
        }
    }
    
    public boolean canRequestEditChange() {
        String envKey = getServerName(getSelectedNode()) + "." + getEnvironmentName(getSelectedNode());
        if (!isApproveMode() && !isViewMode() && !isPromoteMode()
                && BooleanUtils.isTrue(getCachedEnvRequestEditStatus().get(envKey))) {
            return true;
        } else {
            return false;
        }
    }

    public boolean canSaveEditChange() {
        String envKey = getServerName(getSelectedNode()) + "." + getEnvironmentName(getSelectedNode());
        if (!isApproveMode() && !isViewMode() && !isPromoteMode()
                && BooleanUtils.isTrue(getCachedEnvEditStatus().get(envKey))) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * @return the cachedEnvEditStatus
     */
    public Map<String, Boolean> getCachedEnvEditStatus() {
        return cachedEnvEditStatus;
    }

    /**
     * @param cachedEnvEditStatus
     *            the cachedEnvEditStatus to set
     */
    public void setCachedEnvEditStatus(Map<String, Boolean> cachedEnvEditStatus) {
        this.cachedEnvEditStatus = cachedEnvEditStatus;
    }
    
    /**
     * @return the cachedEnvRequestEditStatus
     */
    public Map<String, Boolean> getCachedEnvRequestEditStatus() {
        return cachedEnvRequestEditStatus;
    }

    /**
     * @param cachedEnvRequestEditStatus
     *            the cachedEnvRequestEditStatus to set
     */
    public void setCachedEnvRequestEditStatus(Map<String, Boolean> cachedEnvRequestEditStatus) {
        this.cachedEnvRequestEditStatus = cachedEnvRequestEditStatus;
    }

    /**
     * @return the environment
     */
    public Environment getEnvironment() {
        return environment;
    }

    /**
     * @param environment
     *            the environment to set
     */
    public void setEnvironment(Environment environment) {
        this.environment = environment;
    }

    public String getTemplate() {
        return isApproveMode() ? "/secured/environment/authoriseEdit.xhtml" : "/secured/environment/edit.xhtml";
    }

    /**
     * Loads all the projects from the ProjectService, sorted, unless they are
     * already loaded.
     */
    @Override
    public void loadProjects() {
        if (log.isDebugEnabled()) {
            log.debug("loadProjects");
        }
        // no need to fetch the projects again if they are already loaded
        if (getProjects() == null) {
            ProjectService projectService = getProjectService();
            Collection<Project> projects = projectService.findAll(true);
            setProjects(projectService.sortProjects(projects));
        }
    }

    /**
     * Returns the names of the projects starting with the given query.
     */
    @Override
    public List<String> completeProject(String query) {
        if (log.isDebugEnabled()) {
            log.debug("comnpleteProject -> query: " + query);
        }
        List<String> projectsNames = new ArrayList<String>();
        Project proj = null;
        Iterator<Project> iter = getProjects().iterator();
        while (iter.hasNext()) {
            proj = iter.next();
            projectsNames.add(proj.getName());
        }
        if (!StringUtils.isEmpty(query)) {
            CollectionUtils.filter(projectsNames, new StartWithPredicate(query));
        }
        return projectsNames;
    }

    /**
     * Override the getter in order to return an empty project instead of null.
     */
    @Override
    public Project getSelectedProject() {
        Project proj = super.getProject();
        if (proj == null) {
            proj = new Project();
            proj.setName("");
        }
        return proj;
    }

    /**
     * Sets the project and reloads its target nodes.
     */
    @Override
    public void setSelectedProject(Project selectedProject) {
        super.setProject(selectedProject);
        if (selectedProject != null) {
            reloadLazyNodeModel(selectedProject);
        } else {
            setNodes(null);
            lazyNodeModel = null;
        }
    }

    private void reloadLazyNodeModel(Project selectedProject) {
        if (log.isDebugEnabled()) {
            log.debug("selectedProject: " + selectedProject.getName());
        }
        // Reload nodes of the project from physical files.
        setNodes(loadNodesByProject(selectedProject));
        setVisualizationModel(null);
        loadPendingProjectChanges(null);
        lazyNodeModel = new SelectableNodeLazyDataModel("environment-selectable-nodes", getNodes());
    }

    /**
     * Get the value of Projects
     *
     * @return the Projects
     */
    @Override
    public Collection<Project> getProjects() {
        if (log.isDebugEnabled()) {
            log.debug("getProjects");
        }
        return projects;
    }

    /**
     * Set the value of Projects
     *
     * @param projects
     *            a Collection of Project objects
     */
    @Override
    public void setProjects(Collection<Project> projects) {
        if (log.isDebugEnabled()) {
            if (projects != null) {
                log.debug("setProjects: " + projects.size());
            }
        }
        this.projects = projects;
    }

    /**
     * @param selectedList
     *            the list of properties to set
     */
    public void setSelectedList(List<EnvironmentProperty> selectedList) {
        loadPropertiesOntoCurrentRequest(false);
        if (selectedList != null) {
            this.selectedList = new ArrayList<EnvironmentProperty>(selectedList);
        } else {
            this.selectedList = new ArrayList<EnvironmentProperty>();
        }
    }

    private void loadPropertiesOntoCurrentRequest(boolean withDataDictionary) {
        if (log.isDebugEnabled()) {
            log.debug("loadPropertiesOntoCurrentRequest");
        }
        if (withDataDictionary) {
            prepareCurrentRequest();
        }
        if (getSelectedList() == null) {
            selectedList = new ArrayList<EnvironmentProperty>();
        }
    }

    private void prepareCurrentRequest() {
        if (getDictionaryBean().getSelectedEntryList() == null) {
            getDictionaryBean().setSelectedEntryList(getDataDictionaryService().retrieveAllEntries(projectName));
        }
        String target = ProjectFilesHelper.constructTargetName(getCurrentRequest().getServerName(),
                getCurrentRequest().getEnvironmentName(), getCurrentRequest().getApplicationName());

        getCurrentRequest().setDataDictionaryProperties(new ArrayList<EnvironmentProperty>());

        for (DictionaryEntry entry : getDictionaryBean().getSelectedEntryList()) {
            if (entry.getResource(target) != null) {
                getCurrentRequest().getDataDictionaryProperties().add(entry.toProperty(target));
            }
        }
    }

    /**
     * @return the list of environment properties
     */
    public List<EnvironmentProperty> getSelectedList() {
        return selectedList;
    }

    public String getSelectedListAsText() {
        StringBuffer buffer = new StringBuffer();
        if (selectedList != null) {
            for (EnvironmentProperty prop : selectedList) {
                buffer.append(prop.getValue()).append(newline);
            }
        }
        selectedListAsText = buffer.toString();
        return selectedListAsText;
    }

    public void setSelectedListAsText(String selectedListAsText) {
        this.selectedListAsText = selectedListAsText;
    }

    /**
     * Load the runtime environment parameters for the selected runtime
     * environment
     *
     */
    public void loadCurrentRequestActionListener(ActionEvent event) {
        if (log.isDebugEnabled()) {
            log.debug("in loadCurrentRequestActionListener");
        }
        setSelectedList(null);
        setSelectedNodes(null);
        setSelectedNode((SelectableNode) event.getComponent().getAttributes().get("node"));
        reloadCurrentRequest();
    }

    public void onRowToggle(ToggleEvent event) {
        if (log.isDebugEnabled()) {
            log.debug("onRowToggle");
        }
        if (event != null && event.getData() instanceof SelectableNode) {
            setSelectedNode((SelectableNode) event.getData());
            reloadCurrentRequest();
        }
    }

    /**
     * Load the selected target and prepare the versions available for a
     * deployment job
     */
    public void prepareRunJobActionListener(ActionEvent event) {
        loadCurrentRequestActionListener(event);

        String projectName = getProject().getName();

        setVersions(new ArrayList<String>());
        boolean canCreate = getSecurityService().isCurrentUserAuthorized(projectName, null,
                Permissions.PROJECT_PKG_ADD);
        boolean isLive = getEnvironment().getEnvType().isLive();
        List<String> packageNames = getDeploymentPackageService().listDeploymentPackageNames(projectName, isLive);

        setVersion(null);
        if (!isLive) {
            if (canCreate) {
                getVersions().add("NEW VERSION");
            }
            getVersions().add("LATEST VERSION");
            if (CollectionUtils.isNotEmpty(packageNames)) {
                setVersion("LATEST VERSION");
            } else if (canCreate) {
                setVersion("NEW VERSION");
            }
        }
        if (CollectionUtils.isNotEmpty(packageNames)) {
            getVersions().addAll(packageNames);
            if (StringUtils.isBlank(getVersion())) {
                setVersion(packageNames.get(0));
            }
        }
        setLatestConfig(!isLive);
    }

    /**
     * Reload the runtime environment parameters for the selected runtime
     * environment
     *
     */
    public void reloadCurrentRequestActionListener(ActionEvent event) {
        reloadCurrentRequest();
        setupComponentsWithExistingData();
    }

    /**
     * Reload the runtime environment parameters for the selected runtime
     * environment
     */
    private void reloadCurrentRequest() {
        if (getSelectedNode() != null && getSelectedProject() != null) {
            try {
                setCurrentRequest(loadCodeDeployModel());
                if (getCurrentRequest().getEnvironment() == null) {
                    getCurrentRequest().setEnvironment(
                            getEnvironmentService().loadEnvironmentByDisplayNameAndServerName(
                                    getEnvironmentName(getSelectedNode()), getServerName(getSelectedNode()), true));
                }
                // load the deep copy current request
                setCurrentRequest(DeepCopy.copy(getCurrentRequest()));
            } catch (Exception e) {
                log.error("Unable to load the current environment", e);
            }
        }
        setChangeMade(false);
    }

    private TargetChangeRequest loadCodeDeployModel() throws CloneException {
        if (log.isDebugEnabled()) {
            log.debug("loadCodeDeployModel");
        }
        serverName = getSelectedNode().getParent().getParent().getSelectableNodeName();
        environmentName = getSelectedNode().getParent().getSelectableNodeName();
        applicationName = getSelectedNode().getSelectableNodeName();
        projectName = getSelectedProject().getName();

        if (log.isDebugEnabled()) {
            log.debug("Loading deployment component node: [" + serverName + "] : [" + environmentName + "] : ["
                    + applicationName + "] from project: " + projectName);
        }

        Environment env = getEnvironmentService().loadEnvironmentByDisplayNameAndServerName(environmentName,
                serverName, false);

        env.getServer().setEnvironmentProperties(null);
        env.getServer().setEnvironments(null);
        setEnvironment(env);

        boolean foundAppInDb = false;
        if (CollectionUtils.isNotEmpty(getEnvironment().getDeploymentComponents())) {
            for (DeploymentComponent thisDeploymentComponent : getEnvironment().getDeploymentComponents()) {
                log.debug("Loaded deployment component id: ["
                        + thisDeploymentComponent.getId()
                        + "], Value: [" + thisDeploymentComponent.toString() + "].");
                log.debug("Configuration name: ["
                        + applicationName
                        + "], Found deployable component name: ["
                        + thisDeploymentComponent.getDeployableComponent().getName()
                        + "]");
    
                if (applicationName.equals(thisDeploymentComponent.getDeployableComponent().getName())) {
                    setSelectedNode(thisDeploymentComponent);
                    getSelectedNode().setSelectableNodeName(applicationName);
                    ((DeploymentComponent)getSelectedNode()).setProject(getSelectedProject());
                    foundAppInDb = true;
                    break;
                }
            }
    
        }
        if (!foundAppInDb) {
            FacesUtils.addMessage(FacesMessage.SEVERITY_ERROR, "Error loading target", "The target: "
                    + serverName + "." + environmentName + "." + applicationName + " from project: " + projectName
                    + " have not yet been discovered.  Please do not edit this target until you run a project discover.");
            FacesUtils.saveFacesMessages();
        }

        TargetChangeRequest request = new TargetChangeRequest();
        request.setProject(getSelectedProject());
        request.setSelectableNode(getSelectedNode());
        request.setDataDictionaryProperties(getDataDictionary().getProperties(
                ProjectFilesHelper.constructTargetName(serverName, environmentName, applicationName)));
        setCurrentRequest(request);

        return getCurrentRequest();
    }

    /**
     * @return the selected property
     */
    public EnvironmentProperty getSelectedProperty() {
        return selectedProperty;
    }

    public EnvironmentProperty getOriginalProperty() {
        return originalProperty;
    }

    public void setOriginalProperty(EnvironmentProperty originalProperty) {
        this.originalProperty = new EnvironmentProperty(originalProperty.getKey(), originalProperty.getValue(),
                originalProperty.getValueFormat());
    }

    /**
     * @param selectedProperty
     *            the property to set
     */
    public void setSelectedProperty(EnvironmentProperty selectedProperty) {
        this.selectedProperty = selectedProperty;

        // intialise the form fields
        if (this.selectedProperty != null) {
            setSelectedPropKey(this.selectedProperty.getKey());
            setSelectedPropValue(this.selectedProperty.getValue());
            setSelectedEncrypted(this.selectedProperty.isEncryptedFormat());
            setSelectedPwdValue(this.selectedProperty.getMaskedValue());
            setSelectedConfValue(this.selectedProperty.getMaskedValue());
        } else {
            setSelectedPropKey("");
            setSelectedPropValue("");
            setSelectedEncrypted(false);
            setSelectedPwdValue("");
            setSelectedConfValue("");
        }

        setSelectedEscapeType("");
        setSaveAsPassword(false);
        setSaveAsProperty(false);
    }

    /**
     *
     * @param selectedProperty
     *            property to act on
     * @param mode
     *            page mode to apply
     */
    public void propertyAction(EnvironmentProperty selectedProperty, String mode) {
        this.setSelectedProperty(selectedProperty);
        if (mode != null) {
            this.setPageMode(Enum.valueOf(MODE.class, mode));
        }
        if (isEditMode()) {
            setOriginalProperty(selectedProperty);
        }
    }

    /**
     * @return the string build from the properties of this Form
     */
    @Override
    public String toString() {
        if (selectedProperty == null) {
            return "EnvironmentBean [selectedProperty=null, editMode=" + isEditMode() + "]";
        }
        return "EnvironmentBean [selectedProperty=" + selectedProperty.getKey() + ":"
                + (selectedProperty.isPasswordFormat() ? "********" : selectedProperty.getValue()) + ", editMode="
                + isEditMode() + "]";
    }

    /**
     * @return the selected key
     */
    public String getSelectedPropKey() {
        return selectedPropKey;
    }

    public void setSelectedPropKey(String selectedPropKey) {
        this.selectedPropKey = selectedPropKey;
    }

    public String getSelectedPropValue() {
        return selectedPropValue;
    }

    public void setSelectedPropValue(String propValue) {
        this.selectedPropValue = propValue;
    }

    public boolean isSelectedEncrypted() {
        return selectedEncrypted;
    }

    public void setSelectedEncrypted(boolean encrypted) {
        this.selectedEncrypted = encrypted;
    }

    public String getSelectedPwdValue() {
        return selectedPwdValue;
    }

    public void setSelectedPwdValue(String pwdValue) {
        this.selectedPwdValue = pwdValue;
    }

    public String getSelectedConfValue() {
        return selectedConfValue;
    }

    public void setSelectedConfValue(String confValue) {
        this.selectedConfValue = confValue;
    }

    public boolean isChangeMade() {
        return changeMade;
    }

    private void setChangeMade(boolean changeMade) {
        this.changeMade = changeMade;
    }

    public boolean isSaveAsPassword() {
        return saveAsPassword;
    }

    public void setSaveAsPassword(boolean saveAsPassword) {
        this.saveAsPassword = saveAsPassword;
    }

    public boolean isSaveAsProperty() {
        return saveAsProperty;
    }

    public void setSaveAsProperty(boolean saveAsProperty) {
        this.saveAsProperty = saveAsProperty;
    }

    private StringBuffer getUrlParams(MODE mode) {
        if (mode == null) {
            mode = MODE.VIEW;
        }
        StringBuffer url = new StringBuffer();
        url.append("?faces-redirect=true");
        url.append("&pageMode=").append(mode.toString());
        if (StringUtils.isNotBlank(projectName)) {
            url.append("&projectName=").append(URLEncoder.encodeQuietly(projectName));
        }
        if (StringUtils.isNotBlank(serverName)) {
            url.append("&serverName=").append(URLEncoder.encodeQuietly(serverName));
        }
        if (StringUtils.isNotBlank(environmentName)) {
            url.append("&environmentName=").append(URLEncoder.encodeQuietly(environmentName));
        }
        if (StringUtils.isNotBlank(applicationName)) {
            url.append("&applicationName=").append(URLEncoder.encodeQuietly(applicationName));
        }
        if (StringUtils.isNotBlank(sourceMode)) {
            url.append("&sourceMode=").append(sourceMode);
        }
        return url;
    }

    /**
     * Switch to environment read only view
     */
    public String viewButtonAction() {
        if (log.isDebugEnabled()) {
            log.debug("in viewButtonAction");
        }
        setEnvConfigPendingChange(null); // make sure this is null before switching to view mode
        setPageMode(MODE.VIEW);
        putOnSession(KEY_ENVIRONMENT_BEAN, this);
        return "/secured/environment/edit" + getUrlParams(MODE.VIEW);
    }

    private void updateDataDictionaryTableWithDataFromCurrentRequest() {
        if (getCurrentRequest() == null || getCurrentRequest().getDataDictionaryProperties() == null
                || getCurrentRequest().getDataDictionaryProperties().isEmpty()) {
            return;
        }
        
        String target = ProjectFilesHelper.constructTargetName(getCurrentRequest().getServerName(),
                getCurrentRequest().getEnvironmentName(), getCurrentRequest().getApplicationName());
        for (EnvironmentProperty ep : getCurrentRequest().getDataDictionaryProperties()) {
            boolean exist = overrideProjectScopeIfExist(ep, target);
            if (!exist && getDictionaryBean().getSelectedEntryList() != null) {
                getDictionaryBean().getSelectedEntryList().add(createNewEnvironmentEntry(ep, target));
            }
        }
    }

    private DictionaryEntry createNewEnvironmentEntry(EnvironmentProperty ep, String target) {
        boolean encrypted = false;
        EntryType entryType = EntryType.STRING;
        if (ep.isPasswordFormat()) {
            entryType = EntryType.PASSWORD;
        } else {
            encrypted = ep.isEncryptedFormat();
        }
        DictionaryEntry entry = new DictionaryEntry(ep.getKey(), ep.getValue(), entryType, encrypted, null);
        entry.setValue(ep.getValue(), target);
        return entry;
    }

    private boolean overrideProjectScopeIfExist(EnvironmentProperty ep, String target) {
        if (CollectionUtils.isNotEmpty(getDictionaryBean().getSelectedEntryList())) {
            for (DictionaryEntry de : getDictionaryBean().getSelectedEntryList()) {
                if (ep.getKey().equals(de.getKey())) {
                    if (!ep.getValue().equals(de.getValue())) {
                        de.setValue(ep.getValue(), target);
                    }
                    return true;
                }
            }
        }
        return false;
    }

    private void setupComponentsWithExistingData() {
        if (getSelectedProject() != null && StringUtils.isNotBlank(getSelectedProject().getName())) {
            Collection<DictionaryEntry> entries = getDataDictionary().getEntries();
            getDataDictionaryService().discoverResourceEntries(getSelectedProject(), entries);
            getDictionaryBean().setSelectedEntryList(entries);
            updateDataDictionaryTableWithDataFromCurrentRequest();
        }
    }

    /**
     * Switch to environment edition
     */
    public String editButtonAction() {
        if (log.isDebugEnabled()) {
            log.debug("in editButtonAction");
        }
        setEnvConfigPendingChange(null); // make sure this is null before switching to edit mode
        setPageMode(MODE.EDIT);
        putOnSession(KEY_ENVIRONMENT_BEAN, this);
        return "/secured/environment/edit" + getUrlParams(MODE.EDIT);
    }

    /**
     * Switch to environment approve edit/promotion
     */
    public String approveButtonAction() {
        if (log.isDebugEnabled()) {
            log.debug("in approveButtonAction");
        }
        if (getEnvConfigPendingChange() != null) {
            putOnSession(KEY_ENVIRONMENT_BEAN, this);
            if (getEnvConfigPendingChange().getEnvConfigPendingChangeType().equals(EnvConfigPendingChangeType.PROMOTE)) {
                return "/secured/environment/authorisePromotion?faces-redirect=true";
            } else {
                return "/secured/environment/authoriseEdit?faces-redirect=true";
            }
        }
        return null;
    }

    /**
     * Switch to environment promotion
     */
    public String promoteButtonAction() {
        if (log.isDebugEnabled()) {
            log.debug("in promoteButtonAction");
        }
        setPageMode(MODE.PROMOTE);
        putOnSession(KEY_ENVIRONMENT_BEAN, this);
        return "/secured/environment/promote" + getUrlParams(MODE.PROMOTE);
    }

    /**
     * Switch to environment cloning
     */
    public String cloneButtonAction() {
        if (log.isDebugEnabled()) {
            log.debug("in cloneButtonAction");
        }
        setPageMode(MODE.CREATE);
        putOnSession(KEY_ENVIRONMENT_BEAN, this);
        return "/resources/app/environmentManagement/environmentCloneWizardPanel" + getUrlParams(MODE.CREATE);
    }

    /**
     * Switch to create new environment
     */
    public String newEnvButtonAction() {
        if (log.isDebugEnabled()) {
            log.debug("in newEnvButtonAction");
        }
        setPageMode(MODE.CREATE);
        putOnSession(KEY_ENVIRONMENT_BEAN, this);
        StringBuffer url = new StringBuffer();
        url.append("?faces-redirect=true");
        url.append("&pageMode=").append(MODE.CREATE.toString());
        url.append("&projectName=").append(getSelectedProject().getName());
        return "/resources/app/environmentManagement/newProjectEnvironment" + url.toString();
    }

    public void deletePropertyActionListener(ActionEvent event) {
        if (log.isDebugEnabled()) {
            log.debug("in deletePropertyActionListener");
        }
        EnvironmentProperty deletedProperty = getSelectedProperty();
        selectedList.remove(deletedProperty);
        setSelectedProperty(null);
        updateChangeLog(ChangeType.DELETE, null, deletedProperty);
    }

    /**
     * Delete the project environment
     */
    public void deleteEnvironmentActionListener(ActionEvent event) {
        if (log.isDebugEnabled()) {
            log.debug("in deleteEnvironmentActionListener");
        }
        try {
            clearComparison(event);
            String serverName = getSelectedNode().getParent().getParent().getSelectableNodeName();
            String environmentName = getSelectedNode().getParent().getSelectableNodeName();
            String applicationName = getSelectedNode().getSelectableNodeName();
            String projectName = getSelectedProject().getName();
            List<Message> msgs = getProjectService().deleteProjectEnvironment(projectName, serverName, environmentName,
                    applicationName);
            if (convertMessagesAndReturn(msgs)) {
                if (getSelectedProject().getDataDictionary() != null) {
                    getSelectedProject().setDataDictionary(null);
                }
                reloadLazyNodeModel(getSelectedProject());
            }
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            addErrorMessage("Delete error", e.getMessage());
        }
    }

    /**
     * Delete the selected project environments
     */
    public void deleteEnvironmentsActionListener(ActionEvent event) {
        if (log.isDebugEnabled()) {
            log.debug("in deleteEnvironmentsActionListener");
        }
        if (!ArrayUtils.isEmpty(getSelectedNodes())) {
            for (SelectableNode selectedNode : getSelectedNodes()) {
                if (BooleanUtils.isTrue(selectedNode.getLocked())) {
                    addErrorMessage("Delete Target", "ERROR: Target [" + getNodeName(selectedNode) + "] is locked!");
                } else if (!getSecurityService().isCurrentUserAuthorized(getSelectedProject(),
                        (Environment) selectedNode.getParent(), Permissions.PROJECT_ENV_DELETE)) {
                    addErrorMessage("Delete Target",
                            "ERROR: Action on Target [" + getNodeName(selectedNode) + "] is not allowed.");
                } else {
                    setSelectedNode(selectedNode);
                    deleteEnvironmentActionListener(event);
                }
            }
        }
    }

    public void deleteEnvironmentChangeActionListener(ActionEvent event) {
        if (log.isDebugEnabled()) {
            log.debug("in deleteEnvironmentChangeActionListener");
        }
        try {
            List<Message> msgs = new ArrayList<Message>();
            String nodeName = getNodeName(getSelectedNode());
            for (EnvConfigPendingChange change : getProjectEnvironmentChanges()) {
                boolean found = false;
                if (change.getEnvConfigPendingChangeType().equals(EnvConfigPendingChangeType.EDIT)) {
                    StringBuffer buffer = new StringBuffer();
                    buffer.append(change.getEnvironment().getParent().getSelectableNodeName()).append(".");
                    buffer.append(change.getEnvironment().getSelectableNodeName()).append(".");
                    buffer.append(change.getDeploymentComponent().getSelectableNodeName());
                    found = buffer.toString().equals(nodeName);
                }
                if (change.getEnvConfigPendingChangeType().equals(EnvConfigPendingChangeType.PROMOTE)
                        && getCurrentUsername().equals(change.getRequester().getUsername())) {
                    try {
                        PromoteEnvironmentConfig peConfig = (PromoteEnvironmentConfig) XMLFileToObjectReader
                                .xmlToObject(Class.forName(change.getEnvironmentClass()),
                                        change.getEnvironmentConfiguration());
                        for (String envName : peConfig.getSelectedEnvList()) {
                            if (envName.equals(nodeName)) {
                                found = true;
                                break;
                            }
                        }
                    } catch (ClassNotFoundException e) {
                        log.error(e.getMessage(), e);
                    }
                }
                if (found) {
                    try {
                        getApprovalService().deleteApprovalRequest(change);
                    } catch (ApprovalException e) {
                        log.warn(e.getMessage(), e);
                        msgs.add(new Message(Severity.WARNING, "Delete Approval request", e.getMessage()));
                    }
                    setEnvConfigPendingChange(null);
                    msgs.add(new Message(Severity.INFO, "Deleted the configuration change for target: " + nodeName));
                    break;
                }
            }
            if (convertMessagesAndReturn(msgs)) {
                if (getSelectedProject().getDataDictionary() != null) {
                    getSelectedProject().setDataDictionary(null);
                }
                reloadLazyNodeModel(getSelectedProject());
            }
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            addErrorMessage("Delete error", e.getMessage());
        }
    }

    public void editPropertyActionListener(ActionEvent event) {
        if (log.isDebugEnabled()) {
            log.debug("in editPropertyActionListener");
        }
        EnvironmentProperty existingProperty = getSelectedProperty();

        int index = selectedList.indexOf(existingProperty);

        selectedList.remove(index);

        ValueFormat valueFormat = isSaveAsPassword() ? ValueFormat.PASSWORD : isSelectedEncrypted() ? ValueFormat.ENCRYPTED
                : ValueFormat.PLAIN_TEXT;

        EnvironmentProperty editProp = new EnvironmentProperty(existingProperty.getKey(), getSelectedPropValue(),
                valueFormat);

        selectedList.add(index, editProp);

        // record the edit in the change log
        updateChangeLog(ChangeType.EDIT, editProp, originalProperty);
    }

    public void editPasswordActionListener(ActionEvent event) {
        if (log.isDebugEnabled()) {
            log.debug("in editPasswordActionListener");
        }

        if (getSelectedPwdValue() != null && getSelectedPwdValue().equals(getSelectedConfValue())) {
            EnvironmentProperty existingProperty = getSelectedProperty();
            existingProperty.setMaskedValue(getSelectedPwdValue());
            int index = selectedList.indexOf(existingProperty);

            selectedList.remove(index);

            ValueFormat valueFormat = isSaveAsProperty() ? ValueFormat.ENCRYPTED : ValueFormat.PASSWORD;

            EnvironmentProperty editProp = new EnvironmentProperty(existingProperty.getKey(),
                    existingProperty.getValue(), valueFormat);

            selectedList.add(index, editProp);

            // record the edit in the change log
            updateChangeLog(ChangeType.EDIT, editProp, originalProperty);
        } else {
            addErrorMessage("Password validation failed. Confirmation password does not match!", "");
            FacesContext.getCurrentInstance().validationFailed();
        }
    }

    public void saveTextActionListener(ActionEvent event) {
        String[] myStringData = selectedListAsText.split(SPLIT_STRING);
        int lineno = 0;
        selectedList = new ArrayList<EnvironmentProperty>();
        for (String dataLine : myStringData) {
            selectedList.add(new EnvironmentProperty(String.valueOf(lineno), dataLine));
            lineno++;
        }
        // record the change in the change log
        updateChangeLog(ChangeType.EDIT_TEXT, null, null);
    }

    /**
     * Adds a new property from the values entered by the user.
     */
    public void addPropertyActionListener(ActionEvent event) {
        if (log.isDebugEnabled()) {
            log.debug("in addPropertyActionListener");
        }
        // get the newProperty parameters to the bean
        FacesContext context = FacesContext.getCurrentInstance();
        Flash flash = context.getExternalContext().getFlash();
        Boolean encrypted = Boolean.parseBoolean(String.valueOf(flash.get("newEncrypted")));
        EnvironmentProperty newProp = new EnvironmentProperty((String) flash.get("newKey"), escapeString(
                (String) flash.get("newEscapeType"), (String) flash.get("newValue")),
                encrypted != null && encrypted ? ValueFormat.ENCRYPTED : ValueFormat.PLAIN_TEXT);

        // clear the new property
        flash.put("newKey", "");
        flash.put("newValue", "");
        flash.put("newEscapeType", "");
        flash.put("newEncrypted", Boolean.FALSE);
        // add the new property to the list
        selectedList.add(newProp);

        // record the change in the change log
        updateChangeLog(ChangeType.ADD, newProp, null);
    }

    /**
     * Resets the new property values held in the flash scope.
     */
    public void onAddPropertyActionListener(ActionEvent event) {
        if (log.isDebugEnabled()) {
            log.debug("in addNewPropertyActionListener");
        }
        FacesContext context = FacesContext.getCurrentInstance();
        Flash flash = context.getExternalContext().getFlash();
        flash.clear();
        flash.put("newKey", "");
        flash.put("newValue", "");
        flash.put("newEscapeType", "");
        flash.put("newEncrypted", Boolean.FALSE);
    }

    /**
     * Adds a new password property from the values entered by the user.
     */
    public void addPasswordActionListener(ActionEvent event) {
        if (log.isDebugEnabled()) {
            log.debug("in addPropertyActionListener");
        }
        // get the newProperty parameters to the bean
        FacesContext context = FacesContext.getCurrentInstance();
        Flash flash = context.getExternalContext().getFlash();
        String newPwd = (String)flash.get("newPwd");
        String confPwd = (String)flash.get("confPwd");
        
        if (newPwd != null && newPwd.equals(confPwd)) {
            EnvironmentProperty newProp = new EnvironmentProperty((String) flash.get("newKey"), newPwd,
                    ValueFormat.PASSWORD);
            
            // clear the new property
            flash.put("newKey", "");
            flash.put("newPwd", "");
            flash.put("confPwd", "");
            // add the new property to the list
            selectedList.add(newProp);

            // record the change in the change log
            updateChangeLog(ChangeType.ADD, newProp, null);
        } else {
            addErrorMessage("Password validation failed. Confirmation password does not match!", "");
            FacesContext.getCurrentInstance().validationFailed();
        }
    }

    /**
     * Resets the new password values held in the flash scope.
     */
    public void onAddPasswordActionListener(ActionEvent event) {
        if (log.isDebugEnabled()) {
            log.debug("in addNewPasswordActionListener");
        }
        FacesContext context = FacesContext.getCurrentInstance();
        Flash flash = context.getExternalContext().getFlash();
        flash.clear();
        flash.put("newKey", "");
        flash.put("newPwd", "");
        flash.put("confPwd", "");
    }

    public void validateKey(FacesContext context, UIComponent component, Object value) throws ValidatorException {
        if (log.isDebugEnabled()) {
            log.debug("validateKey");
        }
        // Cast the value object to a string as we know it will be
        String key = (String) value;
        // validate the key is unique - no other property with same key
        for (EnvironmentProperty prop : selectedList) {
            if (prop.getKey().equals(key)) {
                FacesContext.getCurrentInstance().getExternalContext().getFlash().put("newKey", "");
                throw new ValidatorException(new FacesMessage(FacesMessage.SEVERITY_ERROR,
                        "Invalid property key. Invalid property key. This key already exists, please delete the exising property or rename this key.",
                        ""));
            }
        }
    }

    public String changeLogMenuAction() {
        if (log.isDebugEnabled()) {
            log.debug("changeLogMenuAction");
        }
        putOnSession(KEY_ENVIRONMENT_BEAN, this);
        putOnSession(SOURCE_MODE, sourceMode);
        return "/secured/environment/edit/changeLog" + getUrlParams(getPageMode());
    }

    public String dictionaryMenuAction() {
        if (log.isDebugEnabled()) {
            log.debug("dictionaryMenuAction");
        }
        getDictionaryBean().setSelectedEntryList(getDataDictionaryService().retrieveAllEntries(projectName));
        putOnSession(KEY_ENVIRONMENT_BEAN, this);
        putOnSession(SOURCE_MODE, sourceMode);
        return "/secured/environment/edit/dictionary" + getUrlParams(getPageMode());
    }

    /**
     * Submit the environment for approval using the approval process.
     */
    public String startWorkFlow() {
        if (log.isDebugEnabled()) {
            log.debug("startWorkFlow");
        }
        loadPropertiesOntoCurrentRequest(true);
        if (!getCurrentRequest().getChangeLog().isEmpty()) {
            EnvConfigPendingChange change = new EnvConfigPendingChange();
            change.setRequester(getCurrentUser());
            change.setRequestDate(Calendar.getInstance().getTime());
            change.setProject(getSelectedProject());
            if (getSelectedNode() instanceof DeploymentComponent) {
                change.setDeploymentComponent((DeploymentComponent) getSelectedNode());
                change.setEnvironment(getEnvironment());
            }
            Flash flash = getFlash();
            String note = (String) flash.get("approvalNote");
            change.setNote(note);
            try {
                PrimeFaces.current().resetInputs(
                        new String[] { "confirmEnvironmentWorkFlowForm:approvalNote" });
            } catch (Exception e) {
                log.error(e.getMessage());
            }
            getCurrentRequest().getProject().setOwner(null);
            nullServerObjs(getCurrentRequest().getEnvironment().getServer());
            nullServerObjs(getCurrentRequest().getApplication().getEnvironment().getServer());
            nullEnvironmentObjs(getCurrentRequest().getEnvironment());
            nullEnvironmentObjs(getCurrentRequest().getApplication().getEnvironment());
            change.setEnvironmentConfiguration(ObjectToXMLFileWriter.objectToXml(getCurrentRequest()));
            change.setEnvironmentClass(getCurrentRequest().getClass().getName());
            change.setEnvConfigPendingChangeType(EnvConfigPendingChangeType.EDIT);
            List<Approval> approvals = new ArrayList<Approval>();
            // Request the approval
            ApprovalService approvalService = getApprovalService();
            try {
                approvals.addAll(approvalService.requestApproval(change, getCurrentUsername()));
                loadPendingProjectChanges(null); // reset so the table updated to include the change indicator.
                flash.clear();
            } catch (ApprovalException e) {
                log.error(e.getMessage(), e);
                addErrorMessage("Request Target Changes", e.getMessage());
                for (Approval approval : approvals) {
                    approvalService.deleteApprovalRequest(approval);
                }
            }
        }
        FacesUtils.saveFacesMessages();
        return getBackUrl();
    }

    private void nullServerObjs(Server server) {
        if (server != null) {
            server.setEnvironmentProperties(null);
            server.setEnvironments(null);
        }
    }

    private void nullEnvironmentObjs(Environment environment) {
        if (environment != null) {
            environment.setServer(null);
            environment.setParent(null);
            environment.setDeploymentComponents(null);
        }
    }

    public void handleEnvironmentConfigNodeChange(SelectableNode node) {
        if (node == null) {
            return;
        }
        String nodeName = getNodeName(node);
        for (EnvConfigPendingChange change : getProjectEnvironmentChanges()) {
            StringBuffer buffer = new StringBuffer();
            boolean promote = change.getEnvConfigPendingChangeType().equals(EnvConfigPendingChangeType.PROMOTE);
            if (promote) {
                PromoteEnvironmentConfig peConfig = XMLFileToObjectReader.xmlToObject(
                        PromoteEnvironmentConfig.class, change.getEnvironmentConfiguration());
                if (peConfig != null) {
                    for (int i = 0; i < peConfig.getSelectedEnvList().length; i++) {
                        if (nodeName.equals(peConfig.getSelectedEnvList()[i])) {
                            buffer.append(peConfig.getSelectedEnvList()[i]);
                            break;
                        }
                    }
                }
            } else {
                buffer.append(change.getEnvironment().getParent().getSelectableNodeName()).append(".");
                buffer.append(change.getEnvironment().getSelectableNodeName()).append(".");
                buffer.append(change.getDeploymentComponent().getSelectableNodeName());
            }
            try {
                if (buffer.toString().equals(nodeName)) {
                    setEnvConfigPendingChange(change);
                    if (log.isDebugEnabled()) {
                        log.debug("------------------Retrieving target configuration------------------");
                        log.debug(change.getEnvironmentConfiguration());
                        log.debug("--------------------------------------------------------------------");
                    }
                    if (promote) { // We need to copy the current request for comparison
                        TargetChangeRequest request = new TargetChangeRequest();
                        request.setProject(getSelectedProject());
                        request.setSelectableNode(getSelectedNode());
                        request.setDataDictionaryProperties(getDataDictionary().getProperties(
                                ProjectFilesHelper.constructTargetName(serverName, environmentName, applicationName)));
                        setCurrentRequest(DeepCopy.copy(request));
                        // Setup the application
                        setSelectedNode(getEnvConfigPendingChange().getDeploymentComponent());
                        setPromoteEnvironmentConfig((PromoteEnvironmentConfig) XMLFileToObjectReader.xmlToObject(
                                Class.forName(getEnvConfigPendingChange().getEnvironmentClass()),
                                getEnvConfigPendingChange().getEnvironmentConfiguration()));
                    } else {
                        TargetChangeRequest editEnvironment = (TargetChangeRequest) XMLFileToObjectReader.xmlToObject(
                                Class.forName(change.getEnvironmentClass()), change.getEnvironmentConfiguration());
                        change.getDeploymentComponent().setParent(change.getEnvironment());
                        change.getDeploymentComponent().getParent().setParent(change.getEnvironment().getServer());
                        editEnvironment.setApplication(change.getDeploymentComponent());
                        editEnvironment.setProject(getProject());
                        setCurrentRequest(editEnvironment);
                        setSelectedNode(change.getDeploymentComponent());
                        setEnvironment(change.getEnvironment());
                    }
                }
            } catch (Exception e) {
                log.error(ExceptionUtils.getRootCauseMessage(e), e);
                addErrorMessage("View Target Change Request", e);
                setEnvConfigPendingChange(null);
            }
        }
    }

    public void rejectWorkFlowActionListener(ActionEvent event) {
        String note = (String) getFlash().get("approvalNote");
        authoriseEnvironmentEdit(false, note != null ? note : "");
    }

    public void approveWorkFlowActionListener(ActionEvent event) {
        String note = (String) getFlash().get("approvalNote");
        authoriseEnvironmentEdit(true, note != null ? note : "");
    }

    public void saveEnvironment() {
        try {
            // update the currentModel with all of the model variables which are being changed in the page
            loadPropertiesOntoCurrentRequest(true);
            if (getEnvironment() == null) {
                setEnvironment(getCurrentRequest().getApplication().getParent());
            }
            getProjectService().updateResourceFile(getCurrentRequest().getProject());
            getTargetService().saveTargetDataDictionary(
                    ProjectFilesHelper.constructTargetName(getCurrentRequest().getServerName(),
                            getCurrentRequest().getEnvironmentName(), getCurrentRequest().getApplicationName()),
                    getCurrentRequest().getProject(), getCurrentRequest().getDataDictionaryProperties());
            // reset the selected node object.
            setSelectedNode(null);
            if (getSelectedProject() != null && getSelectedProject().getName() != null) {
                forward("saveEnvironment", getBackUrl(), false);
            }
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            addErrorMessage("Error on saving.", e);
            FacesContext.getCurrentInstance().validationFailed();
        }
    }

    /**
     * Records the given change in the change log of the current request.
     *
     * @param type
     *            the kind of change
     */
    public void updateChangeLog(ChangeType type, Object newObj, Object oldObj) {
        String page = "Target Edition";
        switch (type) {
            case ADD:
                if (newObj instanceof EnvironmentProperty) {
                    EnvironmentProperty newProp = (EnvironmentProperty) newObj;
                    getCurrentRequest().appendToChangeLog(page + " - Added new property.");
                    getCurrentRequest().appendToChangeLog("Key = " + newProp.getKey() + ", Value = "
                            + (newProp.isPasswordFormat() ? "********" : newProp.getValue()));
                } else if (newObj instanceof DictionaryEntry) {
                    DictionaryEntry newEntry = (DictionaryEntry) newObj;
                    String target = ProjectFilesHelper.constructTargetName(getCurrentRequest().getServerName(),
                            getCurrentRequest().getEnvironmentName(), getCurrentRequest().getApplicationName());
                    getCurrentRequest().appendToChangeLog(page + " - Added new dictionary entry.");
                    getCurrentRequest().appendToChangeLog(
                            "Key = " + newEntry.getKey() + ", Value = "
                                    + (newEntry.isPassword() ? "********" : newEntry.getValue(target)));
                } else if (newObj instanceof Resource) {
                    logChangeForResource(page, "Added association", (Resource) newObj, null);
                }
                break;
            case EDIT:
                if (newObj instanceof EnvironmentProperty && oldObj instanceof EnvironmentProperty) {
                    EnvironmentProperty newProp = (EnvironmentProperty) newObj;
                    EnvironmentProperty oldProp = (EnvironmentProperty) oldObj;
                    getCurrentRequest().appendToChangeLog(page + " - Edited existing property.");
                    getCurrentRequest().appendToChangeLog(
                            "Key = " + newProp.getKey() + ", Value = New ["
                                    + (newProp.isPasswordFormat() ? "********" : newProp.getValue()) + "] Old["
                                    + (oldProp.isPasswordFormat() ? "********" : oldProp.getValue()) + "]");
                } else if (newObj instanceof DictionaryEntry && oldObj instanceof DictionaryEntry) {
                    DictionaryEntry newEntry = (DictionaryEntry) newObj;
                    DictionaryEntry oldEntry = (DictionaryEntry) oldObj;
                    String target = ProjectFilesHelper.constructTargetName(getCurrentRequest().getServerName(),
                            getCurrentRequest().getEnvironmentName(), getCurrentRequest().getApplicationName());
                    getCurrentRequest().appendToChangeLog(page + " - Edited existing dictionary entry.");
                    getCurrentRequest().appendToChangeLog(
                            "Key = " + newEntry.getKey() + ", Value = New ["
                                    + (newEntry.isPassword() ? "********" : newEntry.getValue(target)) + "] Old["
                                    + (oldEntry.isPassword() ? "********" : oldEntry.getValue(target)) + "]");
                } else if (newObj instanceof Resource && oldObj instanceof Resource) {
                    logChangeForResource(page, "Edited", (Resource) newObj, (Resource) oldObj);
                }
                break;
            case DELETE:
                if (oldObj instanceof EnvironmentProperty) {
                    EnvironmentProperty oldProp = (EnvironmentProperty) oldObj;
                    getCurrentRequest().appendToChangeLog(page + " - Deleted property.");
                    getCurrentRequest().appendToChangeLog(
                            "Key = " + oldProp.getKey() + ", Value = "
                                    + (oldProp.isPasswordFormat() ? "********" : oldProp.getValue()));
                } else if (oldObj instanceof DictionaryEntry) {
                    DictionaryEntry oldEntry = (DictionaryEntry) oldObj;
                    String target = ProjectFilesHelper.constructTargetName(getCurrentRequest().getServerName(),
                            getCurrentRequest().getEnvironmentName(), getCurrentRequest().getApplicationName());
                    getCurrentRequest().appendToChangeLog(page + " - Deleted dictionary entry.");
                    getCurrentRequest().appendToChangeLog(
                            "Key = " + oldEntry.getKey() + ", Value = "
                                    + (oldEntry.isPassword() ? "********" : oldEntry.getValue(target)));
                } else if (oldObj instanceof Resource) {
                    logChangeForResource(page, "Removed association", (Resource) oldObj, null);
                }
                break;
            case EDIT_TEXT:
                getCurrentRequest().appendToChangeLog(page + " - Updated file.");
                break;
        }
        // set flag indicated a change has occurred
        setChangeMade(true);
    }

    private void logChangeForResource(String page, String title, Resource resource, Resource oldResource) {
        if (resource != null) {
            getCurrentRequest().appendToChangeLog(
                    page + " - " + title + "  Resource [" + resource.getResourceType() + "], named ["
                            + resource.getName() + "] , file path [" + resource.getPath() + "].");
            if (oldResource != null) {
                getCurrentRequest().appendToChangeLog(
                        page + " - Original Resource [" + oldResource.getResourceType() + "], named ["
                                + oldResource.getName() + "] , file path [" + oldResource.getPath() + "].");
            }
            IPluginResource resourcePlugin = ResourceHandlerFactory.getResourcePluginImpl(resource);
            IPluginResource oldResourcePlugin = ResourceHandlerFactory.getResourcePluginImpl(oldResource);
            if (resourcePlugin != null && oldResourcePlugin != null) {
                Object obj = resourcePlugin.convertPluginDataToObject();
                if (obj != null) {
                    if (obj instanceof ResourceLibrary) {
                        for (Object res : ((ResourceLibrary) obj).getResources()) {
                            if (res instanceof URLEndpoint) {
                                getCurrentRequest().appendToChangeLog(
                                        title + " URLEndpoint named [" + ((URLEndpoint) res).getName() + "], jndi ["
                                                + ((URLEndpoint) res).getJndiName() + "], url ["
                                                + ((URLEndpoint) res).getUrl() + "].");
                                if (oldResource != null) {
                                    Object origObj = oldResourcePlugin.convertPluginDataToObject();
                                    if (origObj != null) {
                                        for (Object origRes : ((ResourceLibrary) origObj).getResources()) {
                                            if ((origRes instanceof URLEndpoint)
                                                    && ((URLEndpoint) origRes).getJndiName().equals(
                                                            ((URLEndpoint) res).getJndiName())) {
                                                getCurrentRequest().appendToChangeLog(
                                                        "Original URLEndpoint named ["
                                                                + ((URLEndpoint) origRes).getName() + "], jndi ["
                                                                + ((URLEndpoint) origRes).getJndiName() + "], url ["
                                                                + ((URLEndpoint) origRes).getUrl() + "].");
                                                break;
                                            }
                                        }
                                    }
                                }
                            } else if (res instanceof DataSource) {
                                getCurrentRequest().appendToChangeLog(
                                        title + " DataSource named [" + ((DataSource) res).getDsname() + "], jndi ["
                                                + ((DataSource) res).getJndiName() + "], url ["
                                                + ((DataSource) res).getDbUrl() + "].");
                                if (oldResource != null) {
                                    Object origObj = oldResourcePlugin.convertPluginDataToObject();
                                    if (origObj != null) {
                                        for (Object origRes : ((ResourceLibrary) origObj).getResources()) {
                                            if ((origRes instanceof DataSource)
                                                    && ((DataSource) origRes).getJndiName().equals(
                                                            ((DataSource) res).getJndiName())) {
                                                getCurrentRequest().appendToChangeLog(
                                                        "Original DataSource named ["
                                                                + ((DataSource) origRes).getDsname() + "], jndi ["
                                                                + ((DataSource) origRes).getJndiName() + "], url ["
                                                                + ((DataSource) origRes).getDbUrl() + "].");
                                                break;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    } else {
                        getCurrentRequest().appendToChangeLog(ObjectToXMLFileWriter.objectToXml(obj, true));
                    }
                }
            }
        }
    }

    public void forwardToEnvironment(ActionEvent event) {
        SelectableNode node = (SelectableNode) event.getComponent().getAttributes().get("node");
        if (node == null) {
            node = getSelectedNode();
        }
        Environment env = getEnvironmentService().loadEnvironmentByDisplayNameAndServerName(
                node.getParent().getSelectableNodeName(), node.getParent().getParent().getSelectableNodeName(), false);
        if (env != null) {
            forward(null, "/secured/administration/environment/environmentDetail", true,
                    "id=" + String.valueOf(env.getId()));
        } else {
            addWarningMessage("Navigate to Target Error", "Installation ["
                    + node.getParent().getSelectableNodeName() + "."
                    + node.getParent().getParent().getSelectableNodeName() + "] does not exist.");
        }
    }

    public void setSelectedEscapeType(String selectedEscapeType) {
        this.selectedEscapeType = selectedEscapeType;
    }

    public String getSelectedEscapeType() {
        return selectedEscapeType;
    }

    public String escapeString(String escapeType, String value) {
        if (StringUtils.isNotEmpty(escapeType)) {
            if (escapeType.equalsIgnoreCase("csv")) {
                return StringEscapeUtils.escapeCsv(value);
            } else if (escapeType.equalsIgnoreCase("html")) {
                return StringEscapeUtils.escapeHtml4(value);
            } else if (escapeType.equalsIgnoreCase("java")) {
                return StringEscapeUtils.escapeJava(value);
            } else if (escapeType.equalsIgnoreCase("js")) {
                return StringEscapeUtils.escapeEcmaScript(value);
            } else if (escapeType.equalsIgnoreCase("xml")) {
                return StringEscapeUtils.escapeXml11(value);
            }
        }
        return value;
    }
    
    public String unescapeString(String escapeType, String value) {
        if (StringUtils.isNotEmpty(escapeType)) {
            if (escapeType.equalsIgnoreCase("csv")) {
                return StringEscapeUtils.unescapeCsv(value);
            } else if (escapeType.equalsIgnoreCase("html")) {
                return StringEscapeUtils.unescapeHtml4(value);
            } else if (escapeType.equalsIgnoreCase("java")) {
                return StringEscapeUtils.unescapeJava(value);
            } else if (escapeType.equalsIgnoreCase("js")) {
                return StringEscapeUtils.unescapeEcmaScript(value);
            } else if (escapeType.equalsIgnoreCase("xml")) {
                return StringEscapeUtils.unescapeXml(value);
            }
        }
        return value;
    }
    
    public String getBackUrl() {
        if (isBackToWelcome()) {
            return "/public/welcome?faces-redirect=true";
        } else if (getProject() == null || StringUtils.isBlank(getProject().getName())) {
            return "/secured/administration/project/projectList?faces-redirect=true";
        } else {
            String projectName = URLEncoder.encodeQuietly(getSelectedProject().getName());
            getSessionMap().put("currentRequest", getSelectedProject());
            String sessionSourceMode = (String) getSessionMap().remove(SOURCE_MODE);
            if (sessionSourceMode != null) {
                sourceMode = sessionSourceMode;
            }
            String pageMode = MODE.EDIT.toString();
            return "/secured/administration/project/projectDetail?faces-redirect=true&id=" + projectName
                    + "&pageMode=" + pageMode + "&tabIndex=4";
        }
    }
    
    @Override
    public void setPageMode(MODE mode) {
        if (FacesUtils.getRequestPathInfo().startsWith("/secured/administration/project/projectDetail") 
                && getSessionMap().get(SOURCE_MODE) == null
                && getPageMode() != null) {
            getSessionMap().put(SOURCE_MODE, getPageMode().toString());
        }
        super.setPageMode(mode);
    }

    @Override
    public void setSelectedNode(SelectableNode selectedNode) {
        super.setSelectedNode(selectedNode);
        isEditable(selectedNode);
    }

    public void runJobActionListener(ActionEvent event) {
        try {
            List<Message> msgs = new ArrayList<Message>();
            String version = prepareTargetVersion(msgs);
            if (convertMessagesAndReturn(msgs)) {
                if (convertMessagesAndReturn(getJobService().requestDeployment(getSelectedProject().getName(),
                        getSelectedNode().getParent().getParent().getSelectableNodeName(),
                        getSelectedNode().getParent().getSelectableNodeName(),
                        getSelectedNode().getSelectableNodeName(), version, isLatestConfig()))) {
                    if (getEnvironment().getEnvType().isRequiresDeploymentApproval()) {
                        forward(null, "/secured/job/view-future-jobs.xhtml", true);
                    } else {
                        forward(null, "/secured/job/view-running-jobs", true);
                    }
                }
            }
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            addErrorMessage("Deployment Job Request", "ERROR: " + e.getMessage());
        }
    }

    private String prepareTargetVersion(List<Message> msgs) throws Exception {
        String version = getVersion();
        if (StringUtils.isNotBlank(version)) {
            if (version.equals("NEW VERSION")) {
                DeploymentPackage jobPackage = getDeploymentPackageService().createNewDeploymentPackage(
                        getProject().getName(), getCurrentUser(),
                        new MessageListLog("New Package Creation", msgs), true);
                version = jobPackage.getPackagename();
            } else if (version.equals("LATEST VERSION")) {
                version = null;
            }
        }
        return version;
    }

    public DictionaryBean getDictionaryBean() {
        if (dictionaryBean == null) {
            dictionaryBean = new EnvironmentDictionaryBean();
        }

        return dictionaryBean;
    }

    public final class EnvironmentDictionaryBean extends DictionaryBean {
        private static final long serialVersionUID = 6208818144336632067L;

        @Override
        public String getEntryValue(DictionaryEntry entry) {
            if (entry != null) {
                if (EnvironmentBean.this.getCurrentRequest() != null
                        && StringUtils.isNotBlank(EnvironmentBean.this.getCurrentRequest().getServerName())
                        && StringUtils.isNotBlank(EnvironmentBean.this.getCurrentRequest().getEnvironmentName())
                        && StringUtils.isNotBlank(EnvironmentBean.this.getCurrentRequest().getApplicationName())) {
                    return entry.getValue(ProjectFilesHelper.constructTargetName(EnvironmentBean.this.getCurrentRequest()
                            .getServerName(), EnvironmentBean.this.getCurrentRequest().getEnvironmentName(),
                            EnvironmentBean.this.getCurrentRequest().getApplicationName()));
                } else {
                    return entry.getValue();
                }
            }
            return null;
        }

        @Override
        public String getMaskedValue(DictionaryEntry entry) {
            if (entry != null) {
                if (EnvironmentBean.this.getCurrentRequest() != null
                        && StringUtils.isNotBlank(EnvironmentBean.this.getCurrentRequest().getServerName())
                        && StringUtils.isNotBlank(EnvironmentBean.this.getCurrentRequest().getEnvironmentName())
                        && StringUtils.isNotBlank(EnvironmentBean.this.getCurrentRequest().getApplicationName())) {
                    return entry.getMaskedValue(ProjectFilesHelper.constructTargetName(EnvironmentBean.this.getCurrentRequest()
                            .getServerName(), EnvironmentBean.this.getCurrentRequest().getEnvironmentName(),
                            EnvironmentBean.this.getCurrentRequest().getApplicationName()));
                } else {
                    return entry.getMaskedValue();
                }
            }
            return null;
        }
        
        @Override
        public String getScopeValue(DictionaryEntry entry) {
            if (entry != null) {
                EntryResource resource = null;
                if (EnvironmentBean.this.getCurrentRequest() != null
                        && StringUtils.isNotBlank(EnvironmentBean.this.getCurrentRequest().getServerName())
                        && StringUtils.isNotBlank(EnvironmentBean.this.getCurrentRequest().getEnvironmentName())
                        && StringUtils.isNotBlank(EnvironmentBean.this.getCurrentRequest().getApplicationName())) {
                    resource = entry.getResource(ProjectFilesHelper.constructTargetName(EnvironmentBean.this.getCurrentRequest()
                            .getServerName(), EnvironmentBean.this.getCurrentRequest().getEnvironmentName(),
                            EnvironmentBean.this.getCurrentRequest().getApplicationName()));
                }
                if (resource != null) {
                    if (resource.isExternal()) {
                        return "RESOURCE";
                    } else {
                        return "TARGET";
                    }
                } else {
                    if (entry.isExternal()) {
                        return "RESOURCE";
                    } else {
                        return "PROJECT";
                    }
                }
            }
            return "EMPTY";
        }
        
        @Override
        public String getScopeColour(DictionaryEntry entry) {
            if (entry != null) {
                EntryResource resource = null;
                if (EnvironmentBean.this.getCurrentRequest() != null
                        && StringUtils.isNotBlank(EnvironmentBean.this.getCurrentRequest().getServerName())
                        && StringUtils.isNotBlank(EnvironmentBean.this.getCurrentRequest().getEnvironmentName())
                        && StringUtils.isNotBlank(EnvironmentBean.this.getCurrentRequest().getApplicationName())) {
                    resource = entry.getResource(ProjectFilesHelper.constructTargetName(EnvironmentBean.this.getCurrentRequest()
                            .getServerName(), EnvironmentBean.this.getCurrentRequest().getEnvironmentName(),
                            EnvironmentBean.this.getCurrentRequest().getApplicationName()));
                }
                if (resource != null) {
                    if (resource.isExternal()) {
                        return "#BAAD28";
                    } else {
                        return "#39870A";
                    }
                } else {
                    if (entry.isExternal()) {
                        return "#BAAD28";
                    } else {
                        return "#1E3B83";
                    }
                }
            }
            return "#C5191A";
        }
        
        @Override
        public void copyEntryActionListener(ActionEvent event) {
            EnvironmentBean.this.addErrorMessage("Copy Dictionary Entry", "ERROR: Copy operation is not supported.s");
        }
        
        @Override
        public boolean canDeleteEntry(DictionaryEntry entry) {
            if (entry != null && EnvironmentBean.this.getCurrentRequest() != null
                    && StringUtils.isNotBlank(EnvironmentBean.this.getCurrentRequest().getServerName())
                    && StringUtils.isNotBlank(EnvironmentBean.this.getCurrentRequest().getEnvironmentName())
                    && StringUtils.isNotBlank(EnvironmentBean.this.getCurrentRequest().getApplicationName())) {
                EntryResource resource = entry.getResource(ProjectFilesHelper.constructTargetName(EnvironmentBean.this.getCurrentRequest()
                        .getServerName(), EnvironmentBean.this.getCurrentRequest().getEnvironmentName(),
                        EnvironmentBean.this.getCurrentRequest().getApplicationName()));
                if (resource != null && !resource.isExternal()) {
                    return true;
                }
            }
            return false;
        }
        
        @Override
        public LazyDataModel<DictionaryResource> getLazyResourceModel(DictionaryEntry entry) {
            if (entry != null) {
                LazyDataModel<DictionaryResource> lazyDataModel = getLazyResourceModelMap().get(entry);
                if (lazyDataModel == null) {
                    List<DictionaryResource> dictionaryResources = new ArrayList<DictionaryResource>();
                    if (CollectionUtils.isNotEmpty(entry.getResources())) {
                        entry.getResources().stream().forEach(resource -> {
                            dictionaryResources.add(new DictionaryResource(resource));
                        });
                    }
                    lazyDataModel = new ArrayListLazyDataModel<DictionaryResource>(getResourcesDataModelId(), dictionaryResources);
                    getLazyResourceModelMap().put(entry, lazyDataModel);
                }
                return lazyDataModel;
            }
            return new ArrayListLazyDataModel<DictionaryResource>(getResourcesDataModelId());
        }

        @Override
        protected String getEntriesDataModelId() {
            return "environment-dictionary-entries";
        }

        @Override
        protected String getResourcesDataModelId() {
            return "environment-dictionary-parameters";
        }

        @Override
        public String getEditionMode() {
            return "target";
        }

        @Override
        public void saveEntryActionListener(ActionEvent event) {
            if (AbstractEnvironmentBean.log.isDebugEnabled()) {
                AbstractEnvironmentBean.log.debug("saveEntryActionListener");
            }
            DictionaryEntry newEntry;
            if (getSelectedEntryMode().equals(MODE.CREATE)) {
                newEntry = new DictionaryEntry(getSelectedPropKey(), null, getSelectedPropType(),
                        EnvironmentBean.this.isSelectedEncrypted(), getSelectedHelpText());
            } else {
                newEntry = getSelectedEntry();
            }

            String target = ProjectFilesHelper.constructTargetName(EnvironmentBean.this.getCurrentRequest()
                    .getServerName(), EnvironmentBean.this.getCurrentRequest().getEnvironmentName(),
                    EnvironmentBean.this.getCurrentRequest().getApplicationName());
            if (newEntry.isPassword()) {
                newEntry.setMaskedValue(getSelectedPwdValue(), target);
            } else {
                newEntry.setValue(getSelectedPropValue(), target);
            }
            newEntry.setExternal(false, target);

            if (getSelectedEntryMode().equals(MODE.CREATE)) {
                if (getSelectedEntryList() != null) {
                    getSelectedEntryList().add(newEntry);
                    EnvironmentBean.this.updateChangeLog(ChangeType.ADD, newEntry, null);
                }
                setLazyEntryModel(null);
            } else {
                DictionaryEntry oldEntry = EnvironmentBean.this.getDataDictionaryService()
                        .retrieveEntry(EnvironmentBean.this.projectName, newEntry.getKey());
                EnvironmentBean.this.updateChangeLog(ChangeType.EDIT, newEntry, oldEntry);
            }
            setSelectedEntry(null);
        }

        @Override
        public void deleteEntryActionListener(ActionEvent event) {
            if (AbstractEnvironmentBean.log.isDebugEnabled()) {
                AbstractEnvironmentBean.log.debug("in deleteEntryActionListener");
            }
            DictionaryEntry deletedEntry = getSelectedEntry();
            deletedEntry.removeValue(ProjectFilesHelper.constructTargetName(EnvironmentBean.this.getCurrentRequest()
                    .getServerName(), EnvironmentBean.this.getCurrentRequest().getEnvironmentName(),
                    EnvironmentBean.this.getCurrentRequest().getApplicationName()));
            setSelectedEntry(null);
            EnvironmentBean.this.updateChangeLog(ChangeType.DELETE, null, deletedEntry);
        }
    }
    
    public ScheduleBean getScheduleBean() {
        if (scheduleBean == null) {
            scheduleBean = new ScheduleBean() {
                private static final long serialVersionUID = 1L;
                @Override
                public void onAcceptSchedule(ActionEvent event) {
                    if (AbstractEnvironmentBean.log.isDebugEnabled()) {
                        AbstractEnvironmentBean.log.debug("onAcceptSchedule");
                    }
                    try {
                        List<Message> msgs = new ArrayList<Message>();
                        String version = EnvironmentBean.this.prepareTargetVersion(msgs);
                        if (EnvironmentBean.this.convertMessagesAndReturn(msgs)) {
                            if (EnvironmentBean.this.convertMessagesAndReturn(EnvironmentBean.this.getJobService()
                                    .scheduleDeployment(EnvironmentBean.this.getSelectedProject().getName(),
                                            EnvironmentBean.this.getSelectedNode().getParent().getParent()
                                                    .getSelectableNodeName(),
                                            EnvironmentBean.this.getSelectedNode().getParent().getSelectableNodeName(),
                                            EnvironmentBean.this.getSelectedNode().getSelectableNodeName(), version,
                                            getJobCron(), EnvironmentBean.this.isLatestConfig()))) {
                                EnvironmentBean.this.forward(null, "/secured/job/view-future-jobs.xhtml?tabIndex=2",
                                        true);
                            } else {
                                FacesContext.getCurrentInstance().validationFailed();
                            }
                        }
                    } catch (Exception e) {
                        EnvironmentBean.this.addErrorMessage("Deployment Job Request", "ERROR: " + e.getMessage());
                        AbstractEnvironmentBean.log.error(e.getMessage(), e);
                    } finally {
                        setJobCron(new JobCron());
                        EnvironmentBean.this.setVersion("LATEST VERSION");
                        EnvironmentBean.this.setLatestConfig(true);
                    }
                }
                @Override
                public void onCancelSchedule(ActionEvent event) {
                    setJobCron(new JobCron());
                    EnvironmentBean.this.setVersion("LATEST VERSION");
                }
            };
        }
        return scheduleBean;
    }

    public void setVisualizationModel(DefaultDiagramModel visualizationModel) {
        this.visualizationModel = visualizationModel;
    }

    public DefaultDiagramModel getVisualizationModel() {
        if (visualizationModel == null) {
            visualizationModel = new DefaultDiagramModel();
            visualizationModel.setMaxConnections(-1);
            Connector connector = new StraightConnector(0, 1);
            connector.setPaintStyle("{stroke:'#0B0B3B', strokeWidth:1}");
            visualizationModel.setDefaultConnector(connector);
            try {
                if (getSelectedProject() != null) {
                    Collection<JobRequest> requests = getJobService().listDeploymentJobsForTargetsVisualization(getSelectedProject().getName());
                    for (Iterator<JobRequest> iterator = requests.iterator(); iterator.hasNext();) {
                        JobRequest request = iterator.next();
                        String serverDisplayName = JobRequest.getServerDisplayName(request);
                        String environmentName = JobRequest.getEnvironmentName(request);
                        String applicationName = JobRequest.getApplicationName(request);
                        boolean found = false;
                        if (CollectionUtils.isNotEmpty(getNodes())) {
                            for (SelectableNode appNode : getNodes()) {
                                if (Strings.CS.equals(appNode.getSelectableNodeName(), applicationName)) {
                                    SelectableNode envNode = appNode.findByName(environmentName);
                                    if (envNode != null) {
                                        SelectableNode srvNode = envNode.findByName(serverDisplayName);
                                        if (srvNode != null) {
                                            found = true;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                        if (!found) {
                            iterator.remove();
                        }
                    }
                    Element project = new Element(new VisualizationElement(StringUtils.abbreviate(getSelectedProject().getName(), 30) + "<br>&nbsp;", "Project: "
                            + getSelectedProject().getName(), "Actions-resource-group-icon.png", ""), (!requests.isEmpty() ? 10 * requests.size() : 10) + "em", "1em");
                    project.setStyleClass("ui-diagram-visualization-project");
                    project.addEndPoint(new BlankEndPoint(EndPointAnchor.BOTTOM));
                    visualizationModel.addElement(project);
                    int x = 10;
                    for (JobRequest request : requests) {
                        String serverDisplayName = JobRequest.getServerDisplayName(request);
                        String environmentName = JobRequest.getEnvironmentName(request);
                        String applicationName = JobRequest.getApplicationName(request);
                        String serverHostName = JobRequest.getServerHostName(request);
                        String svrId = serverHostName + "." + serverDisplayName;
                        Element server = visualizationModel.findElement(svrId);
                        if (server == null) {
                            server = new Element(new VisualizationElement(StringUtils.abbreviate(serverDisplayName, 30) + "<br>&nbsp;", "Server: "
                                        + JobRequest.getNodeName(request), "server-icon.png", StringUtils.abbreviate(serverHostName, 30)), x + "em", "15em");
                            server.setId(svrId);
                            server.setStyleClass("ui-diagram-visualization-server");
                            server.addEndPoint(new BlankEndPoint(EndPointAnchor.TOP));
                            server.addEndPoint(new BlankEndPoint(EndPointAnchor.BOTTOM));
                            visualizationModel.addElement(server);
                            visualizationModel.connect(new Connection(project.getEndPoints().get(0), server.getEndPoints().get(0)));
                        } else {
                            server.setX((getXValue(server) + 10) + "em");
                        }
                        String envId = svrId + "." + environmentName;
                        Element environment = visualizationModel.findElement(envId);
                        if (environment == null) {
                            environment = new Element(new VisualizationElement(StringUtils.abbreviate(environmentName, 30) + "<br>&nbsp", "Installation: "
                                    + environmentName, "network-ring-icon.png", "Type: " + JobRequest.getEnvTypeName(request)), x +"em", "29em");
                            environment.setId(envId);
                            environment.setStyleClass("ui-diagram-visualization-environment");
                            environment.addEndPoint(new BlankEndPoint(EndPointAnchor.TOP));
                            environment.addEndPoint(new BlankEndPoint(EndPointAnchor.BOTTOM));
                            visualizationModel.addElement(environment);
                            visualizationModel.connect(new Connection(server.getEndPoints().get(1), environment.getEndPoints().get(0)));
                        } else {
                            environment.setX(getXValue(environment) + 10 + "em");
                        }
                        Element application = new Element(new VisualizationElement(StringUtils.abbreviate(applicationName, 30), "Configuration: " + applicationName
                                + " Deployed on " + request.getRequestDateAsString() + " by " + request.getUserName(), "Mimetypes-application-zip-icon.png", "<font color=\"#0000FF\">" + StringUtils.abbreviate(JobRequest.getVersion(request), 30) + "</font><br>"
                                + "<font color=\"#FFFFA9\">Deployed on: " + request.getRequestDateAsString() + "<br>by: " + StringUtils.abbreviate(request.getUserName(), 20)
                                + " Id: " + request.getId() + "</font>"), x + "em", "43em");
                        application.setStyleClass("ui-diagram-visualization-application");
                        application.addEndPoint(new BlankEndPoint(EndPointAnchor.TOP));
                        application.addEndPoint(new BlankEndPoint(EndPointAnchor.BOTTOM));
                        visualizationModel.addElement(application);
                        visualizationModel.connect(new Connection(environment.getEndPoints().get(1), application.getEndPoints().get(0)));
                        x += 20;
                    }
                }
            } catch (Exception e) {
                log.error(e.getMessage(), e);
            }
        }
        return visualizationModel;
    }

    private static int getXValue(Element element) {
        if (element != null && StringUtils.isNotBlank(element.getX())) {
            int index = element.getX().indexOf("em");
            if (index > 0) {
                return Integer.parseInt(element.getX().substring(0, index));
            }
        }
        return 10;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getVersion() {
        return version;
    }

    public List<String> completeVersion(String query) {
        if (log.isDebugEnabled()) {
            log.debug("completeVersion -> query: " + query);
        }
        if (CollectionUtils.isNotEmpty(getVersions())) {
            List<String> versionValues = new ArrayList<String>(getVersions());
            if (!StringUtils.isEmpty(query)) {
                CollectionUtils.filter(versionValues, new StartWithPredicate(query));
            }
            return versionValues;
        }
        return null;
    }
    

    private void setVersions(Collection<String> versions) {
        this.versions = versions;
    }

    private Collection<String> getVersions() {
        return versions;
    }
    
    public boolean isLatestConfig() {
        return latestConfig;
    }

    public void setLatestConfig(boolean lastestConfig) {
        this.latestConfig = lastestConfig;
    }

    public String getLinkColour(SelectableNode node) {
        if (node != null && !node.isEnabled()) {
            return "red";
        } else {
            return "blue";
        }
    }

    public DataDictionary getDataDictionary() {
        if (dataDictionary == null) {
            if (getProject() != null) {
                dataDictionary = ProjectFilesHelper.loadDictionaryQuietly(getProject());
                getProject().setDataDictionary(dataDictionary);
            } else {
                dataDictionary = new DataDictionary();
            }
        }
        return dataDictionary;
    }

    public String getLeftTarget() {
        return leftTarget;
    }

    public void setLeftTarget(String leftTarget) {
        this.leftTarget = leftTarget;
    }

    public String getLeftData() {
        return leftData;
    }

    public void setLeftData(String leftData) {
        this.leftData = leftData;
    }

    public void selectLeftTarget(SelectableNode selectedNode) {
        if (selectedNode != null) {
            String selectedTarget = getNodeName(selectedNode);
            setLeftTarget(selectedTarget);
            setLeftData(createTargetData(selectedTarget));
        }
    }

    public String getRightTarget() {
        return rightTarget;
    }

    public void setRightTarget(String rightTarget) {
        this.rightTarget = rightTarget;
    }

    public String getRightData() {
        return rightData;
    }

    public void setRightData(String rightData) {
        this.rightData = rightData;
    }

    public void selectRightTarget(SelectableNode selectedNode) {
        if (selectedNode != null) {
            String selectedTarget = getNodeName(selectedNode);
            setRightTarget(selectedTarget);
            setRightData(createTargetData(selectedTarget));
        }
    }

    public String getViewtype() {
        return viewtype;
    }

    public void setViewtype(String viewtype) {
        this.viewtype = viewtype;
    }

    public String getContextSize() {
        return contextSize;
    }

    public void setContextSize(String contextSize) {
        this.contextSize = contextSize;
    }

    private String createTargetData(String target) {
        List<EnvironmentProperty> properties = getDataDictionary().getProperties(target);
        StringBuilder sb = new StringBuilder();
        String sep = "";
        for (EnvironmentProperty property : properties) {
            sb.append(sep).append(property.getKey()).append("=");
            String value = property.getValue();
            if (value != null) {
                if (property.isPasswordFormat()) {
                    sb.append(DigestUtils.md5Hex(value));
                } else {
                    sb.append(value);
                }
            }
            sep = OsUtils.getLineSep();
        }
        return sb.toString();
    }
    
    public void clearComparison(ActionEvent event) {
        if (log.isDebugEnabled()) {
            log.debug("clearComparison");
        } 
        setLeftTarget(null);
        setLeftData(null);
        setRightTarget(null);
        setRightData(null);
        setViewtype(SIDEBYSIDE);
        setContextSize(null);
    }
    
    public void compareTargets(ActionEvent event) {
        String leftDataId = (String) event.getComponent().getAttributes().get("leftDataId");
        String rightDataId = (String) event.getComponent().getAttributes().get("rightDataId");
        String diffTextId = (String) event.getComponent().getAttributes().get("diffTextId");
        String diffOutputTextId = (String) event.getComponent().getAttributes().get("diffOutputTextId");
        String dialogWidget = (String) event.getComponent().getAttributes().get("dialogWidget");
        String contextSizeId = (String) event.getComponent().getAttributes().get("contextSizeId");
                
        PrimeFaces.current().executeScript(
                "rddifflib.createDiffTable($(PrimeFaces.escapeClientId('" + leftDataId + "')).val(), $(PrimeFaces.escapeClientId('" + rightDataId + "')).val(),"
                        + "'" + diffTextId + "', '" + diffOutputTextId + "', $(PrimeFaces.escapeClientId('" + contextSizeId + "')).val(),"
                        + "'" + StringEscapeUtils.escapeEcmaScript(getLeftTarget()) + "','"
                        + StringEscapeUtils.escapeEcmaScript(getRightTarget()) + "'," + Strings.CS.equals(getViewtype(), INLINE) + ");");
        PrimeFaces.current().executeScript("PF('" + dialogWidget + "').show();");
    }

    public class VisualizationElement implements Serializable {
        private static final long serialVersionUID = -6669003617594325096L;
        private String name;
        private String title;
        private String image;
        private String desc;

        public VisualizationElement(String name, String title, String image, String desc) {
            this.name = name;
            this.title = title;
            this.image = image;
            this.desc = desc;
        }

        public String getName() {
            return name;
        }

        public String getTitle() {
            return title;
        }

        public String getImage() {
            return image;
        }

        public String getDesc() {
            return desc;
        }

        public String toString() {
            return name;
        }
    }

    public enum ChangeType {
        ADD, EDIT, DELETE, EDIT_TEXT;
    }

}
