/*
 * Describes DeploymentComponent, which links one Environment, one DeployableComponent and one
 * Project through single-valued attributes. Each of those entities' metamodels holds a set of
 * DeploymentComponent in return, so queries can start here and join outward, or start from any of
 * the three and join in.
 */
package com.jalvilia.rapiddeploy.domain.deploy;

import jakarta.persistence.metamodel.EntityType;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(DeploymentComponent.class)
public abstract class DeploymentComponent_ {

	public static volatile SingularAttribute<DeploymentComponent, Environment> environment;
	public static volatile SingularAttribute<DeploymentComponent, DeployableComponent> deployableComponent;
	public static volatile SingularAttribute<DeploymentComponent, Project> project;
	public static volatile SingularAttribute<DeploymentComponent, Integer> id;
	public static volatile EntityType<DeploymentComponent> class_;

	public static final String ENVIRONMENT = "environment";
	public static final String DEPLOYABLE_COMPONENT = "deployableComponent";
	public static final String PROJECT = "project";
	public static final String ID = "id";

}

/**
 * Static Metamodel for the {@link DeploymentComponent} entity.
 *
 * @see com.jalvilia.rapiddeploy.domain.deploy.DeploymentComponent
 */
