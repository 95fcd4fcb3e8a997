package com.jalvilia.rapiddeploy.orchestration.engine;

import jakarta.xml.bind.annotation.XmlRootElement;

import java.io.Serializable;

/**
 * The orchestration engine's type argument; it has no settings.
 */
@XmlRootElement
public class OrchestrationEngineDomain implements Serializable {

	private static final long serialVersionUID = 1L;
}
