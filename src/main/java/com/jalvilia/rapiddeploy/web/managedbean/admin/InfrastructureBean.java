/*
 * A view-scoped JSF backing bean for the administration infrastructure list: a lazily loaded
 * server table, with nested environment rows per server and nested project rows per environment.
 * The five filter strings live in the HTTP session under fixed keys, and every lazy model reads
 * them on each load, so the table follows whatever filters are stored there. Two sets track which
 * rows are expanded, keyed by server displayname and environment id, and the expandedAll flag
 * fills them as rows render. The selected server, environment or project drives the detail
 * redirects and deletes. When a server's plugin handlers fail to load, upgradeId is set and the
 * confirm dialog is refreshed, and upgradeButtonActionListener then upgrades that server or all
 * server plugins.
 */
package com.jalvilia.rapiddeploy.web.managedbean.admin;

import com.jalvilia.rapiddeploy.domain.deploy.Environment;
import com.jalvilia.rapiddeploy.domain.deploy.Project;
import com.jalvilia.rapiddeploy.domain.deploy.Server;
import com.jalvilia.rapiddeploy.exceptions.RapidDeployException;
import com.jalvilia.rapiddeploy.faces.FacesUtils;
import com.jalvilia.rapiddeploy.service.plugin.provide.CloudProviderHandlerFactory;
import com.jalvilia.rapiddeploy.service.plugin.transport.TransportHandlerFactory;
import com.jalvilia.rapiddeploy.web.managedbean.AbstractBackingBean;
import com.jalvilia.rapiddeploy.web.model.ArrayListLazyDataModel;
import com.jalvilia.rapiddeploy.web.model.EnvironmentLazyDataModel;
import com.jalvilia.rapiddeploy.web.model.ServerLazyDataModel;

import jakarta.faces.event.ActionEvent;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Strings;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.primefaces.PrimeFaces;
import org.primefaces.event.ToggleEvent;
import org.primefaces.model.LazyDataModel;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Component;

/**
 * Spring registers the bean under this name with the "view" scope and a class-based proxy, so each
 * view has its own instance. The model caches, expansion sets and selections below last only as
 * long as the view, while the filters outlast it in the session.
 */
@Component("infrastructureBean")
@Scope(value = "view", proxyMode = ScopedProxyMode.TARGET_CLASS)
public class InfrastructureBean extends AbstractBackingBean {

    /**
     * These are the session keys for the five filter strings. They are read and written only
     * through the matching getter and setter pairs below.
     */
    private static final String INFRASTRUCTURE_PROJECT_FILTER = "infrastructure-project-filter";
    private static final String INFRASTRUCTURE_ENV_TYPE_FILTER = "infrastructure-env-type-filter";
    private static final String INFRASTRUCTURE_ENVIRONMENT_FILTER = "infrastructure-environment-filter";
    private static final String INFRASTRUCTURE_HOSTNAME_FILTER = "infrastructure-hostname-filter";
    private static final String INFRASTRUCTURE_SERVER_FILTER = "infrastructure-server-filter";
    private static final long serialVersionUID = 1680582571521576979L;

    private static final Log log = LogFactory.getLog(InfrastructureBean.class);

    /**
     * This is the view that upgradeButtonActionListener forwards to when there is no server detail
     * page to show.
     */
    public static final String LIST_FORWARD = "/secured/administration/infrastructure/infrastructureList";

    /**
     * Holds the displayname of a server whose plugin handlers failed to load in
     * redirectToDetailForm. While it is non-blank, the upgrade button updates the selected server
     * instead of upgrading every server's plugins.
     */
    private String upgradeId = null;
    private boolean purgePluginData = false;
    /**
     * While true, isRowExpanded adds each row it renders to the expansion sets. Switching it off
     * does not collapse rows already added; only collapseAll empties the sets.
     */
    private boolean expandedAll = false;

    private LazyDataModel<Server> lazyServerModel;
    /**
     * Caches one environment model per server row and one project model per environment row.
     * Repeated EL calls during a render therefore reuse the same model and its paging state. init
     * empties both maps.
     */
    private Map<Server, LazyDataModel<Environment>> lazyEnvironmentModelMap = new HashMap<>();
    private Map<Environment, LazyDataModel<Project>> lazyEnvironmentProjectModelMap = new HashMap<>();

