/*
 * Base for the project editor beans. After construction it copies the id, editor and project from
 * a "projectEditorBean" in the current view map, then calls the subclass init hook. It also falls
 * back to request parameters for the id and editor, and turns domain Messages into JSF messages.
 */
package com.jalvilia.rapiddeploy.web.managedbean.project.editor;

import com.jalvilia.rapiddeploy.domain.Message;
import com.jalvilia.rapiddeploy.domain.Severity;
import com.jalvilia.rapiddeploy.domain.deploy.Project;
import com.jalvilia.rapiddeploy.faces.FacesUtils;
import com.jalvilia.rapiddeploy.service.admin.ProjectService;
import com.jalvilia.rapiddeploy.utilities.spring.AppContext;

import jakarta.annotation.PostConstruct;
import jakarta.faces.application.FacesMessage;
import jakarta.faces.context.FacesContext;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public abstract class AbstractProjectEditorBean implements Serializable {
	
	private static final long serialVersionUID = 1L;

	private String id;
	private String editor;
	private Project project;
	
	@PostConstruct
	public void initBean() {
		
		FacesContext fc = FacesContext.getCurrentInstance();
		// Each link is checked because there may be no FacesContext or view root yet; the project
		// then stays null.
		if(fc != null && fc.getViewRoot() != null && fc.getViewRoot().getViewMap() != null) {
			Map<String, Object> viewMap = fc.getViewRoot().getViewMap();
			if(viewMap.containsKey("projectEditorBean")) {
				ProjectEditorBean peBean = (ProjectEditorBean)viewMap.get("projectEditorBean");
				setId(peBean.getId());
				setEditor(peBean.getEditor());
				setProject(peBean.getProject());
			}
		}
		// Runs even when nothing was copied, so init implementations must cope with a null
		// project.
		init();
	}

	protected abstract void init();

	/**
	 * Reads the "id" request parameter only while the field is blank; a non-blank value is kept
	 * afterwards.
	 */
	public String getId() {
		if(StringUtils.isBlank(id)) {
			id = FacesUtils.getParameterString("id");
		}
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	/**
	 * Uses the same lazy fallback as getId, defaulting to "general" when the parameter is blank
	 * too; the default is stored, so the parameter is not read again.
	 */
	public String getEditor() {
		if(StringUtils.isBlank(editor)) {
			editor = FacesUtils.getParameterString("editor");
			if(StringUtils.isBlank(editor)) {
				editor = "general";
			}
		}
		return editor;
	}

	public void setEditor(String editor) {
		this.editor = editor;
	}

	public void setProject(Project project) {
		this.project = project;
	}
	
	public Project getProject() {
		return project;
	}

	protected void convertMessages(List<Message> msgs) {

		if(msgs == null || msgs.isEmpty()) {
			return;
		}
		
		for(Message message : msgs) {
			convertMessage(message);
		}
	}

	protected void convertMessage(Message message) {
		if(message != null) {
			// Each domain severity maps to the JSF severity of the same name, and any other value
			// adds no message.
			switch(message.getSeverity()) {
			case INFO:
				FacesUtils.addMessage(FacesMessage.SEVERITY_INFO, message.getSummary(), message.getDetail());
				break;
			case WARNING:
				FacesUtils.addMessage(FacesMessage.SEVERITY_WARN, message.getSummary(), message.getDetail());
				break;
			case ERROR:
				FacesUtils.addMessage(FacesMessage.SEVERITY_ERROR, message.getSummary(), message.getDetail());
				break;
			case FATAL:
				FacesUtils.addMessage(FacesMessage.SEVERITY_FATAL, message.getSummary(), message.getDetail());
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Looked up from the Spring context on every call instead of being held in a field.
	 */
	protected ProjectService getProjectService() {
		return AppContext.get().getBean("projectService", ProjectService.class);
	}
	
}
