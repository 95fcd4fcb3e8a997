package com.jalvilia.rapiddeploy.domain.deploy;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.util.List;

/**
 * REST response holding a list of environments.
 */
@XmlRootElement(name = "environments")
@XmlAccessorType(XmlAccessType.FIELD)
public class Environments {

	@XmlElement(name = "environment")
	private List<Environment> environments;

	Environments() {
	}

	public Environments(List<Environment> environments) {
		this.environments = environments;
	}

	public List<Environment> getEnvironments() {
		return environments;
	}
}