    /**
     * Rows are tracked by displayname and id rather than by object, so a reloaded row with the
     * same displayname or id stays expanded.
     */
    private final Set<String> expandedServerRows = new HashSet<>();
    private final Set<Integer> expandedEnvironmentRows = new HashSet<>();
    private Server selectedServer = null;
    private Environment selectedEnvironment = null;
    private Project selectedProject = null;
    /**
     * Holds the multi-selection used by deleteServersActionListener. It is reset to null by init
     * and after a bulk delete.
     */
    private Server[] selectedServers = null;

    public InfrastructureBean() {
        super();
        // Restores messages saved by FacesUtils.saveFacesMessages, which
        // upgradeButtonActionListener calls just before it forwards. Messages produced before the
        // forward can then be shown by the bean built for the target view.
        FacesUtils.restoreFacesMessages();
    }

    @Override
    protected void init() {
        lazyEnvironmentModelMap.clear();
        lazyEnvironmentProjectModelMap.clear();
        setSelectedServers(null);
        setLazyServerModel(new ServerLazyDataModel("infrastructure-servers") {
            private static final long serialVersionUID = 7344171679339329845L;

            @Override
            public List<Server> load(int first, int pageSize) {
                if (StringUtils.isNotBlank(getServerFilter())) {
                    filters.put("displayname", getServerFilter());
                } else {
                    filters.remove("displayname");
                }
                if (StringUtils.isNotBlank(getHostnameFilter())) {
                    filters.put("hostname", getHostnameFilter());
                } else {
                    filters.remove("hostname");
                }
                if (StringUtils.isNotBlank(getEnvironmentFilter())) {
                    filters.put("environments.name", getEnvironmentFilter());
                } else {
                    filters.remove("environments.name");
                }
                if (StringUtils.isNotBlank(getEnvTypeFilter())) {
                    filters.put("environments.envTypeName", getEnvTypeFilter());
                } else {
                    filters.remove("environments.envTypeName");
                }
                if (StringUtils.isNotBlank(getProjectFilter())) {
                    filters.put("projects.name", getProjectFilter());
                } else {
                    filters.remove("projects.name");
                }
                return super.load(first, pageSize);
            }
        });
    }

    public LazyDataModel<Server> getLazyServerModel() {
        return lazyServerModel;
    }

    public void setLazyServerModel(LazyDataModel<Server> lazyServerModel) {
        this.lazyServerModel = lazyServerModel;
    }

    /**
     * Returns the cached model for this server or builds and caches a new one. A null server
     * yields null and is never cached. The server name and hostname filters are not applied here;
     * only the environment, environment type and project filters are, against the environment's
     * own fields.
     */
    public LazyDataModel<Environment> getLazyEnvironmentModel(Server server) {
        LazyDataModel<Environment> lazyEnvironmentModel = lazyEnvironmentModelMap.get(server);
        if (lazyEnvironmentModel == null && server != null) {
            lazyEnvironmentModel = new EnvironmentLazyDataModel("infrastructure-environments",
                    server) {
                private static final long serialVersionUID = 7344171679339329845L;

                @Override
                public List<Environment> load(int first, int pageSize) {
                    if (StringUtils.isNotBlank(getEnvironmentFilter())) {
                        filters.put("name", getEnvironmentFilter());
                    } else {
                        filters.remove("name");
                    }
                    if (StringUtils.isNotBlank(getEnvTypeFilter())) {
                        filters.put("envTypeName", getEnvTypeFilter());
                    } else {
                        filters.remove("envTypeName");
                    }
                    if (StringUtils.isNotBlank(getProjectFilter())) {
                        filters.put("projects.name", getProjectFilter());
                    } else {
                        filters.remove("projects.name");
                    }
                    return super.load(first, pageSize);
                }
            };
            lazyEnvironmentModelMap.put(server, lazyEnvironmentModel);
        }
        return lazyEnvironmentModel;
    }

