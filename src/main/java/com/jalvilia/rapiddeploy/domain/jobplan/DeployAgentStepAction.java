package com.jalvilia.rapiddeploy.domain.jobplan;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;

/**
 * A step that installs the agent on a server, and starts it if asked.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class DeployAgentStepAction extends AbstractServerStepAction {
	private static final long serialVersionUID = 1L;

	@XmlAttribute
	private boolean startAgent;

	public boolean isStartAgent() {
		return startAgent;
	}

	public void setStartAgent(boolean startAgent) {
		this.startAgent = startAgent;
	}
}
