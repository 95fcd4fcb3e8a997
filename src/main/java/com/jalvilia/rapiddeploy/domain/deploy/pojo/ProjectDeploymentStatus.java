package com.jalvilia.rapiddeploy.domain.deploy.pojo;

import com.jalvilia.rapiddeploy.domain.job.JobStatus;

import java.io.Serializable;

/**
 * The number of jobs of a project in one status; a null status counts the jobs of every status.
 */
public class ProjectDeploymentStatus implements Serializable {
	private static final long serialVersionUID = 1L;

	private final String projectName;
	private final Long count;
	private JobStatus status;

	public ProjectDeploymentStatus(String projectName, Long count) {
		this.projectName = projectName;
		this.count = count;
	}

	public String getProjectName() {
		return projectName;
	}

	public Long getCount() {
		return count;
	}

	public JobStatus getStatus() {
		return status;
	}

	public void setStatus(JobStatus status) {
		this.status = status;
	}

	@Override
	public String toString() {
		return projectName + ": " + count + " " + status;
	}
}
