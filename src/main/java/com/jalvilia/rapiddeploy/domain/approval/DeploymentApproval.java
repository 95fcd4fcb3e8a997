package com.jalvilia.rapiddeploy.domain.approval;

import jakarta.persistence.Entity;

/**
 * Approval of a deployment.
 */
@Entity
public class DeploymentApproval extends Approval {

	private static final long serialVersionUID = 1L;

	private String nodeName;

	private String environmentName;

	private String projectName;

	private String version;

	private String applicationName;

	public String getNodeName() {
		return nodeName;
	}

	public void setNodeName(String nodeName) {
		this.nodeName = nodeName;
	}

	public String getEnvironmentName() {
		return environmentName;
	}

	public void setEnvironmentName(String environmentName) {
		this.environmentName = environmentName;
	}

	public String getProjectName() {
		return projectName;
	}

	public void setProjectName(String projectName) {
		this.projectName = projectName;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getApplicationName() {
		return applicationName;
	}

	public void setApplicationName(String applicationName) {
		this.applicationName = applicationName;
	}
}
