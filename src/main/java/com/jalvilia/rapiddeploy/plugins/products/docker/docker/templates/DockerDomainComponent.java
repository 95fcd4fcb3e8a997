package com.jalvilia.rapiddeploy.plugins.products.docker.docker.templates;

/**
 * The parts of the Docker template's data; each value is matched in section keys and names its
 * list in the orchestration output.
 */
public enum DockerDomainComponent {
	orchestration("orchestration");

	private final String value;

	private DockerDomainComponent(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
