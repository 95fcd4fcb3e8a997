/*
 * Adds the node, environment, project and application name attributes of ConfigurationApproval to
 * those inherited from Approval_ and RapidDeployObject_. Inherited fields such as requesterName
 * stay typed on Approval, which Root<ConfigurationApproval>.get accepts because it takes
 * attributes of any supertype.
 */
package com.jalvilia.rapiddeploy.domain.approval;

import jakarta.persistence.metamodel.EntityType;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(ConfigurationApproval.class)
public abstract class ConfigurationApproval_ extends Approval_ {

	public static volatile SingularAttribute<ConfigurationApproval, String> nodeName;
	public static volatile SingularAttribute<ConfigurationApproval, String> environmentName;
	public static volatile SingularAttribute<ConfigurationApproval, String> projectName;
	/**
	 * Typed as an EntityType of the subclass, hiding Approval_.class_.
	 */
	public static volatile EntityType<ConfigurationApproval> class_;
	public static volatile SingularAttribute<ConfigurationApproval, String> applicationName;

	public static final String NODE_NAME = "nodeName";
	public static final String ENVIRONMENT_NAME = "environmentName";
	public static final String PROJECT_NAME = "projectName";
	public static final String APPLICATION_NAME = "applicationName";

}

/**
 * Static Metamodel for the {@link ConfigurationApproval} entity.
 *
 * @see com.jalvilia.rapiddeploy.domain.approval.ConfigurationApproval
 */
