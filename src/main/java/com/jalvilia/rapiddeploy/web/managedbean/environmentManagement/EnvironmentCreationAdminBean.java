/*
 * Backs a view-scoped page that copies an existing deployment target, identified by project,
 * server, environment and application, to a new target. init() fills the source selection and a
 * copied TargetChangeRequest either from an EnvironmentBean left in the session or from request
 * parameters. The page then edits the request through the autocomplete and project handlers, and
 * create() sends source names, destination names and the selected dictionary properties to the
 * project service. setCurrentRequest and the autocomplete methods share the cached server and
 * environment name lists.
 */
package com.jalvilia.rapiddeploy.web.managedbean.environmentManagement;

import com.jalvilia.rapiddeploy.domain.Message;
import com.jalvilia.rapiddeploy.domain.deploy.DeploymentComponent;
import com.jalvilia.rapiddeploy.domain.deploy.Environment;
import com.jalvilia.rapiddeploy.domain.deploy.Project;
import com.jalvilia.rapiddeploy.domain.deploy.Server;
import com.jalvilia.rapiddeploy.domain.deploy.environment.TargetChangeRequest;
import com.jalvilia.rapiddeploy.domain.deploy.pojo.EnvironmentProperty;
import com.jalvilia.rapiddeploy.domain.deploy.pojo.SelectableNode;
import com.jalvilia.rapiddeploy.domain.security.UserDetail;
import com.jalvilia.rapiddeploy.domain.security.xml.Permissions;
import com.jalvilia.rapiddeploy.domain.xml.dictionary.DataDictionary;
import com.jalvilia.rapiddeploy.exceptions.FileExistsException;
import com.jalvilia.rapiddeploy.exceptions.RapidDeployBusinessException;
import com.jalvilia.rapiddeploy.exceptions.RapidDeployException;
import com.jalvilia.rapiddeploy.faces.FacesUtils;
import com.jalvilia.rapiddeploy.service.plugin.projectfiles.ProjectFilesHelper;
import com.jalvilia.rapiddeploy.utilities.collections.StartWithPredicate;
import com.jalvilia.rapiddeploy.utilities.io.DeepCopy;
import com.jalvilia.rapiddeploy.utilities.net.URLDecoder;
import com.jalvilia.rapiddeploy.utilities.net.URLEncoder;
import com.jalvilia.rapiddeploy.web.managedbean.AbstractBackingBean;
import com.jalvilia.rapiddeploy.web.managedbean.AbstractCrudBackingBean;
import com.jalvilia.rapiddeploy.web.managedbean.project.EnvironmentBean;
import com.jalvilia.rapiddeploy.web.model.EnvironmentPropertyLazyDataModel;

import jakarta.faces.event.ActionEvent;
import jakarta.faces.event.ValueChangeEvent;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.primefaces.event.SelectEvent;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Component;

@Component("environmentCreationAdminBean")
@Scope(value = "view", proxyMode = ScopedProxyMode.TARGET_CLASS)
public class EnvironmentCreationAdminBean extends AbstractCrudBackingBean<EnvironmentProperty, EnvironmentProperty> {
    private static final long serialVersionUID = -6402604369818407102L;
    private static final Log LOG = LogFactory.getLog(EnvironmentCreationAdminBean.class);

    /**
     * Dictionary properties sent with the copy; init() takes them from a request's data dictionary
     * properties and create() passes them on unchanged.
     */
    private List<EnvironmentProperty> selectedList;

    /**
     * Source project: create() reads its name, getBackUrl() builds the return link from it, and
     * the copy-permission checks test environments against it.
     */
    private Project selectedProject = null;
    private SelectableNode selectedNode = null;    // Selected application (DeploymentComponent)
    /**
     * Source environment; create() uses its server display name and name to identify what is
     * copied.
     */
    private Environment selectedEnvironment = null;

    /**
     * Destination of the copy: create() reads the target project, server, environment and
     * application names from it.
     */
    private TargetChangeRequest currentRequest;
    private final UserDetail userDetail;


