package com.jalvilia.rapiddeploy.domain.job;

import java.util.Arrays;
import java.util.List;

/**
 * The states of a job, stored by value. A job is submitted, or scheduled, or waits for approval;
 * then it is queued, started and executed, and may halt on the way; it ends completed, failed,
 * cancelled, timed out, unexecutable or rejected.
 */
public enum JobStatus {
	UNKNOWN(0, "Unknown"),
	SUBMITTED(1, "Submitted"),
	SCHEDULED(2, "Scheduled"),
	REQUESTED(3, "Approval Requested"),
	REQUESTED_SCHEDULED(4, "Approval Requested (Scheduled)"),
	QUEUED(5, "Queued"),
	STARTING(6, "Starting"),
	EXECUTING(7, "Executing"),
	REQUESTED_EXECUTING(8, "Executing, Approval Requested"),
	TASK_HALTED(9, "Task Halted"),
	JOB_HALTED(10, "Halted"),
	COMPLETED(11, "Completed"),
	FAILED(12, "Failed"),
	CANCELLED(13, "Cancelled"),
	TIMED_OUT(14, "Timed Out"),
	UNEXECUTABLE(15, "Unexecutable"),
	REJECTED(16, "Rejected");

	private final int value;
	private final String displayText;

	JobStatus(int value, String displayText) {
		this.value = value;
		this.displayText = displayText;
	}

	public Integer getValue() {
		return value;
	}

	/**
	 * The status stored as the value; UNKNOWN for a value no status has.
	 */
	public static JobStatus getStatus(int value) {
		for (JobStatus status : values()) {
			if (status.value == value) {
				return status;
			}
		}
		return UNKNOWN;
	}

	public static JobStatus getStatus(Integer value) {
		return value != null ? getStatus(value.intValue()) : UNKNOWN;
	}

	public static String getDisplayText(JobStatus status) {
		return status.displayText;
	}

	public static List<JobStatus> getAll() {
		return Arrays.asList(values());
	}

	/** Jobs that have not run yet: scheduled or waiting for approval. */
	public static JobStatus[] getAllForFutureJobs() {
		return new JobStatus[] { SCHEDULED, REQUESTED, REQUESTED_SCHEDULED };
	}

	/** Jobs waiting for approval. */
	public static JobStatus[] getAllForPendingJobs() {
		return new JobStatus[] { REQUESTED, REQUESTED_SCHEDULED };
	}

	/** Jobs waiting for their scheduled date. */
	public static JobStatus[] getAllForScheduledJobs() {
		return new JobStatus[] { SCHEDULED, REQUESTED_SCHEDULED };
	}

	/** Jobs that are queued or running. */
	public static JobStatus[] getAllForQueuedJobs() {
		return new JobStatus[] { SUBMITTED, QUEUED, STARTING, EXECUTING, REQUESTED_EXECUTING, TASK_HALTED, JOB_HALTED };
	}

	/** Jobs that have ended. */
	public static JobStatus[] getAllForPreviousJobs() {
		return new JobStatus[] { COMPLETED, FAILED, CANCELLED, TIMED_OUT, UNEXECUTABLE, REJECTED };
	}

	public boolean isFuture() {
		return Arrays.asList(getAllForFutureJobs()).contains(this);
	}

	public boolean isFinished() {
		return Arrays.asList(getAllForPreviousJobs()).contains(this);
	}

	public boolean isFinishedWithError() {
		return this == FAILED || this == TIMED_OUT || this == UNEXECUTABLE;
	}

	public boolean isCompleted() {
		return this == COMPLETED;
	}

	public boolean isCancelled() {
		return this == CANCELLED;
	}

	public boolean isRejected() {
		return this == REJECTED;
	}

	public boolean isApprovalRequested() {
		return this == REQUESTED || this == REQUESTED_SCHEDULED || this == REQUESTED_EXECUTING;
	}

	/** A running pipeline job whose current step waits for approval. */
	public boolean isRequestedAndExecuting() {
		return this == REQUESTED_EXECUTING;
	}

	/** Waiting in the queue for its turn to run. */
	public boolean isBatched() {
		return this == QUEUED;
	}

	/** A deployment halted by one of its tasks until it is resumed. */
	public boolean isTaskHalted() {
		return this == TASK_HALTED;
	}

	/** A pipeline job halted at a job waiting to be run by hand. */
	public boolean isJobHalted() {
		return this == JOB_HALTED;
	}
}
