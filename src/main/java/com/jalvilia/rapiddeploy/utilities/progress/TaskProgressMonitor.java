package com.jalvilia.rapiddeploy.utilities.progress;

/**
 * The progress of one task of an orchestration, found by its class name among the tasks the job ran.
 */
public class TaskProgressMonitor extends ProgressMonitor {

	private static final long serialVersionUID = 1L;

	private final String name;
	private final String className;
	private boolean success;
	private boolean skipped;
	private boolean halted;
	private boolean continuingOnError;

	public TaskProgressMonitor(String name, String className) {
		super("TASK");
		this.name = name;
		this.className = className;
	}

	/** The task has ended, successfully or not. */
	public void completed(boolean success) {
		this.success = success;
		completed();
	}

	public boolean isSuccess() {
		return success;
	}

	public String getName() {
		return name;
	}

	public String getClassName() {
		return className;
	}

	public boolean isSkipped() {
		return skipped;
	}

	public void setSkipped(boolean skipped) {
		this.skipped = skipped;
	}

	public boolean isHalted() {
		return halted;
	}

	public void setHalted(boolean halted) {
		this.halted = halted;
	}

	public boolean isContinuingOnError() {
		return continuingOnError;
	}

	public void setContinuingOnError(boolean continuingOnError) {
		this.continuingOnError = continuingOnError;
	}
}
