package com.jalvilia.rapiddeploy.domain.jobplan;

import com.jalvilia.rapiddeploy.domain.security.xml.EnvType;

import jakarta.xml.bind.Unmarshaller;
import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlElements;
import jakarta.xml.bind.annotation.XmlTransient;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * A job of a pipeline step, linked to the job that runs after it in the same chain. The ids of the
 * job requests run for it are recorded on it.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public abstract class AbstractJob implements Serializable {
	private static final long serialVersionUID = 1L;

	@XmlAttribute
	private String projectName;
	@XmlAttribute
	private String version;
	@XmlAttribute
	private String failurePipelineName;
	@XmlAttribute
	private boolean continueOnFailure;
	@XmlAttribute
	private boolean continueOnTimeout;
	@XmlAttribute
	private boolean manualExecution;
	@XmlAttribute
	private Integer manualTimeout;
	@XmlAttribute
	private boolean readOnly;
	@XmlElement
	private String note;
	@XmlElement(name = "jobId")
	private List<Integer> jobIds = new ArrayList<>();
	@XmlElements({
		@XmlElement(name = "orchestrationJob", type = OrchestrationJob.class),
		@XmlElement(name = "promotionJob", type = PromotionJob.class) })
	private AbstractJob nextJob;

	@XmlTransient
	private AbstractJob previousJob;
	@XmlTransient
	private PipelineStep step;

	/** The env type of an orchestration job's target; other jobs have none. */
	public static EnvType getEnvType(AbstractJob job) {
		return job instanceof OrchestrationJob ? ((OrchestrationJob) job).getEnvType() : null;
	}

	public static String getTargetName(AbstractJob job) {
		return job instanceof OrchestrationJob ? ((OrchestrationJob) job).getTargetName() : null;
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

	public String getFailurePipelineName() {
		return failurePipelineName;
	}

	public void setFailurePipelineName(String failurePipelineName) {
		this.failurePipelineName = failurePipelineName;
	}

	public boolean hasFailurePipeline() {
		return StringUtils.isNotBlank(failurePipelineName);
	}

	public boolean isContinueOnFailure() {
		return continueOnFailure;
	}

	public void setContinueOnFailure(boolean continueOnFailure) {
		this.continueOnFailure = continueOnFailure;
	}

	public boolean isContinueOnTimeout() {
		return continueOnTimeout;
	}

	public void setContinueOnTimeout(boolean continueOnTimeout) {
		this.continueOnTimeout = continueOnTimeout;
	}

	public boolean isManualExecution() {
		return manualExecution;
	}

	public void setManualExecution(boolean manualExecution) {
		this.manualExecution = manualExecution;
	}

	public Integer getManualTimeout() {
		return manualTimeout;
	}

	public void setManualTimeout(Integer manualTimeout) {
		this.manualTimeout = manualTimeout;
	}

	public boolean isReadOnly() {
		return readOnly;
	}

	public void setReadOnly(boolean readOnly) {
		this.readOnly = readOnly;
	}

	public String getNote() {
		return note;
	}

	public void setNote(String note) {
		this.note = note;
	}

	public List<Integer> getJobIds() {
		return jobIds;
	}

	public AbstractJob getNextJob() {
		return nextJob;
	}

	public void setNextJob(AbstractJob nextJob) {
		this.nextJob = nextJob;
		if (nextJob != null) {
			nextJob.previousJob = this;
		}
	}

	public AbstractJob getPreviousJob() {
		return previousJob;
	}

	void setPreviousJob(AbstractJob previousJob) {
		this.previousJob = previousJob;
	}

	public boolean hasPreviousJob() {
		return previousJob != null;
	}

	/** The last job of the chain from this job on. */
	public AbstractJob getLastJob() {
		AbstractJob last = this;
		while (last.nextJob != null) {
			last = last.nextJob;
		}
		return last;
	}

	public PipelineStep getStep() {
		return step;
	}

	void setStep(PipelineStep step) {
		this.step = step;
	}

	private void afterUnmarshal(Unmarshaller unmarshaller, Object parent) {
		if (nextJob != null) {
			nextJob.previousJob = this;
		}
	}
}
