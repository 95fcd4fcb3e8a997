/*
 * Drives a view-scoped form that adds a target to a project from a server, an environment, an
 * application and a list of environment properties. init picks the project from an EnvironmentBean
 * left in the session, or else from a URL-encoded projectName request parameter, and preloads the
 * property list from that project's data dictionary. Server autocomplete caches all server display
 * names for the life of the view; choosing a server fills environmentNames with the environments
 * the user may create on, and environment autocomplete filters only that list, so onServerSelect
 * must run first. newEnvironmentActionListener runs create, which hands the fields to the project
 * service and reloads the orchestration file, then redirects back to the project on success.
 */
package com.jalvilia.rapiddeploy.web.managedbean.environmentManagement;

import com.jalvilia.rapiddeploy.domain.Message;
import com.jalvilia.rapiddeploy.domain.deploy.Environment;
import com.jalvilia.rapiddeploy.domain.deploy.Project;
import com.jalvilia.rapiddeploy.domain.deploy.pojo.EnvironmentProperty;
import com.jalvilia.rapiddeploy.domain.plugin.IPluginFunction;
import com.jalvilia.rapiddeploy.domain.plugin.PluginType;
import com.jalvilia.rapiddeploy.domain.security.xml.Permissions;
import com.jalvilia.rapiddeploy.domain.snapshot.SnapshotNoData;
import com.jalvilia.rapiddeploy.domain.xml.dictionary.DataDictionary;
import com.jalvilia.rapiddeploy.faces.FacesUtils;
import com.jalvilia.rapiddeploy.service.plugin.projectfiles.ProjectFilesHelper;
import com.jalvilia.rapiddeploy.utilities.collections.StartWithPredicate;
import com.jalvilia.rapiddeploy.utilities.net.URLDecoder;
import com.jalvilia.rapiddeploy.utilities.net.URLEncoder;
import com.jalvilia.rapiddeploy.web.managedbean.AbstractBackingBean;
import com.jalvilia.rapiddeploy.web.managedbean.AbstractCrudBackingBean;
import com.jalvilia.rapiddeploy.web.managedbean.project.EnvironmentBean;

import jakarta.faces.event.ActionEvent;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.primefaces.event.SelectEvent;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Component;

@Component("newEnvironmentCreationAdminBean")
@Scope(value = "view", proxyMode = ScopedProxyMode.TARGET_CLASS)
public class NewEnvironmentCreationAdminBean extends AbstractCrudBackingBean<Object, Object> {
    private static final long serialVersionUID = -6402604369818407102L;

    private static final Log log = LogFactory.getLog(NewEnvironmentCreationAdminBean.class);
    private Project selectedProject = null;
    private String server;
    private String environment;
    private String application;
    private List<String> serverNames = null;
    private List<String> environmentNames = null;
    private List<EnvironmentProperty> selectedList;

    @Override
    protected void init() {
        reset();
        getRequiredObjectsFromSessionAndClear();

        // The session entry is removed once read, so a later view does not pick up the same
        // project again; when it is absent, the request parameter is used instead.
        final EnvironmentBean environmentBean = (EnvironmentBean) getSessionMap().get("environmentBeanOnSession");

        if (environmentBean != null) {
            getSessionMap().remove("environmentBeanOnSession");
            setSelectedProject(environmentBean.getSelectedProject());
        } else {
            // The name arrives URL-encoded and is decoded here; getBackUrl encodes the name the
            // same way when it builds the return link.
            final String projectName = FacesUtils.getParameterString("projectName");

            if (StringUtils.isNotBlank(projectName)) {
                setSelectedProject(this.getProjectService()
                        .loadProjectByName(URLDecoder.decodeQuietly(projectName), true, false, false));
            }
        }

        // The property list starts as every property in the selected project's dictionary; the
        // form can then change selectedList before create sends it to the service.
        final DataDictionary dictionary = ProjectFilesHelper.getDictionaryQuietly(getSelectedProject());
        setSelectedList(dictionary.getProperties());
    }

    @Override
    public void reset() {
        // The CRUD base class keeps a selected property; this form has no real one, so reset
        // stores an empty SnapshotNoData in its place.
        setSelectedProperty(new SnapshotNoData());
    }

    @Override
    public boolean create() {
        if (log.isDebugEnabled()) {
            log.debug("in create");
        }

        try {
            // If neither the session nor the parameter gave a project, selectedProject is null and
            // the dereference here throws, which the catch below turns into an error message.
            final List<Message> msgs = this.getProjectService().createProjectEnvironment(selectedProject.getName(),
                    this.getServer(), this.getEnvironment(), this.getApplication(), this.getSelectedList());

            // The orchestration file is reloaded only when createProjectEnvironment returns
            // without throwing.
            getProjectService().reloadOrchestrationFile(getSelectedProject());

            // The service's messages are passed on to the page, and whatever
            // convertMessagesAndReturn gives back becomes create's result.
            return convertMessagesAndReturn(msgs);
        } catch (final Throwable e) {
            log.error(e.getMessage(), e);

            this.addErrorMessage("Failed", "There was an unexpected error creating a new target.  " +
                    "The target was not created.  " + ExceptionUtils.getRootCauseMessage(e));
        }

        return false;
    }

    @Override
    public boolean update() {
        return false;
    }

    @Override
    public boolean delete() {
        return false;
    }

