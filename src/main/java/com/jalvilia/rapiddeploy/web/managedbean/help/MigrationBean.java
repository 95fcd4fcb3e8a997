/*
 * Backing bean for a migration page that offers project and version autocompletion and a migrate
 * action. Projects are loaded once per view, on init or on the first completion request, and kept
 * in the bean through the ProjectSelector accessors. The migrate action only posts a warning that
 * no migration service is available.
 */
package com.jalvilia.rapiddeploy.web.managedbean.help;

import com.jalvilia.rapiddeploy.domain.Message;
import com.jalvilia.rapiddeploy.domain.Severity;
import com.jalvilia.rapiddeploy.domain.deploy.Project;
import com.jalvilia.rapiddeploy.service.admin.ProjectService;
import com.jalvilia.rapiddeploy.utilities.collections.StartWithPredicate;
import com.jalvilia.rapiddeploy.web.managedbean.AbstractBackingBean;
import com.jalvilia.rapiddeploy.web.managedbean.project.ProjectSelector;

import jakarta.faces.event.ActionEvent;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Component;

@Component("migrationBean")
@Scope(value = "view", proxyMode = ScopedProxyMode.TARGET_CLASS)
public class MigrationBean extends AbstractBackingBean implements ProjectSelector {

    private static final long serialVersionUID = -6402604369818407102L;

    private static final Log log = LogFactory.getLog(MigrationBean.class);
    /**
     * Starts empty so the bound input has a non-null value.
     */
    private String fromVersion = "";
    private Collection<Project> projects;
    private Project selectedProject;

    public MigrationBean() {
    }

    public String getFromVersion() {
        return fromVersion;
    }

    public void setFromVersion(String fromVersion) {
        this.fromVersion = fromVersion;
    }

    /**
     * Only logs; it changes no state.
     */
    public void setMotdActionListener(ActionEvent event) {
        if (log.isDebugEnabled()) {
            log.debug("setMotdActionListener");
        }
    }

    @Override
    public Collection<Project> getProjects() {
        return projects;
    }

    @Override
    public void setProjects(Collection<Project> projects) {
        this.projects = projects;
    }

    @Override
    public Project getSelectedProject() {
        return selectedProject;
    }

    @Override
    public void setSelectedProject(Project selectedProject) {
        this.selectedProject = selectedProject;
    }

    @Override
    protected void init() {
        if (log.isDebugEnabled()) {
            log.debug("Inititializing SystemInfoBean.");
        }
        // Fills the project list up front, so completion requests in this view usually find it
        // already set.
        loadProjects();
    }

    public List<String> completeVersion(String query) {
        if (log.isDebugEnabled()) {
            log.debug("completeVersion -> query: " + query);
        }
        List<String> fromVersions = new ArrayList<String>();
        if (!StringUtils.isEmpty(query)) {
            CollectionUtils.filter(fromVersions, new StartWithPredicate(query));
        }

        return fromVersions;
    }

    public void migrate(ActionEvent event) {
        List<Message> msgs = new ArrayList<Message>();
        try {
            msgs.add(new Message(Severity.WARNING, "Migrate Application", "There is no migration service currently available."));
        } catch (Exception ex) {
            log.error(ex.getMessage(), ex);
            msgs.add(new Message(Severity.ERROR, "Migrate Application", "ERROR"
                    + (ex.getCause() != null ? ExceptionUtils.getRootCauseMessage(ex) : ex.getMessage())));
        }
        // The single warning, or an error built from the root cause, is shown as a faces message.
        super.convertMessages(msgs);
    }

    @Override
    public List<String> completeProject(String query) {
        if (log.isDebugEnabled()) {
            log.debug("completeProject -> query: " + query);
        }
        // Loads nothing when the list is already set, so projects added after the view opened are
        // not offered.
        loadProjects();

        List<String> projectsNames = new ArrayList<String>();
        // The "All projects" entry is first and goes through the same filter, so a query it
        // doesn't start with drops it.
        projectsNames.add("All projects");
        for (Project project : getProjects()) {
            projectsNames.add(project.getName());
        }
        // A null or empty query returns every name; otherwise StartWithPredicate built from the
        // query removes the entries that don't match.
        if (!StringUtils.isEmpty(query)) {
            CollectionUtils.filter(projectsNames, new StartWithPredicate(query));
        }

        return projectsNames;
    }

    @Override
    public void loadProjects() {
        if (log.isDebugEnabled()) {
            log.debug("loadProjects");
        }
        // Only a null list triggers a load; an empty loaded list counts as loaded.
        if (getProjects() == null) {
            ProjectService projectService = getProjectService();
            Collection<Project> projects = projectService.findAll(true);
            // Stores the list sorted by the project service, which sets the order of the
            // completion entries after "All projects".
            setProjects(projectService.sortProjects(projects));
        }
    }
}
