package com.jalvilia.rapiddeploy.utilities.progress;

/**
 * The progress of a task of a failure branch, which runs only after the main line failed.
 */
public class FailureTaskProgressMonitor extends TaskProgressMonitor {

	private static final long serialVersionUID = 1L;

	private final String branch;

	public FailureTaskProgressMonitor(String name, String className, String branch) {
		super(name, className);
		this.branch = branch;
	}

	public String getBranch() {
		return branch;
	}
}
