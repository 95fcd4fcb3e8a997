package com.jalvilia.rapiddeploy.domain.job;

import jakarta.persistence.Entity;

/**
 * The run of a job plan pipeline, or of one of its failure pipelines.
 */
@Entity
public class PipelineJobRequest extends JobRequest {

	private static final long serialVersionUID = 1L;

	private String jobPlanId;

	private String jobPlanName;

	private String failurePipelineName;

	@Override
	public String getDescription() {
		return failurePipelineName != null ? jobPlanName + " - " + failurePipelineName : jobPlanName;
	}

	public boolean isFailure() {
		return getJobData() != null && getJobData().getPipeline() != null && getJobData().getPipeline().isFailure();
	}

	public boolean isRollback() {
		return getJobData() != null && getJobData().getPipeline() != null && getJobData().getPipeline().isRollback();
	}

	public String getJobPlanId() {
		return jobPlanId;
	}

	public void setJobPlanId(String jobPlanId) {
		this.jobPlanId = jobPlanId;
	}

	public String getJobPlanName() {
		return jobPlanName;
	}

	public void setJobPlanName(String jobPlanName) {
		this.jobPlanName = jobPlanName;
	}

	public String getFailurePipelineName() {
		return failurePipelineName;
	}

	public void setFailurePipelineName(String failurePipelineName) {
		this.failurePipelineName = failurePipelineName;
	}
}