    /**
     * Fetches the environment's projects once, when the model is first built. Projects added later
     * appear only after init clears the cache. A null environment yields null.
     */
    public LazyDataModel<Project> getLazyEnvironmentProjectModel(Environment environment) {
        LazyDataModel<Project> lazyEnvironmentProjectModel = lazyEnvironmentProjectModelMap.get(environment);
        if (lazyEnvironmentProjectModel == null && environment != null) {
            final List<Project> environmentProjects = getEnvironmentService().getProjects(environment);
            lazyEnvironmentProjectModel = new ArrayListLazyDataModel<Project>(
                    "infrastructure-projects", environmentProjects) {
                private static final long serialVersionUID = 1L;

                @Override
                public List<Project> load(int first, int pageSize) {
                    // Filtering runs after paging, on the page super.load returns, so a page can
                    // show fewer rows than pageSize. For example, with a page size of 10 and a
                    // filter of "api", a full page of 10 projects where 3 names contain "api" in
                    // any case shows 3 rows. When the filter is active, a project with a null name
                    // is also removed.
                    List<Project> projects = super.load(first, pageSize);
                    if (StringUtils.isNotBlank(getProjectFilter())) {
                        final Iterator<Project> iterator = projects.iterator();
                        while (iterator.hasNext()) {
                            if (!Strings.CI.contains(iterator.next().getName(),
                                    getProjectFilter())) {
                                iterator.remove();
                            }
                        }
                        return projects;
                    } else {
                        return projects;
                    }
                }
            };
            lazyEnvironmentProjectModelMap.put(environment, lazyEnvironmentProjectModel);
        }
        return lazyEnvironmentProjectModel;
    }

    /**
     * The table calls this for each row it renders. Servers with a blank displayname and
     * environments with a null id are never expanded, and any other object returns false. While
     * expandedAll is set, asking about a row also marks it as expanded.
     */
    public boolean isRowExpanded(Object object) {
        if (object instanceof Server server && StringUtils.isNotBlank(server.getDisplayname())) {
            if (isExpandedAll()) {
                expandedServerRows.add(server.getDisplayname());
            }
            return expandedServerRows.contains(server.getDisplayname());
        } else if (object instanceof Environment environment && environment.getId() != null) {
            if (isExpandedAll()) {
                expandedEnvironmentRows.add(environment.getId());
            }
            return expandedEnvironmentRows.contains(environment.getId());
        } else {
            return false;
        }
    }

    /**
     * Flips a row's membership in its expansion set: if remove finds the key the row collapses,
     * otherwise the key is added. expandedAll is switched off first so the next render does not
     * re-add a row just collapsed. For example, after expandAll, toggling server "web01" removes
     * it and it stays collapsed.
     */
    public void onRowToggle(ToggleEvent event) {
        if (log.isDebugEnabled()) {
            log.debug("onRowToggle");
        }
        if (event != null) {
            if (event.getData() instanceof Server) {
                setExpandedAll(false);
                final Server server = (Server) event.getData();
                if (StringUtils.isNotBlank(server.getDisplayname())
                        && !expandedServerRows.remove(server.getDisplayname())) {
                    expandedServerRows.add(server.getDisplayname());
                }
            }
            if (event.getData() instanceof Environment) {
                setExpandedAll(false);
                final Environment environment = (Environment) event.getData();
                if (environment.getId() != null && !expandedEnvironmentRows.remove(environment.getId())) {
                    expandedEnvironmentRows.add(environment.getId());
                }
            }
        }
    }

    public Server getSelectedServer() {
        return selectedServer;
    }

    public void setSelectedServer(Server selectedServer) {
        this.selectedServer = selectedServer;
    }

    public Environment getSelectedEnvironment() {
        return selectedEnvironment;
    }

    public void setSelectedEnvironment(Environment selectedEnvironment) {
        this.selectedEnvironment = selectedEnvironment;
    }

    public Project getSelectedProject() {
        return selectedProject;
    }

    public void setSelectedProject(Project selectedProject) {
        this.selectedProject = selectedProject;
    }

    public Server[] getSelectedServers() {
        return selectedServers;
    }

