package com.jalvilia.rapiddeploy.domain.job;

import jakarta.persistence.Entity;

/**
 * The promotion of a deployment package of a project.
 */
@Entity
public class PromoteJobRequest extends JobRequest {

	private static final long serialVersionUID = 1L;

	private String projectName;

	private String jobPackageName;

	private String version;

	@Override
	public String getDescription() {
		return projectName + " - " + jobPackageName + " - " + version;
	}

	public String getProjectName() {
		return projectName;
	}

	public void setProjectName(String projectName) {
		this.projectName = projectName;
	}

	public String getJobPackageName() {
		return jobPackageName;
	}

	public void setJobPackageName(String jobPackageName) {
		this.jobPackageName = jobPackageName;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}
}
