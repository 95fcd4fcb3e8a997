package com.jalvilia.rapiddeploy.domain.jobplan;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;

/**
 * A step that installs Java on a server.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class DeployJavaStepAction extends AbstractServerStepAction {
	private static final long serialVersionUID = 1L;
}