    public void setSelectedServers(Server[] selectedServers) {
        this.selectedServers = selectedServers;
    }

    public String getUpgradeId() {
        return upgradeId;
    }

    public void setUpgradeId(String upgradeId) {
        this.upgradeId = upgradeId;
    }

    public boolean isPurgePluginData() {
        return purgePluginData;
    }

    public void setPurgePluginData(boolean purgePluginData) {
        this.purgePluginData = purgePluginData;
    }

    public String getServerFilter() {
        // A missing session value is stored as an empty string, so this getter never returns null.
        // The other four filter getters follow the same rule.
        String serverFilter = (String) FacesUtils.getObjectFromSession(INFRASTRUCTURE_SERVER_FILTER);
        if (serverFilter == null) {
            serverFilter = StringUtils.EMPTY;
            setServerFilter(serverFilter);
        }
        return serverFilter;
    }

    /**
     * A null value removes the session key instead of storing null. clearFilters relies on this;
     * the next get recreates the key as an empty string.
     */
    public void setServerFilter(String serverFilter) {
        if (serverFilter != null) {
            FacesUtils.putObjectOnSession(INFRASTRUCTURE_SERVER_FILTER, serverFilter);
        } else {
            FacesUtils.removeObjectFromSession(INFRASTRUCTURE_SERVER_FILTER);
        }
    }

    public String getHostnameFilter() {
        String hostnameFilter = (String) FacesUtils.getObjectFromSession(INFRASTRUCTURE_HOSTNAME_FILTER);
        if (hostnameFilter == null) {
            hostnameFilter = StringUtils.EMPTY;
            setHostnameFilter(hostnameFilter);
        }
        return hostnameFilter;
    }

    public void setHostnameFilter(String hostnameFilter) {
        if (hostnameFilter != null) {
            FacesUtils.putObjectOnSession(INFRASTRUCTURE_HOSTNAME_FILTER, hostnameFilter);
        } else {
            FacesUtils.removeObjectFromSession(INFRASTRUCTURE_HOSTNAME_FILTER);
        }
    }

    public String getEnvironmentFilter() {
        String environmentFilter = (String) FacesUtils.getObjectFromSession(INFRASTRUCTURE_ENVIRONMENT_FILTER);
        if (environmentFilter == null) {
            environmentFilter = StringUtils.EMPTY;
            setEnvironmentFilter(environmentFilter);
        }
        return environmentFilter;
    }

    public void setEnvironmentFilter(String environmentFilter) {
        if (environmentFilter != null) {
            FacesUtils.putObjectOnSession(INFRASTRUCTURE_ENVIRONMENT_FILTER, environmentFilter);
        } else {
            FacesUtils.removeObjectFromSession(INFRASTRUCTURE_ENVIRONMENT_FILTER);
        }
    }

    public String getEnvTypeFilter() {
        String envTypeFilter = (String) FacesUtils.getObjectFromSession(INFRASTRUCTURE_ENV_TYPE_FILTER);
        if (envTypeFilter == null) {
            envTypeFilter = StringUtils.EMPTY;
            setEnvTypeFilter(envTypeFilter);
        }
        return envTypeFilter;
    }

    public void setEnvTypeFilter(String envTypeFilter) {
        if (envTypeFilter != null) {
            FacesUtils.putObjectOnSession(INFRASTRUCTURE_ENV_TYPE_FILTER, envTypeFilter);
        } else {
            FacesUtils.removeObjectFromSession(INFRASTRUCTURE_ENV_TYPE_FILTER);
        }
    }

    public String getProjectFilter() {
        String projectFilter = (String) FacesUtils.getObjectFromSession(INFRASTRUCTURE_PROJECT_FILTER);
        if (projectFilter == null) {
            projectFilter = StringUtils.EMPTY;
            setProjectFilter(projectFilter);
        }
        return projectFilter;
    }

    public void setProjectFilter(String projectFilter) {
        if (projectFilter != null) {
            FacesUtils.putObjectOnSession(INFRASTRUCTURE_PROJECT_FILTER, projectFilter);
        } else {
            FacesUtils.removeObjectFromSession(INFRASTRUCTURE_PROJECT_FILTER);
        }
    }

