package com.jalvilia.rapiddeploy.domain.jobplan;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;

/**
 * A step action run on a server of the plan.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public abstract class AbstractServerStepAction extends AbstractStepAction {
	private static final long serialVersionUID = 1L;

	@XmlElement
	private String serverName;

	public String getServerName() {
		return serverName;
	}

	public void setServerName(String serverName) {
		this.serverName = serverName;
	}
}