    public EnvironmentCreationAdminBean() {
        super();

        // Loaded once at construction, so it stays the same user for the life of this view-scoped
        // bean.
        userDetail = getSecurityService().loadCurrentUser();

        // The lazy property model is built with a fixed key and a reference back to this bean.
        setLazyPropertyModel(new EnvironmentPropertyLazyDataModel("environment-creation-admin-environment-properties", this));
        // The page only ever creates; update() and delete() do nothing and report success.
        pageMode = MODE.CREATE;
    }

    @Override
    protected void init() {
        reset();

        getRequiredObjectsFromSessionAndClear();

        // Take the environment bean off the session
        EnvironmentBean environmentBean = (EnvironmentBean) getSessionMap().remove( "environmentBeanOnSession" );

        try {
            // Because the bean was removed from the session above, only the first init() after it
            // was stored takes this branch; a later one uses the request parameters.
            if (environmentBean!=null) {
                // set selected Project
                setSelectedProject(environmentBean.getSelectedProject());

                // set selected application
                setSelectedNode(environmentBean.getSelectedNode());

                // set selected environment
                Environment targetEnvironment = getEnvironmentService().loadEnvironmentByDisplayNameAndServerName(
                        environmentBean.getSelectedNode().getParent().getSelectableNodeName(),
                        environmentBean.getSelectedNode().getParent().getParent().getSelectableNodeName(),
                        false );
                // The lookup above takes the environment display name from the node's parent and
                // the server name from its grandparent; the project was set first because
                // setCurrentRequest below checks copy permission against it.
                setSelectedEnvironment(targetEnvironment);

                // get current request
                // Set project name , installation name, configuration name, server name
                setCurrentRequest(environmentBean.getCurrentRequest());
                if (LOG.isDebugEnabled()) LOG.debug("Init: this.getCurrentRequest().getProject(): " + getCurrentRequest().getProject());

                // Create clones of project, node and application
                Project projectClone = DeepCopy.copy(getCurrentRequest().getProject());
                if (LOG.isDebugEnabled()) LOG.debug("Init: Project: " + projectClone);

                // clone selected node
                SelectableNode nodeClone = DeepCopy.copy(getCurrentRequest().getSelectableNode());
                if (LOG.isDebugEnabled()) LOG.debug("Init: Node: " + nodeClone);

                // clone application
                DeploymentComponent applicationClone = DeepCopy.copy(getCurrentRequest().getApplication());
                if (LOG.isDebugEnabled()) LOG.debug("Init: Application : " + applicationClone);

                // Set the properties of the clones on the current request object
                TargetChangeRequest clonedRequest = DeepCopy.copy(getCurrentRequest());
                // The separate copies of project, application and node replace those on the copied
                // request, so it refers to these copies and not to the objects of the session
                // bean's request.
                clonedRequest.setProject( projectClone );
                clonedRequest.setApplication( applicationClone );
                clonedRequest.setSelectableNode( nodeClone );

                // Calling setCurrentRequest again rebuilds the cached server and environment names
                // for the copied request's server.
                setCurrentRequest(clonedRequest);
                if (LOG.isDebugEnabled()) LOG.debug("Init: this.getCurrentRequest().getProject(): " + getCurrentRequest().getProject());
                // The dictionary properties come from the session bean's own request, not from the
                // copy made above.
                setSelectedList( environmentBean.getCurrentRequest().getDataDictionaryProperties() );
                if (LOG.isDebugEnabled()) LOG.debug("DICTIONARY SIZE: " + getSelectedList().size());

            }
            else {
                // Get parameters from request
                String project = FacesUtils.getParameterString( "projectName" );
                // Without a projectName parameter the selected project stays unset; a given name
                // is URL-decoded before the lookup.
                if(StringUtils.isNotBlank( project )){
                    setSelectedProject(getProjectService().loadProjectByName(URLDecoder.decodeQuietly(project), true, false, false));
                }

                String serverName = FacesUtils.getParameterString( "serverName" );
                String environmentName = FacesUtils.getParameterString( "environmentName" );
                String configurationName = FacesUtils.getParameterString( "applicationName" );

                // All three names are needed; if any is blank no request is built, currentRequest
                // stays null and getAvailableProjects() returns an empty set.
                if (StringUtils.isNotBlank(serverName) && StringUtils.isNotBlank(environmentName) &&StringUtils.isNotBlank(configurationName)) {

                    // set selected installation
                    Environment targetEnvironment = getEnvironmentService().loadEnvironmentByDisplayNameAndServerName(environmentName, serverName, false);
                    setSelectedEnvironment(targetEnvironment);

                    Server targetServer = targetEnvironment.getServer();

                    //set selected configuration
                    if (CollectionUtils.isNotEmpty(targetEnvironment.getDeploymentComponents())){
                        // Picks the first component whose deployable component name equals the
                        // applicationName parameter, then links it to the environment, the
                        // environment to its server and the component to the selected project,
                        // giving the same node, parent and grandparent chain the session branch
                        // receives. If none matches, the selected node keeps its previous value.
                        for (DeploymentComponent thisDeploymentComponent : targetEnvironment.getDeploymentComponents()){
                            LOG.debug("Loaded deployment component id: " + thisDeploymentComponent.getId());
                            if (configurationName.equals(thisDeploymentComponent.getDeployableComponent().getName())){
                                setSelectedNode(thisDeploymentComponent);

                                getSelectedNode().setSelectableNodeName(configurationName);
                                ((DeploymentComponent) getSelectedNode()).setParent(targetEnvironment);
                                ((DeploymentComponent) getSelectedNode()).getParent().setParent(targetServer);
                                ((DeploymentComponent) getSelectedNode()).setProject(getSelectedProject());
                                break;
                            }
                        }
                    }

                    // Only project, node and dictionary properties are set on this new request;
                    // the dictionary lookup uses its project.
                    TargetChangeRequest cloneRequest = new TargetChangeRequest();
                    cloneRequest.setProject(getSelectedProject());
                    cloneRequest.setSelectableNode(getSelectedNode());
                    DataDictionary dictionary = ProjectFilesHelper.getDictionaryQuietly( cloneRequest.getProject() );
                    // The server, environment and application parameters are combined into a
                    // target name that selects which dictionary properties are loaded.
                    cloneRequest.setDataDictionaryProperties(dictionary.getProperties( ProjectFilesHelper.constructTargetName(serverName,environmentName, configurationName) ));

                    // The copy becomes the current request, and the selected list is read from the
                    // copy so both refer to the same request.
                    setCurrentRequest(DeepCopy.copy(cloneRequest));
                    setSelectedList( getCurrentRequest().getDataDictionaryProperties() );
                }
            }
        }
        catch (Exception e) {
            // Any failure in either branch ends init() here with one error message; fields set
            // before the failure keep their values.
            LOG.error( e.getMessage(), e.getCause() );
            addErrorMessage("Error occurred during the clone operation: ", e.getMessage());
        }
    }

