/*
 * Lists the DeploymentApproval attributes beyond those inherited from Approval_. It matches
 * ConfigurationApproval_ field for field, apart from the added version attribute. Every name here
 * is String-valued, so equality predicates built from them compare text.
 */
package com.jalvilia.rapiddeploy.domain.approval;

import jakarta.persistence.metamodel.EntityType;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(DeploymentApproval.class)
public abstract class DeploymentApproval_ extends Approval_ {

	public static volatile SingularAttribute<DeploymentApproval, String> nodeName;
	public static volatile SingularAttribute<DeploymentApproval, String> environmentName;
	public static volatile SingularAttribute<DeploymentApproval, String> projectName;
	public static volatile EntityType<DeploymentApproval> class_;
	/**
	 * A plain String, unlike PluginRegistry_.version, which uses the Version type, so a query
	 * ordering by it sorts text: 10.0 sorts before 9.0.
	 */
	public static volatile SingularAttribute<DeploymentApproval, String> version;
	public static volatile SingularAttribute<DeploymentApproval, String> applicationName;

	public static final String NODE_NAME = "nodeName";
	public static final String ENVIRONMENT_NAME = "environmentName";
	public static final String PROJECT_NAME = "projectName";
	public static final String VERSION = "version";
	public static final String APPLICATION_NAME = "applicationName";

}

/**
 * Static Metamodel for the {@link DeploymentApproval} entity.
 *
 * @see com.jalvilia.rapiddeploy.domain.approval.DeploymentApproval
 */
