package com.jalvilia.rapiddeploy.domain.jobplan;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;

/**
 * A step that waits until a member of the security group carries on, notified with the message.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class ManualStepAction extends AbstractStepAction {
	private static final long serialVersionUID = 1L;

	@XmlElement
	private String notificationMessage;

	@XmlElement
	private String securityGroup;

	@XmlElement
	private Integer manualTimeout;

	@XmlAttribute
	private boolean continueOnTimeout;

	public String getNotificationMessage() {
		return notificationMessage;
	}

	public void setNotificationMessage(String notificationMessage) {
		this.notificationMessage = notificationMessage;
	}

	public String getSecurityGroup() {
		return securityGroup;
	}

	public void setSecurityGroup(String securityGroup) {
		this.securityGroup = securityGroup;
	}

	public Integer getManualTimeout() {
		return manualTimeout;
	}

	public void setManualTimeout(Integer manualTimeout) {
		this.manualTimeout = manualTimeout;
	}

	public boolean isContinueOnTimeout() {
		return continueOnTimeout;
	}

	public void setContinueOnTimeout(boolean continueOnTimeout) {
		this.continueOnTimeout = continueOnTimeout;
	}
}
