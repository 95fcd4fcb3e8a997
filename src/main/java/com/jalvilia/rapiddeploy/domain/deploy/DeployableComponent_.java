/*
 * Describes DeployableComponent as a name, an Integer id and a set of DeploymentComponent rows,
 * each paired with its name constant.
 */
package com.jalvilia.rapiddeploy.domain.deploy;

import jakarta.persistence.metamodel.EntityType;
import jakarta.persistence.metamodel.SetAttribute;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(DeployableComponent.class)
public abstract class DeployableComponent_ {

	/**
	 * Singular name but a SetAttribute: joining it gives a SetJoin to DeploymentComponent, whose
	 * deployableComponent attribute is the reverse side.
	 */
	public static volatile SetAttribute<DeployableComponent, DeploymentComponent> deploymentComponent;
	public static volatile SingularAttribute<DeployableComponent, String> name;
	public static volatile SingularAttribute<DeployableComponent, Integer> id;
	public static volatile EntityType<DeployableComponent> class_;

	public static final String DEPLOYMENT_COMPONENT = "deploymentComponent";
	public static final String NAME = "name";
	public static final String ID = "id";

}

/**
 * Static Metamodel for the {@link DeployableComponent} entity.
 *
 * @see com.jalvilia.rapiddeploy.domain.deploy.DeployableComponent
 */
