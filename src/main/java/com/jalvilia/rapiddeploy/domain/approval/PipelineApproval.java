package com.jalvilia.rapiddeploy.domain.approval;

import jakarta.persistence.Entity;

/**
 * Approval of a pipeline step.
 */
@Entity
public class PipelineApproval extends Approval {

	private static final long serialVersionUID = 1L;

	private String requestName;

	private String groupName;

	private String requestType;

	private String jobPlanName;

	public String getRequestName() {
		return requestName;
	}

	public void setRequestName(String requestName) {
		this.requestName = requestName;
	}

	public String getGroupName() {
		return groupName;
	}

	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}

	public String getRequestType() {
		return requestType;
	}

	public void setRequestType(String requestType) {
		this.requestType = requestType;
	}

	public String getJobPlanName() {
		return jobPlanName;
	}

	public void setJobPlanName(String jobPlanName) {
		this.jobPlanName = jobPlanName;
	}
}
