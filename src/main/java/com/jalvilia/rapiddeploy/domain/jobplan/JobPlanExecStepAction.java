package com.jalvilia.rapiddeploy.domain.jobplan;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;

/**
 * A step that runs another job plan, and waits for it unless asynchronous.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class JobPlanExecStepAction extends AbstractStepAction {
	private static final long serialVersionUID = 1L;

	@XmlElement
	private Integer jobPlanId;

	@XmlElement
	private String jobPlanName;

	@XmlAttribute
	private boolean asyncExecution;

	public Integer getJobPlanId() {
		return jobPlanId;
	}

	public void setJobPlanId(Integer jobPlanId) {
		this.jobPlanId = jobPlanId;
	}

	public String getJobPlanName() {
		return jobPlanName;
	}

	public void setJobPlanName(String jobPlanName) {
		this.jobPlanName = jobPlanName;
	}

	public boolean isAsyncExecution() {
		return asyncExecution;
	}

	public void setAsyncExecution(boolean asyncExecution) {
		this.asyncExecution = asyncExecution;
	}
}
