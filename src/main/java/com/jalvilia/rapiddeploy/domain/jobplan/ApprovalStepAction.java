package com.jalvilia.rapiddeploy.domain.jobplan;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;

/**
 * A step that waits until the named security group approves the request.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class ApprovalStepAction extends AbstractStepAction {
	private static final long serialVersionUID = 1L;

	@XmlElement
	private String requestName;

	@XmlElement
	private String requestReason;

	@XmlElement
	private String securityGroupName;

	public String getRequestName() {
		return requestName;
	}

	public void setRequestName(String requestName) {
		this.requestName = requestName;
	}

	public String getRequestReason() {
		return requestReason;
	}

	public void setRequestReason(String requestReason) {
		this.requestReason = requestReason;
	}

	public String getSecurityGroupName() {
		return securityGroupName;
	}

	public void setSecurityGroupName(String securityGroupName) {
		this.securityGroupName = securityGroupName;
	}
}