    /**
     * Returns the root directory of the current request's project
     *
     * @return the project root directory
     */
    public String getProjectRootDirectory() {
        // Uses the current request's project, which configProjectValueChangeListener can replace,
        // rather than the selected source project.
        return ProjectFilesHelper.getProjectRoot( getCurrentRequest().getProject() );
    }

    /**
     * Clears the selected property.
     */
    @Override
    public void reset() {
        // A new empty property replaces the selected one, so no earlier edit stays on the form.
        EnvironmentProperty snapshot = new EnvironmentProperty();
        setSelectedProperty( snapshot );
    }


    @Override
    public boolean create() {
        // The source comes from the selected project, environment and node, the destination from
        // the current request's names; a true result tells the caller the copy succeeded.
        try {
            if (LOG.isDebugEnabled()){
                LOG.debug("Target project is set to: "+getCurrentRequest().getProject().getName());
                LOG.debug("Target server is set to: "+getCurrentRequest().getServerName());
                LOG.debug("Target installation is set to: "+getCurrentRequest().getEnvironmentName());
                LOG.debug("Target configuration is set to: "+getCurrentRequest().getApplicationName());
            }

            // Clone selected source environment
            List<Message> msgs =
                    getProjectService().cloneProjectEnvironment(
                            getSelectedProject().getName(),
                            getSelectedEnvironment().getServerDisplayName(),
                            getSelectedEnvironment().getName(),
                            getSelectedNode().getSelectableNodeName(),
                            getCurrentRequest().getProject().getName(),
                            getCurrentRequest().getServerName(),
                            getCurrentRequest().getEnvironmentName(),
                            getCurrentRequest().getApplicationName(),
                            getSelectedList());

            // Show messages into the gui
            convertMessages(msgs);
            // Messages are saved before returning true, since cloneEnvironmentActionListener then
            // forwards to the back URL.
            FacesUtils.saveFacesMessages();
            return true;
        }
        catch ( FileExistsException fileExistsException ) {
            // FileExistsException is caught before the wider handlers so a clash with an existing
            // file gets its own message.
            LOG.error( "File exists: " + fileExistsException );
            addErrorMessage( "File exists", "The file : " + fileExistsException.getMessage() + " already exsts!" );

            return false;
        }
        catch(RapidDeployBusinessException e) {
            LOG.error(e.getMessage(), e);
            addErrorMessage("Error occurred during the clone operation: ", e.getMessage()+" "+e.getCause());

            return false;
        }
        catch(Exception e) {
            LOG.error( e.getMessage(), e );
            // Application exceptions show only their message; any other exception also shows its
            // cause.
            if( e instanceof RapidDeployException ) {
                addErrorMessage("Error occurred during the clone operation: ", e.getMessage());
            } else {
                LOG.error( e.getMessage(), e );
                addErrorMessage("Error occurred during the clone operation: ", e.getMessage()+" "+e.getCause());
            }

            return false;
        }
    }

