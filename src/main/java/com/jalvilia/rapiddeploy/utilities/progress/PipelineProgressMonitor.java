package com.jalvilia.rapiddeploy.utilities.progress;

/**
 * The progress of a pipeline, a pipeline step or a job of a job plan (type PIPELINE, PIPELINE_STEP,
 * FAILURE_PIPELINE, JOB), with the state of the job it follows (jobId) once that job exists.
 */
public class PipelineProgressMonitor extends ProgressMonitor {

	private static final long serialVersionUID = 1L;

	private Integer jobId;
	private boolean approval;
	private boolean batched;
	private boolean cancelled;
	private boolean failed;
	private boolean halted;
	private boolean rejected;
	private boolean skipped;

	public PipelineProgressMonitor(String type, Integer jobId) {
		super(type);
		this.jobId = jobId;
	}

	public Integer getJobId() {
		return jobId;
	}

	public boolean isApproval() {
		return approval;
	}

	public void setApproval(boolean approval) {
		this.approval = approval;
	}

	public boolean isBatched() {
		return batched;
	}

	public void setBatched(boolean batched) {
		this.batched = batched;
	}

	public boolean isCancelled() {
		return cancelled;
	}

	public void setCancelled(boolean cancelled) {
		this.cancelled = cancelled;
	}

	public boolean isFailed() {
		return failed;
	}

	public void setFailed(boolean failed) {
		this.failed = failed;
	}

	public boolean isHalted() {
		return halted;
	}

	public void setHalted(boolean halted) {
		this.halted = halted;
	}

	public boolean isRejected() {
		return rejected;
	}

	public void setRejected(boolean rejected) {
		this.rejected = rejected;
	}

	public boolean isSkipped() {
		return skipped;
	}

	public void setSkipped(boolean skipped) {
		this.skipped = skipped;
	}
}
