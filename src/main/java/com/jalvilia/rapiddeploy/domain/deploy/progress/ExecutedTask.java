package com.jalvilia.rapiddeploy.domain.deploy.progress;

import java.io.Serializable;

import org.apache.commons.lang3.StringUtils;

/**
 * A task the job log reports as executed, with the failure branch it ran in (null in the main
 * flow) and the flags later log lines set on it.
 */
public class ExecutedTask implements Serializable {
	private static final long serialVersionUID = 1L;

	private final String className;
	private final String failureBranch;
	private boolean continuingOnError;
	private boolean skipped;
	private boolean halted;

	public ExecutedTask(String className, String failureBranch) {
		this.className = className;
		this.failureBranch = failureBranch;
	}

	public String getClassName() {
		return className;
	}

	public String getFailureBranch() {
		return failureBranch;
	}

	public boolean isFailureBranch() {
		return StringUtils.isNotBlank(failureBranch);
	}

	public boolean isContinuingOnError() {
		return continuingOnError;
	}

	public void setContinuingOnError(boolean continuingOnError) {
		this.continuingOnError = continuingOnError;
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
}