    /**
     * Also switches off expandedAll, but rows already in the expansion sets stay expanded.
     */
    public void clearFilters() {
        setServerFilter(null);
        setHostnameFilter(null);
        setEnvironmentFilter(null);
        setEnvTypeFilter(null);
        setProjectFilter(null);
        setExpandedAll(false);
    }

    public boolean isExpandedAll() {
        return expandedAll;
    }

    public void setExpandedAll(boolean expandedAll) {
        this.expandedAll = expandedAll;
    }

    /**
     * Only sets the flag. Rows join the expansion sets lazily as isRowExpanded renders them.
     */
    public void expandAll(ActionEvent event) {
        setExpandedAll(true);
    }

    /**
     * Empties both sets as well as the flag, because rows added while expandedAll was on would
     * otherwise stay expanded.
     */
    public void collapseAll(ActionEvent event) {
        setExpandedAll(false);
        expandedServerRows.clear();
        expandedEnvironmentRows.clear();
    }

    public void upgradeButtonActionListener(ActionEvent event) {
        if (log.isDebugEnabled()) {
            log.debug("upgradeButtonActionListener");
        }
        // upgradeId only has to be non-blank; the server that is updated is the current
        // selectedServer. Without that pair, plugins are upgraded for all servers and the view
        // returns to the list.
        if (StringUtils.isNotBlank(getUpgradeId()) && getSelectedServer() != null) {
            String forwardPage = LIST_FORWARD;
            // When convertMessagesAndReturn reports success, the forward goes to the server's
            // detail page; otherwise it stays on LIST_FORWARD.
            if (convertMessagesAndReturn(getMigrationService().updateServer(getSelectedServer().getDisplayname(),
                    isPurgePluginData()))) {
                forwardPage = "/secured/administration/server/serverDetail?id=" + getSelectedServer().getDisplayname();
            }
            // Messages are saved before the forward so that the constructor's restore can show
            // them on the target page.
            FacesUtils.saveFacesMessages();
            getSessionMap().remove("currentRequest");
            forward(null, forwardPage, true);
        } else {
            convertMessages(getMigrationService().upgradeServerPlugins(isPurgePluginData()));
            FacesUtils.saveFacesMessages();
            forward(null, LIST_FORWARD, true);
        }
    }

    /**
     * Clears the upgrade state and the purge choice, then re-renders the confirm dialog so it no
     * longer shows the server from the previous attempt.
     */
    public void resetUpgradeId() {
        if (log.isDebugEnabled()) {
            log.debug("resetUpgradeId");
        }
        setUpgradeId(null);
        setPurgePluginData(false);
        PrimeFaces.current().ajax().update(new String[]{"confirmUpgradeDialogId"});
    }

    /**
     * Both targets use faces-redirect so navigation is a client redirect, and both pass the
     * current pageMode on.
     */
    public String redirectToServerCreation(boolean wizard) {
        if (log.isDebugEnabled()) {
            log.debug("redirectToServerCreation");
        }
        if (wizard) {
            return "/secured/administration/server/serverWizardDetail?faces-redirect=true&pageMode=" + pageMode;
        } else {
            return "/secured/administration/server/serverDetail?faces-redirect=true&pageMode=" + pageMode;
        }
    }

    /**
     * When a server is selected, its displayname is passed as srvName for the new environment.
     * Otherwise only pageMode is passed.
     */
    public String redirectToEnvironmentCreation() {
        if (getSelectedServer() != null) {
            return "/secured/administration/environment/environmentDetail?faces-redirect=true&srvName="
                    + getSelectedServer().getDisplayname() + "&pageMode=" + pageMode;
        } else {
            return "/secured/administration/environment/environmentDetail?faces-redirect=true&pageMode=" + pageMode;
        }
    }