    @Override
    public boolean update() {
        // The page never edits or deletes, so these return success without doing anything.
        return true;
    }

    @Override
    public boolean delete() {
        return true;
    }

    /**
     * Clones the environment and, on success, forwards back to the project.
     *
     * @param event the triggering action event
     */
    public void cloneEnvironmentActionListener(ActionEvent event) {
        // On failure create() has already added error messages and the page stays put.
        if(create()) {
            forward(null, getBackUrl(), false);
        }
    }

    @Override
    public String redirectToDetailForm() {
        return null;
    }

    @Override
    public void setTitle() {

    }

    @Override
    public String getTitle() {
        return "Add Target";
    }

    @Override
    public EnvironmentProperty setAdditionalObjectParams(EnvironmentProperty p, boolean restoredFromSession) {
        // Properties pass through unchanged whether or not they were restored from the session.
        return p;
    }

    /**
     * Get the value of selectedProject
     *
     * @return the value of selectedProject
     */
    public Project getSelectedProject() {
        return selectedProject;
    }

    /**
     * Set the value of selectedProject
     *
     * @param selectedProject  new value of selectedProject
     */
    public void setSelectedProject(Project selectedProject) {
        this.selectedProject = selectedProject;
    }

    /**
     * Get the value of selectedNode
     *
     * @return the value of selectedNode
     */
    public SelectableNode getSelectedNode() {
        return selectedNode;
    }

    /**
     * Set the value of selectedNode
     *
     * @param selectedNode  new value of selectedNode
     */
    public void setSelectedNode(SelectableNode selectedNode) {
        this.selectedNode = selectedNode;
    }

    /**
     * Get the value of selectedEnvironment
     *
     * @return the value of selectedEnvironment
     */
    public Environment getSelectedEnvironment() {
        return selectedEnvironment;
    }

