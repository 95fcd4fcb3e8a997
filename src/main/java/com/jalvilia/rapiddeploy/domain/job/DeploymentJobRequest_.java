/*
 * Adds DeploymentJobRequest's own attributes to those of JobRequest_. Inherited attributes stay on
 * JobRequest_ and still apply to a Root<DeploymentJobRequest>, because Path.get accepts an
 * attribute declared on any supertype. For example, root.get(JobRequest_.status) gives a
 * Path<Integer>.
 */
package com.jalvilia.rapiddeploy.domain.job;

import jakarta.persistence.metamodel.EntityType;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(DeploymentJobRequest.class)
public abstract class DeploymentJobRequest_ extends JobRequest_ {

	public static volatile SingularAttribute<DeploymentJobRequest, String> nodeName;
	/**
	 * environmentName, projectName and applicationName are plain strings, not associations, so
	 * they are compared by value and cannot be joined.
	 */
	public static volatile SingularAttribute<DeploymentJobRequest, String> environmentName;
	public static volatile SingularAttribute<DeploymentJobRequest, String> projectName;
	/**
	 * This class_ hides JobRequest_.class_. DeploymentJobRequest_.class_ is therefore the
	 * subclass's EntityType, while JobRequest_.class_ stays the base type's.
	 */
	public static volatile EntityType<DeploymentJobRequest> class_;
	public static volatile SingularAttribute<DeploymentJobRequest, String> version;
	public static volatile SingularAttribute<DeploymentJobRequest, String> applicationName;
	public static volatile SingularAttribute<DeploymentJobRequest, String> jobPackageName;
	public static volatile SingularAttribute<DeploymentJobRequest, String> envTypeName;

	public static final String NODE_NAME = "nodeName";
	public static final String ENVIRONMENT_NAME = "environmentName";
	public static final String PROJECT_NAME = "projectName";
	public static final String VERSION = "version";
	public static final String APPLICATION_NAME = "applicationName";
	public static final String JOB_PACKAGE_NAME = "jobPackageName";
	public static final String ENV_TYPE_NAME = "envTypeName";

}