    /**
     * Selections are checked in a fixed order: server, then environment, then project. With none
     * selected the result is an empty string. A selected server is checked for loadable plugins
     * unless the page is in create mode and the server's displayname is blank.
     */
    public String redirectToDetailForm() {
        if (log.isDebugEnabled()) {
            log.debug("redirectToDetailForm");
        }
        final StringBuilder action = new StringBuilder();
        if (getSelectedServer() != null) {
            if (!isCreateMode() || StringUtils.isNotBlank(getSelectedServer().getDisplayname())) {
                // Resolve the server's plugin handlers; on failure offer the plugin upgrade dialog instead
                try {
                    // The loaded server and the handlers are discarded; the calls only test
                    // whether the transport handler, and the cloud provider handler when a
                    // provider plugin name is set, can be resolved without a RapidDeployException.
                    final Server loadedServer = getServerService().loadServerByDisplayname(getSelectedServer().getDisplayname(), false, false);
                    TransportHandlerFactory.getTransportImpl(loadedServer);
                    if (StringUtils.isNotBlank(loadedServer.getSelectedCloudProviderPluginName())) {
                        CloudProviderHandlerFactory.getCloudProviderImpl(loadedServer);
                    }
                } catch (RapidDeployException e) {
                    log.error(e.getMessage(), e);
                    addErrorMessage("Error loading project", e);
                    // Records which server needs upgrading, so the confirm dialog's button runs
                    // the single-server branch of upgradeButtonActionListener.
                    setUpgradeId(getSelectedServer().getDisplayname());
                    PrimeFaces.current().ajax().update(new String[]{"confirmUpgradeDialogId"});
                    // Returning null keeps the current view, so the error message and the
                    // refreshed upgrade dialog are shown instead of the detail page.
                    return null;
                }
            }
            action.append("/secured/administration/server/serverDetail").append("?faces-redirect=true")
                    .append("&id=").append(getSelectedServer().getDisplayname()).append("&pageMode=")
                    .append(getPageMode());
        } else if (getSelectedEnvironment() != null) {
            action.append("/secured/administration/environment/environmentDetail").append("?faces-redirect=true")
                    .append("&id=").append(getSelectedEnvironment().getId()).append("&pageMode=")
                    .append(getPageMode());
        } else if (getSelectedProject() != null) {
            action.append("/secured/administration/project/projectDetail").append("?faces-redirect=true")
                    .append("&id=").append(getSelectedProject().getName()).append("&pageMode=")
                    .append(getPageMode());
        }
        return action.toString();
    }

    /**
     * Deletes only the first non-null selection, checked in the order server, environment,
     * project, and then clears it. A server and an environment selected together lose only the
     * server.
     */
    public void deleteActionListener(ActionEvent event) {
        if (log.isDebugEnabled()) {
            log.debug("deleteActionListener");
        }
        if (getSelectedServer() != null) {
            convertMessages(getServerService().deleteServer(getSelectedServer().getDisplayname()));
            setSelectedServer(null);
        } else if (getSelectedEnvironment() != null) {
            convertMessages(getEnvironmentService().deleteEnvironment(getSelectedEnvironment().getId()));
            setSelectedEnvironment(null);
        } else if (getSelectedProject() != null) {
            convertMessages(getProjectService().deleteProject(getSelectedProject().getName()));
            setSelectedProject(null);
        }
    }

    public void deleteServersActionListener(ActionEvent event) {
        if (log.isDebugEnabled()) {
            log.debug("deleteServersActionListener");
        }
        // A null or empty selection does nothing. Each server is set as selectedServer so that
        // deleteActionListener always takes its server branch, which also clears selectedServer
        // after each delete.
        if (!ArrayUtils.isEmpty(getSelectedServers())) {
            for (Server server : getSelectedServers()) {
                setSelectedServer(server);
                deleteActionListener(event);
            }
            setSelectedServers(null);
        }
    }

    public void enableDisableServer(String displayname) {
        // A blank displayname is ignored. Otherwise the service switches the server's enabled
        // state and its messages are shown.
        if (StringUtils.isNotBlank(displayname)) {
            convertMessages(getServerService().enableDisableServer(displayname));
        }
    }

    public void enableDisableEnvironment(Integer id) {
        // A null id is ignored. Otherwise the service switches the environment's enabled state and
        // its messages are shown.
        if (id != null) {
            convertMessages(getEnvironmentService().enableDisableEnvironment(id));
        }
    }

}
