package com.jalvilia.rapiddeploy.domain.jobplan;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;

/**
 * A step that restarts a server and waits until it is up, checking the port if one is given.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class ServerRestartStepAction extends AbstractServerStepAction {
	private static final long serialVersionUID = 1L;

	@XmlElement
	private Integer portNumber;

	@XmlElement
	private Integer checkServerUpTimeout;

	public Integer getPortNumber() {
		return portNumber;
	}

	public void setPortNumber(Integer portNumber) {
		this.portNumber = portNumber;
	}

	public Integer getCheckServerUpTimeout() {
		return checkServerUpTimeout;
	}

	public void setCheckServerUpTimeout(Integer checkServerUpTimeout) {
		this.checkServerUpTimeout = checkServerUpTimeout;
	}
}
