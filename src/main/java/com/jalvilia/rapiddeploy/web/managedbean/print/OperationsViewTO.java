/*
 * Serializable holder passed through the session to the operations view print page, carrying
 * servers, environments, targets, projects, versions and dependencies as already-serialized JSON
 * strings. No parsing or validation happens here; each value is stored and returned unchanged, and
 * any field not set stays null.
 */
package com.jalvilia.rapiddeploy.web.managedbean.print;

import java.io.Serializable;

public class OperationsViewTO implements Serializable {

	private static final long serialVersionUID = 3416921723616278258L;

	/**
	 * Strings rather than objects, so the session only holds plain text.
	 */
	private String serversJSON;
	private String environmentsJSON;
	private String targetsJSON;
	private String projectsJSON;
	private String versionsJSON;
	private String dependenciesJSON;

	public String getServersJSON() {
		return serversJSON;
	}

	public void setServersJSON(String serversJSON) {
		this.serversJSON = serversJSON;
	}

	public String getEnvironmentsJSON() {
		return environmentsJSON;
	}

	public void setEnvironmentsJSON(String environmentsJSON) {
		this.environmentsJSON = environmentsJSON;
	}

	public String getTargetsJSON() {
		return targetsJSON;
	}

	public void setTargetsJSON(String targetsJSON) {
		this.targetsJSON = targetsJSON;
	}

	public String getProjectsJSON() {
		return projectsJSON;
	}

	public void setProjectsJSON(String projectsJSON) {
		this.projectsJSON = projectsJSON;
	}

	public String getVersionsJSON() {
		return versionsJSON;
	}

	public void setVersionsJSON(String versionsJSON) {
		this.versionsJSON = versionsJSON;
	}

	public String getDependenciesJSON() {
		return dependenciesJSON;
	}

	public void setDependenciesJSON(String dependenciesJSON) {
		this.dependenciesJSON = dependenciesJSON;
	}
}