    /**
     * Set the value of selectedEnvironment
     *
     * @param selectedEnvironment  new value of selectedEnvironment
     */
    public void setSelectedEnvironment(Environment selectedEnvironment) {
        this.selectedEnvironment = selectedEnvironment;
    }


    /**
     * Get the value of currentRequest
     *
     * @return the value of currentRequest
     */
    public TargetChangeRequest getCurrentRequest() {
        return currentRequest;
    }

    /**
     * Set the value of currentRequest
     *
     * @param currentRequest  new value of currentRequest
     */
    public void setCurrentRequest(TargetChangeRequest currentRequest) {
        this.currentRequest = currentRequest;

        // Besides storing the request, a non-null request reloads all server display names and
        // lists the environments on the request's server that the current user may copy in the
        // selected project; for example, with environments A and B there and copy permission only
        // on A, environmentNames becomes [A]. A null request leaves both lists as they were.
        if(currentRequest != null) {
            serverNames = getServerService().findAllServerDisplayNames();
            environmentNames = new ArrayList<>();

            for(Environment environment : getEnvironmentService().loadEnvironmentsByServerDisplayName(currentRequest.getServerName())) {
                if(getSecurityService().isCurrentUserAuthorized( getSelectedProject(), environment, Permissions.PROJECT_ENV_COPY)) {
                    environmentNames.add(environment.getName());
                }
            }
        }
    }

    /**
     * Get the value of selectedList
     *
     * @return the value of selectedList
     */
    public List<EnvironmentProperty> getSelectedList() {
        return selectedList;
    }

    /**
     * Set the value of selectedList
     *
     * @param selectedList  new value of selectedList
     */
    public void setSelectedList(List<EnvironmentProperty> selectedList) {
        this.selectedList = selectedList;
    }

    public UserDetail getUserDetail() {
        return userDetail;
    }

    public Collection<Project> getAvailableProjects() {
        if( LOG.isDebugEnabled() ) {
            LOG.debug( "getAvailableProjects" );
        }

        // Sorted by name; the comparator returns 0 when either side is null or the names match, so
        // such a project is dropped if an equal one is already in the set.
        SortedSet<Project> availableProjects = new TreeSet<Project>( new Comparator<Project>() {
            @Override
            public int compare( Project one, Project two ) {
                if( one == null || two == null ) {
                    return 0;
                }
                return one.getName().compareTo( two.getName() );
            }
        } );

        if (LOG.isDebugEnabled() && getCurrentRequest() != null && getCurrentRequest().getProject() != null){
            LOG.debug("Selected project: "+getCurrentRequest().getProject().getName());
        }

        // Projects are offered only when the request has a project, and only those where the
        // current user may create on the request's environment; otherwise the set is empty.
        if( getCurrentRequest() != null && getCurrentRequest().getProject() != null ) {
            Collection<Project> projects = getProjectService().findAll( true );

            for( Project project : projects ) {
                if( getSecurityService().isCurrentUserAuthorized( project, getCurrentRequest().getEnvironment(), Permissions.PROJECT_ENV_CREATE ) ) {
                    availableProjects.add( project );
                }
            }
            return availableProjects;
        }
        return availableProjects;
    }

    public void configProjectValueChangeListener( ValueChangeEvent vce ) {
        // The newly chosen project replaces only the request's project, which create() uses as the
        // destination; the selected source project is unchanged. Nothing happens while the request
        // or its project is null.
        if( getCurrentRequest() != null && getCurrentRequest().getProject() != null ) {
            String projectName = vce.getNewValue().toString();
            Project project = getProjectService().loadProjectByName( projectName, false, false, false );
            getCurrentRequest().setProject( project );
        }
    }

    public String cancelAction() {
        // getBackUrl() also stores the selected project in the session as a side effect.
        return getBackUrl();
    }

    @Override
    public String getSelectedPropertyType() {
        return null;
    }

    @Override
    public String getSelectedPropertyKey() {
        return "Target";
    }

