package com.jalvilia.rapiddeploy.domain.job;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.util.List;

/**
 * REST response holding a list of deployment jobs.
 */
@XmlRootElement(name = "deploymentJobRequests")
@XmlAccessorType(XmlAccessType.FIELD)
public class DeploymentJobRequests {

	@XmlElement(name = "deploymentJobRequest")
	private List<DeploymentJobRequest> deploymentJobRequests;

	DeploymentJobRequests() {
	}

	public DeploymentJobRequests(List<DeploymentJobRequest> deploymentJobRequests) {
		this.deploymentJobRequests = deploymentJobRequests;
	}

	public List<DeploymentJobRequest> getDeploymentJobRequests() {
		return deploymentJobRequests;
	}
}
