/*
 * Request-scoped Spring bean, reached through a class-based proxy, that keeps a collection of
 * projects and the selected project for a project selector. loadProjects fills the collection from
 * the project service and clears the selection. completeProject turns the current collection into
 * name suggestions for autocompletion. The accessors log sizes and names at debug level.
 */
package com.jalvilia.rapiddeploy.web.managedbean.project;

import com.jalvilia.rapiddeploy.domain.deploy.Project;
import com.jalvilia.rapiddeploy.utilities.collections.StartWithPredicate;
import com.jalvilia.rapiddeploy.web.managedbean.AbstractBackingBean;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Component;

@Component("projectBean")
@Scope(value = "request", proxyMode = ScopedProxyMode.TARGET_CLASS)
public class ProjectBean extends AbstractBackingBean implements ProjectSelector {

	/**
	 * default serial number
	 */
	private static final long serialVersionUID = 6884803182442380922L;

	private static final Log log = LogFactory.getLog(ProjectBean.class);

	/**
	 * Starts as an empty HashSet, so completeProject returns an empty list before loadProjects
	 * runs. The iteration order of a HashSet is not defined.
	 */
	private Collection<Project> projects = new HashSet<Project>();

	private Project selectedProject = null;

	@Override
	protected void init() {
		// Not in use
	}

	@Override
	public void loadProjects() {
		this.setProjects(getProjectService().findAll(true));
		this.setSelectedProject(null);
	}

	/**
	 * Rebuilds the name list on every call. A null or empty query returns all names. Otherwise the
	 * list is filtered in place, keeping only names accepted by StartWithPredicate for the query.
	 */
	@Override
	public List<String> completeProject(String query) {
		if (log.isDebugEnabled()) {
			log.debug("comnpleteProject -> query: " + query);
		}
		List<String> projectsNames = new ArrayList<String>();
		for (Project project : getProjects()) {
			projectsNames.add(project.getName());
		}
		if (!StringUtils.isEmpty(query)) {
			CollectionUtils.filter(projectsNames, new StartWithPredicate(query));
		}
		return projectsNames;
	}

	@Override
	public void setProjects(final Collection<Project> projects) {
		// Logs before the assignment, so the reported size is that of the collection being
		// replaced.
		logProjectListSize("setProjects");
		this.projects = projects;
	}

	@Override
	public Collection<Project> getProjects() {
		logProjectListSize("getProjects");
		return projects;
	}

	private void logProjectListSize(String methodName) {
		if (log.isDebugEnabled()) {
			if(projects != null) {
				log.debug(methodName + ": " + projects.size());
			} else {
				log.debug(methodName + ": null");
			}
			
		}
	}

	@Override
	public void setSelectedProject(final Project selectedProject) {
		this.selectedProject = selectedProject;
		// Logs after the assignment, so the new selection's name is reported.
		logSelectedProject("setSelectedProject");
	}

	@Override
	public Project getSelectedProject() {
		logSelectedProject("getSelectedProject");
		return selectedProject;
	}

	private void logSelectedProject(String methodName) {
		if (log.isDebugEnabled()) {
			if (selectedProject != null) {
				log.debug(methodName + ": " + selectedProject.getName());
			} else {
				log.debug(methodName + ": null");
			}
		}
	}

}
