package com.jalvilia.rapiddeploy.domain.jobplan;

import jakarta.xml.bind.Unmarshaller;
import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlElements;
import jakarta.xml.bind.annotation.XmlTransient;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * A step of a pipeline: an optional action and chains of jobs that run in parallel, each chain
 * starting with one of the first jobs and going on through {@link AbstractJob#getNextJob()}.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class PipelineStep implements Serializable {
	private static final long serialVersionUID = 1L;

	@XmlAttribute
	private String failurePipelineName;
	@XmlAttribute
	private boolean skipped;
	@XmlAttribute
	private boolean readOnly;
	@XmlElements({
		@XmlElement(name = "approvalAction", type = ApprovalStepAction.class),
		@XmlElement(name = "commandRunAction", type = CommandRunStepAction.class),
		@XmlElement(name = "deployAgentAction", type = DeployAgentStepAction.class),
		@XmlElement(name = "deployJavaAction", type = DeployJavaStepAction.class),
		@XmlElement(name = "fileCheckAction", type = FileCheckStepAction.class),
		@XmlElement(name = "jobPlanExecAction", type = JobPlanExecStepAction.class),
		@XmlElement(name = "manualAction", type = ManualStepAction.class),
		@XmlElement(name = "restCallAction", type = RestCallStepAction.class),
		@XmlElement(name = "serverRestartAction", type = ServerRestartStepAction.class),
		@XmlElement(name = "taskAction", type = TaskStepAction.class),
		@XmlElement(name = "variableCheckAction", type = VariableCheckStepAction.class) })
	private AbstractStepAction action;
	@XmlElements({
		@XmlElement(name = "orchestrationJob", type = OrchestrationJob.class),
		@XmlElement(name = "promotionJob", type = PromotionJob.class) })
	private List<AbstractJob> firstJobs = new ArrayList<>();

	@XmlTransient
	private Pipeline pipeline;

	public AbstractStepAction getAction() {
		return action;
	}

	public void setAction(AbstractStepAction action) {
		this.action = action;
	}

	public Pipeline getPipeline() {
		return pipeline;
	}

	void setPipeline(Pipeline pipeline) {
		this.pipeline = pipeline;
	}

	public String getFailurePipelineName() {
		return failurePipelineName;
	}

	public void setFailurePipelineName(String failurePipelineName) {
		this.failurePipelineName = failurePipelineName;
	}

	public boolean hasFailurePipeline() {
		return StringUtils.isNotBlank(failurePipelineName);
	}

	public boolean isSkipped() {
		return skipped;
	}

	public void setSkipped(boolean skipped) {
		this.skipped = skipped;
	}

	public boolean isReadOnly() {
		return readOnly;
	}

	public List<AbstractJob> getFirstJobs() {
		return firstJobs;
	}

	/**
	 * Starts a new chain with the job and the jobs linked after it.
	 */
	public void addFirstJob(AbstractJob job) {
		job.setPreviousJob(null);
		for (AbstractJob next = job; next != null; next = next.getNextJob()) {
			next.setStep(this);
		}
		firstJobs.add(job);
	}

	/**
	 * Inserts the job into the chain of the given job, right after it.
	 */
	public void addJob(AbstractJob previous, AbstractJob job) {
		job.setStep(this);
		job.setNextJob(previous.getNextJob());
		previous.setNextJob(job);
	}

	/**
	 * Takes the job out of its chain, joining the jobs before and after it. Returns the job to
	 * select instead: the one before, else the one after, else null.
	 */
	public AbstractJob removeJob(AbstractJob job) {
		AbstractJob previous = job.getPreviousJob();
		AbstractJob next = job.getNextJob();
		if (previous != null) {
			previous.setNextJob(next);
			return previous;
		}
		int index = firstJobs.indexOf(job);
		if (next != null) {
			next.setPreviousJob(null);
			firstJobs.set(index, next);
		} else {
			firstJobs.remove(index);
		}
		return next;
	}

	/**
	 * Every job of every chain, chain by chain.
	 */
	public List<AbstractJob> getAllJobs() {
		List<AbstractJob> jobs = new ArrayList<>();
		for (AbstractJob first : firstJobs) {
			for (AbstractJob job = first; job != null; job = job.getNextJob()) {
				jobs.add(job);
			}
		}
		return jobs;
	}

	/**
	 * The failure pipeline names this step and its jobs refer to.
	 */
	public Collection<String> findAllFailurePipelineNames() {
		Collection<String> names = new LinkedHashSet<>();
		if (hasFailurePipeline()) {
			names.add(failurePipelineName);
		}
		for (AbstractJob job : getAllJobs()) {
			if (job.hasFailurePipeline()) {
				names.add(job.getFailurePipelineName());
			}
		}
		return names;
	}

	void renameFailurePipelineRefs(String oldName, String newName) {
		if (StringUtils.equals(failurePipelineName, oldName)) {
			failurePipelineName = newName;
		}
		for (AbstractJob job : getAllJobs()) {
			if (StringUtils.equals(job.getFailurePipelineName(), oldName)) {
				job.setFailurePipelineName(newName);
			}
		}
	}

	private void afterUnmarshal(Unmarshaller unmarshaller, Object parent) {
		for (AbstractJob job : getAllJobs()) {
			job.setStep(this);
		}
	}
}
