package com.jalvilia.rapiddeploy.domain.deploy;

import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.OneToMany;
import jakarta.persistence.SequenceGenerator;
import jakarta.persistence.Table;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

/**
 * An application name (the last part of a target "server.environment.application"), shared by the
 * deployment components that deploy it.
 */
@Entity
@Table(name = "DEPLOYABLE_COMPONENT")
public class DeployableComponent implements Serializable {

	private static final long serialVersionUID = 1L;

	@Id
	@GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "deployable_component_sequence")
	@SequenceGenerator(name = "deployable_component_sequence", sequenceName = "deployable_component_sequence", allocationSize = 1)
	private Integer id;

	private String name;

	@OneToMany(mappedBy = "deployableComponent")
	private Set<DeploymentComponent> deploymentComponent = new HashSet<DeploymentComponent>();

	public Integer getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Set<DeploymentComponent> getDeploymentComponent() {
		return deploymentComponent;
	}
}
