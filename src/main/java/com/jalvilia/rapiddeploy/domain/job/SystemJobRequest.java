package com.jalvilia.rapiddeploy.domain.job;

import jakarta.persistence.Entity;

/**
 * A system operation with up to five arguments.
 */
@Entity
public class SystemJobRequest extends JobRequest {

	private static final long serialVersionUID = 1L;

	private String operationType;

	private String argumentA;

	private String argumentB;

	private String argumentC;

	private String argumentD;

	private String argumentE;

	@Override
	public String getDescription() {
		return operationType;
	}

	public String getOperationType() {
		return operationType;
	}

	public void setOperationType(String operationType) {
		this.operationType = operationType;
	}

	public String getArgumentA() {
		return argumentA;
	}

	public void setArgumentA(String argumentA) {
		this.argumentA = argumentA;
	}

	public String getArgumentB() {
		return argumentB;
	}

	public void setArgumentB(String argumentB) {
		this.argumentB = argumentB;
	}

	public String getArgumentC() {
		return argumentC;
	}

	public void setArgumentC(String argumentC) {
		this.argumentC = argumentC;
	}

	public String getArgumentD() {
		return argumentD;
	}

	public void setArgumentD(String argumentD) {
		this.argumentD = argumentD;
	}

	public String getArgumentE() {
		return argumentE;
	}

	public void setArgumentE(String argumentE) {
		this.argumentE = argumentE;
	}
}
