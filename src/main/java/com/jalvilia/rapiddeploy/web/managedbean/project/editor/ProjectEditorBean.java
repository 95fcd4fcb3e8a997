/*
 * Decides which project and which editor page a view shows, from bean properties or the "id" and
 * "editor" request parameters. It loads that project through the project service once the bean is
 * constructed. The three flags passed to the service depend on the editor. The bean also supplies
 * project names for autocompletion; these are fetched once and cached for the view.
 */
package com.jalvilia.rapiddeploy.web.managedbean.project.editor;

import com.jalvilia.rapiddeploy.domain.deploy.Project;
import com.jalvilia.rapiddeploy.faces.FacesUtils;
import com.jalvilia.rapiddeploy.service.admin.ProjectService;
import com.jalvilia.rapiddeploy.utilities.collections.StartWithPredicate;
import com.jalvilia.rapiddeploy.utilities.spring.AppContext;

import jakarta.annotation.PostConstruct;
import jakarta.faces.application.FacesMessage;
import jakarta.faces.context.FacesContext;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.primefaces.PrimeFaces;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.stereotype.Component;

/**
 * Base Project Editor bean that obtains the current project based on the
 * request parameters and the current active editor.
 */
@Component("projectEditorBean")
@Scope(value="view", proxyMode=ScopedProxyMode.TARGET_CLASS)
public class ProjectEditorBean implements Serializable {

	private static final long serialVersionUID = 1L;
	
	private static final Log log = LogFactory.getLog(ProjectEditorBean.class);
	
	/**
	 * The project name; it is also compared with the loaded project's name to avoid reloading.
	 */
	private String id;
	
	private String editor;
	
	private Project project;
	
	private Collection<String> projects;
	
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	/**
	 * Falls back to the "editor" request parameter, then to "general". The result is kept, so a
	 * later parameter change within the same view is ignored.
	 */
	public String getEditor() {
		if (StringUtils.isBlank(editor)) {
			editor = FacesUtils.getParameterString("editor");
			if (StringUtils.isBlank(editor)) {
				editor = "general";
			}
		}
		return editor;
	}

	public void setEditor(String editor) {
		this.editor = editor;
	}
	
	@PostConstruct
	public void initBean() {
		if (StringUtils.isBlank(id)) {
			id = FacesUtils.getParameterString("id");
		}
		if (StringUtils.isNotBlank(id)) {
			try {
				// Reloads only when no project is held or the held one has a different name.
				if (project == null || !project.getName().equals(id)){
					// Orchestration and classpath pass true as the first flag, scm as the second
					// and artifact as the third; build and any other editor pass all false.
					if ("orchestration".equals(getEditor())
							|| "classpath".equals(getEditor())) {
						project = getProjectService().loadProjectByName(id, true, false, false);
					} else if ("scm".equals(getEditor())) {
						project = getProjectService().loadProjectByName(id, false, true, false);
					} else if ("artifact".equals(getEditor())) {
						project = getProjectService().loadProjectByName(id, false, false, true);
					} else if ("build".equals(getEditor())) {
						project = getProjectService().loadProjectByName(id, false, false, false);
					} else {
						project = getProjectService().loadProjectByName(id, false, false, false);
					}
				}
				
			} catch (EmptyResultDataAccessException nre) {
				// An unknown name produces a warning message and clears the project and id.
				// PrimeFaces is then asked to re-render ":menuAndEditor".
				log.warn(nre.getMessage());
				FacesContext context = FacesContext.getCurrentInstance();	
				context.addMessage(null, new FacesMessage(FacesMessage.SEVERITY_WARN, "Unable to load project", "Project named [" + id + "] cannot be loaded.") );
				project = null;
				id = null;
				PrimeFaces.current().ajax().update(":menuAndEditor");
			}
		} else {
			// With no id at all, an info message is shown and the same reset is done.
			FacesContext context = FacesContext.getCurrentInstance();	
			context.addMessage(null, new FacesMessage(FacesMessage.SEVERITY_INFO, "Project not selected", "Please select a project."));
			project = null;
			id = null;
			PrimeFaces.current().ajax().update(":menuAndEditor");
		}
	}
	
	public Collection<String> completeProject(String query) {
		if(log.isDebugEnabled()){
			log.debug("comleteProject -> query: " + query);
		}
		// Copies the names so that filtering never alters the cached list.
		Collection<String> names = new ArrayList<String>();
		if (getProjects() != null){
			names.addAll(getProjects());
		}
		// A null or empty query returns every name; otherwise only names accepted by a
		// StartWithPredicate built from the query are kept.
		if (!StringUtils.isEmpty(query)){
			CollectionUtils.filter(names, new StartWithPredicate(query));
		}
	    return names;
	}

	public void setProjects(List<String> projects) {
		this.projects = projects;
	}
	
	public Collection<String> getProjects(){
		// A null result from the service leaves the field null, so the next call asks again.
		if (projects == null) {
			setProjects(getProjectService().findAllProjectNames());
		}
		return projects;
	}
	
	public void setProject(Project project) {
		this.project = project;
	}

	public Project getProject() {
		return project;
	}
	
	protected ProjectService getProjectService() {
		// Looks the service up in the application context on every call instead of holding a
		// reference.
		return AppContext.get().getBean("projectService", ProjectService.class);
	}
	
}
