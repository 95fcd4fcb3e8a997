package com.jalvilia.rapiddeploy.domain.jobplan;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;

/**
 * A step that compares a job variable with the success, error and skip values.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class VariableCheckStepAction extends AbstractStepAction {
	private static final long serialVersionUID = 1L;

	@XmlElement
	private String variableName;

	@XmlElement
	private String successValue;

	@XmlElement
	private String errorValue;

	@XmlElement
	private String skipValue;

	public String getVariableName() {
		return variableName;
	}

	public void setVariableName(String variableName) {
		this.variableName = variableName;
	}

	public String getSuccessValue() {
		return successValue;
	}

	public void setSuccessValue(String successValue) {
		this.successValue = successValue;
	}

	public String getErrorValue() {
		return errorValue;
	}

	public void setErrorValue(String errorValue) {
		this.errorValue = errorValue;
	}

	public String getSkipValue() {
		return skipValue;
	}

	public void setSkipValue(String skipValue) {
		this.skipValue = skipValue;
	}
}