    public void newEnvironmentActionListener(final ActionEvent event) {
        // Nothing further happens on failure, because create has already posted its own messages.
        if (create()) {
            addInfoMessage("Success", "The new target was created.");

            try {
                // Faces messages are saved before the forward, whose target URL carries
                // faces-redirect=true.
                FacesUtils.saveFacesMessages();
                forward(null, getBackUrl(), false);
            } catch (Exception e) {
                log.error(e.getMessage(), e);
                // A failed forward leaves the user on this page with both the success message and
                // this error.
                addErrorMessage("Forward Failed", e.getMessage());
            }
        }
    }

    @Override
    public String redirectToDetailForm() {
        return null;
    }

    @Override
    public void setTitle() {
        // not implemented
    }

    @Override
    public String getTitle() {
        return "Add Target";
    }

    @Override
    public Object setAdditionalObjectParams(final Object selectedProperty, final boolean restoredFromSession) {
        return selectedProperty;
    }

    public String cancelAction() {
        // The back URL is returned as the navigation outcome, so cancel goes to the same page a
        // successful create goes to.
        return getBackUrl();
    }

    public Project getSelectedProject() {
        return selectedProject;
    }

    public void setSelectedProject(final Project selectedProject) {
        this.selectedProject = selectedProject;
    }

    public String getServer() {
        return this.server;
    }

    public void setServer(final String server) {
        this.server = server;
    }

    public String getEnvironment() {
        return this.environment;
    }

    public void setEnvironment(final String environment) {
        this.environment = environment;
    }

    public String getApplication() {
        return this.application;
    }

    public void setApplication(final String application) {
        this.application = application;
    }

    public List<EnvironmentProperty> getSelectedList() {
        return this.selectedList;
    }

    public void setSelectedList(final List<EnvironmentProperty> selectedList) {
        this.selectedList = selectedList;
    }

    @Override
    public String getSelectedPropertyType() {
        return "Target";
    }

    @Override
    public String getSelectedPropertyKey() {
        return null;
    }

    public List<IPluginFunction> getAllTemplatePlugins() {
        if (log.isDebugEnabled()) {
            log.debug("getAllTemplatePlugins");
            log.debug("\tClassloader: " + this.getClass().getClassLoader());
        }

        try {
            // Any exception from the plugin service is logged and null is returned instead of an
            // empty list, so callers must allow for null.
            return this.getPluginService().getPluginsByType(PluginType.template);
        } catch (final Exception e) {
            log.error(e.getMessage(), e);
        }

        return null;
    }

    public String getBackUrl() {
        String projectName = null;

        // A null project or a blank project name falls through to the project list URL.
        if (this.getSelectedProject() != null && StringUtils.isNotBlank(this.getSelectedProject().getName())) {
            projectName = URLEncoder.encodeQuietly(this.getSelectedProject().getName());
            // Each call with a named project also puts the project in the session under
            // currentRequest, so merely asking for the URL changes the session.
            getSessionMap().put("currentRequest", this.getSelectedProject());

            // The link opens the project detail page in edit mode on tab index 4, with the encoded
            // project name as id.
            return "/secured/administration/project/projectDetail?faces-redirect=true" + "&id=" + projectName
                    + "&pageMode=" + AbstractBackingBean.MODE.EDIT + "&tabIndex=4";
        } else {
            return "/secured/administration/project/projectList?faces-redirect=true";
        }
    }

    /**
     * Method will build a list to display for auto-completion when the Server field
     * is filled in
     *
     * @param query server name portion used to filter down the list to display
     * @return the matched list of the server names
     */
    public List<String> completeServer(final String query) {
        if (log.isDebugEnabled()) {
            log.debug("completeServer -> query: " + query);
        }

        // Display names are loaded only on the first call and then reused for the rest of the
        // view, so servers added later are not offered.
        if (this.serverNames == null) {
            this.serverNames = this.getServerService().findAllServerDisplayNames();
        }

        // Filtering works on a copy so the cached name list stays whole for later queries.
        final List<String> result = new ArrayList<>(this.serverNames);

        if (StringUtils.isNotBlank(query)) {
            CollectionUtils.filter(result, new StartWithPredicate(query));

            // When a non-blank query matches no server, the environment list is cleared too, so
            // completeEnvironment returns nothing until a server is chosen again.
            if (result.isEmpty()) {
                this.environmentNames = null;
            }
        }

        return result;
    }

    public void onServerSelect(final SelectEvent<String> event) {
        if (log.isDebugEnabled()) {
            log.debug("onServerSelect");
        }

        // A blank selection leaves environmentNames as it was, including a list from an earlier
        // server.
        if (StringUtils.isNotBlank(event.getObject())) {
            this.environmentNames = new ArrayList<>();

            for (final Environment environment : this.getEnvironmentService()
                    .loadEnvironmentsByServerDisplayName(event.getObject())) {
                // Each environment on the server is checked against the selected project for
                // PROJECT_ENV_CREATE; environments failing the check are left out of the list.
                if (this.getSecurityService().isCurrentUserAuthorized(getSelectedProject(), environment,
                        Permissions.PROJECT_ENV_CREATE)) {
                    environmentNames.add(environment.getName());
                }
            }
        }
    }

    /**
     * Method will build a list to display for auto-completion when the Target field
     * is filled in along with a specific server
     *
     * @param query environment name portion used to filter down the list to display
     * @return the matched list of the environment names
     */
    public List<String> completeEnvironment(final String query) {
        if (log.isDebugEnabled()) {
            log.debug("completeEnvironment -> query: " + query);
        }

        final List<String> result = new ArrayList<String>();

        // Before any server is selected, or after completeServer cleared the list, the result is
        // an empty list and never null.
        if (this.environmentNames != null) {
            result.addAll(this.environmentNames);

            if (StringUtils.isNotBlank(query)) {
                CollectionUtils.filter(result, new StartWithPredicate(query));
            }
        }

        return result;
    }
}