    public String getBackUrl() {
        String projectId = null;
        // With a selected project of non-blank name, its URL-encoded name becomes the id of the
        // project detail page, opened in edit mode on tab index 4, and the project is put in the
        // session under currentRequest; otherwise the project list is returned.
        if (getSelectedProject()!=null && StringUtils.isNotBlank(getSelectedProject().getName())) {
            projectId = URLEncoder.encodeQuietly(getSelectedProject().getName());
            getSessionMap().put( "currentRequest", getSelectedProject());
            return "/secured/administration/project/projectDetail?faces-redirect=true&id=" + projectId + "&pageMode="+AbstractBackingBean.MODE.EDIT+"&tabIndex=4";
        }
        return "/secured/administration/project/projectList?faces-redirect=true";
    }


    /*--------------------------------------------------------------------*/
    /*------------------------------- AUTOCOMPLETE COMPONENT -------------*/
    /*--------------------------------------------------------------------*/

    private List<String> serverNames = null;
    /**
     * Environment names on the chosen server; null means none are known, and completeEnvironment
     * then offers nothing. serverNames above stays null until first needed.
     */
    private List<String> environmentNames = null;

    /**
     * Update auto complete component by finding all String that start with the given term.
     * The server names are loaded once and cached; the environment names are cleared
     * when no server matches the term.
     *
     * @param query is used by the auto complete component to find related Strings
     * @return a list of server names
     */
    public List<String> completeServer(String query) {
        if(LOG.isDebugEnabled()) {
            LOG.debug("completeServer -> query: " + query);
        }

        // Loaded here only if setCurrentRequest has not already filled it.
        if(serverNames == null) {
            serverNames = getServerService().findAllServerDisplayNames();
        }

        // Filtering works on a copy so the cached list keeps every name. For names [prod1, test1],
        // query "pr" gives [prod1]; a blank query returns all names.
        List<String> result = new ArrayList<>(serverNames);

        if(StringUtils.isNotBlank(query)) {
            CollectionUtils.filter(result, new StartWithPredicate(query));

            // A non-blank query matching no server also clears the environment names, so
            // completeEnvironment offers nothing until a server is selected again.
            if(result.isEmpty()) {
                environmentNames = null;
            }
        }
        return result;
    }

    /**
     * Triggered by a selected server.
     *
     * @param event is triggered during the server is selected
     */
    public void onServerSelect(SelectEvent<String> event){
        if(LOG.isDebugEnabled()) {
            LOG.debug("onServerSelect");
        }

        // A blank selection keeps the previous environment list; otherwise it is rebuilt from the
        // chosen server's environments that the user may copy in the selected project.
        if(StringUtils.isNotBlank(event.getObject())) {
            environmentNames = new ArrayList<String>();

            for(Environment environment : getEnvironmentService().loadEnvironmentsByServerDisplayName(event.getObject())) {
                if(getSecurityService().isCurrentUserAuthorized( getSelectedProject(), environment, Permissions.PROJECT_ENV_COPY)) {
                    environmentNames.add(environment.getName());
                }
            }
        }
    }

    /**
     * Update auto complete component by finding all environment names that start with the given term.
     *
     * @param query is used by the auto complete component to find related Strings
     * @return a list of environment names
     */
    public List<String> completeEnvironment(String query) {

        if(LOG.isDebugEnabled()) {
            LOG.debug("completeEnvironment -> query: " + query);
        }

        // Returns an empty list while no environment names are known; filtering acts on a copy so
        // the cached names stay whole.
        List<String> result = new ArrayList<>();

        if(environmentNames != null) {
            result.addAll(environmentNames);

            if(StringUtils.isNotBlank(query)) {
                CollectionUtils.filter(result, new StartWithPredicate(query));
            }
        }

        return result;
    }

    /**
     * Triggered by a selected environment.
     *
     * @param event is triggered during the environment is selected
     */
    public void onEnvironmentSelect(SelectEvent<?> event){
        // Only logs; the chosen environment name is not stored by this handler.
        if(LOG.isDebugEnabled()) {
            LOG.debug("onEnvironmentSelect");
        }
    }

}
