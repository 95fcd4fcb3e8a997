package com.jalvilia.rapiddeploy.domain.jobplan;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;

/**
 * A step that runs a command on a server; the output strings decide whether it succeeded, failed or is skipped.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class CommandRunStepAction extends AbstractServerStepAction {
	private static final long serialVersionUID = 1L;

	@XmlElement
	private String commandAndArgs;

	@XmlElement
	private String successString;

	@XmlElement
	private String errorString;

	@XmlElement
	private String skipString;

	public String getCommandAndArgs() {
		return commandAndArgs;
	}

	public void setCommandAndArgs(String commandAndArgs) {
		this.commandAndArgs = commandAndArgs;
	}

	public String getSuccessString() {
		return successString;
	}

	public void setSuccessString(String successString) {
		this.successString = successString;
	}

	public String getErrorString() {
		return errorString;
	}

	public void setErrorString(String errorString) {
		this.errorString = errorString;
	}

	public String getSkipString() {
		return skipString;
	}

	public void setSkipString(String skipString) {
		this.skipString = skipString;
	}
}
