package com.jalvilia.rapiddeploy.domain.jobplan;

import jakarta.xml.bind.Unmarshaller;
import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlTransient;

import java.io.Serializable;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.ArrayList;
import java.util.Collection;

import org.apache.commons.lang3.StringUtils;

/**
 * A sequence of steps of a job plan. A failure pipeline runs when a step or job naming it fails;
 * a rollback pipeline belongs to the pipeline it undoes. A pipeline may carry the schedule of its
 * run.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class Pipeline implements Serializable {
	private static final long serialVersionUID = 1L;

	static final String FAILURE_NAME_PREFIX = "Failure ";

	@XmlAttribute
	private boolean failure;
	@XmlAttribute
	private String failureName;
	@XmlAttribute
	private boolean rollback;
	@XmlAttribute
	private boolean retryEnabled;
	@XmlAttribute
	private boolean continueOnFailure;
	@XmlAttribute
	private boolean readOnly;
	@XmlElement
	private Date cronStartDate;
	@XmlElement
	private String cronValue;
	@XmlElement
	private Date cronEndDate;
	@XmlElement(name = "step")
	private List<PipelineStep> steps = new ArrayList<>();
	@XmlElement
	private Pipeline rollbackPipeline;

	@XmlTransient
	private JobPlanData jobPlan;

	public List<PipelineStep> getSteps() {
		return steps;
	}

	public void addStep(PipelineStep step) {
		step.setPipeline(this);
		steps.add(step);
	}

	public void addStep(int index, PipelineStep step) {
		step.setPipeline(this);
		steps.add(index, step);
	}

	/**
	 * Inserts the step right after the given one.
	 */
	public void addStep(PipelineStep previous, PipelineStep step) {
		addStep(steps.indexOf(previous) + 1, step);
	}

	/**
	 * Returns the index the step had.
	 */
	public int removeStep(PipelineStep step) {
		int index = steps.indexOf(step);
		steps.remove(index);
		return index;
	}

	public JobPlanData getJobPlan() {
		return jobPlan;
	}

	void setJobPlan(JobPlanData jobPlan) {
		this.jobPlan = jobPlan;
		if (rollbackPipeline != null) {
			rollbackPipeline.jobPlan = jobPlan;
		}
	}

	public boolean isFailure() {
		return failure;
	}

	/**
	 * A pipeline made a failure pipeline gets a name not yet used in its plan.
	 */
	public void setFailure(boolean failure) {
		this.failure = failure;
		if (failure && StringUtils.isBlank(failureName) && jobPlan != null) {
			failureName = jobPlan.newFailureName();
		}
	}

	public String getFailureName() {
		return failureName;
	}

	void setFailureName(String failureName) {
		this.failureName = failureName;
	}

	public boolean isRollback() {
		return rollback;
	}

	public void setRollback(boolean rollback) {
		this.rollback = rollback;
	}

	public Pipeline getRollbackPipeline() {
		return rollbackPipeline;
	}

	public boolean hasRollbackPipeline() {
		return rollbackPipeline != null;
	}

	public void setRollbackPipeline(Pipeline rollbackPipeline) {
		this.rollbackPipeline = rollbackPipeline;
		if (rollbackPipeline != null) {
			rollbackPipeline.setRollback(true);
			rollbackPipeline.jobPlan = jobPlan;
		}
	}

	public boolean isRetryEnabled() {
		return retryEnabled;
	}

	public void setRetryEnabled(boolean retryEnabled) {
		this.retryEnabled = retryEnabled;
	}

	public boolean isContinueOnFailure() {
		return continueOnFailure;
	}

	public void setContinueOnFailure(boolean continueOnFailure) {
		this.continueOnFailure = continueOnFailure;
	}

	public boolean isReadOnly() {
		return readOnly;
	}

	public Date getCronStartDate() {
		return cronStartDate;
	}

	public void setCronStartDate(Date cronStartDate) {
		this.cronStartDate = cronStartDate;
	}

	public String getCronValue() {
		return cronValue;
	}

	public void setCronValue(String cronValue) {
		this.cronValue = cronValue;
	}

	public Date getCronEndDate() {
		return cronEndDate;
	}

	public void setCronEndDate(Date cronEndDate) {
		this.cronEndDate = cronEndDate;
	}

	/**
	 * The version the jobs of this pipeline deploy of the project, or null if none of them does.
	 */
	public String findVersion(CharSequence projectName) {
		for (PipelineStep step : steps) {
			for (AbstractJob job : step.getAllJobs()) {
				if (StringUtils.equals(job.getProjectName(), projectName) && StringUtils.isNotBlank(job.getVersion())) {
					return job.getVersion();
				}
			}
		}
		return null;
	}

	/**
	 * The names of the failure pipelines the steps and jobs of this pipeline refer to.
	 */
	public Collection<String> findAllFailurePipelineNames() {
		Collection<String> names = new LinkedHashSet<>();
		for (PipelineStep step : steps) {
			names.addAll(step.findAllFailurePipelineNames());
		}
		return names;
	}

	void renameFailurePipelineRefs(String oldName, String newName) {
		for (PipelineStep step : steps) {
			step.renameFailurePipelineRefs(oldName, newName);
		}
	}

	private void afterUnmarshal(Unmarshaller unmarshaller, Object parent) {
		for (PipelineStep step : steps) {
			step.setPipeline(this);
		}
	}
}
