/*
 * Adds projectName, version and jobPackageName to the JobRequest_ attributes for
 * PromoteJobRequest. These are distinct from the same-named attributes in
 * PackageCreationJobRequest_ and apply only to a PromoteJobRequest root.
 */
package com.jalvilia.rapiddeploy.domain.job;

import jakarta.persistence.metamodel.EntityType;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(PromoteJobRequest.class)
public abstract class PromoteJobRequest_ extends JobRequest_ {

	public static volatile SingularAttribute<PromoteJobRequest, String> projectName;
	public static volatile EntityType<PromoteJobRequest> class_;
	public static volatile SingularAttribute<PromoteJobRequest, String> version;
	public static volatile SingularAttribute<PromoteJobRequest, String> jobPackageName;

	public static final String PROJECT_NAME = "projectName";
	public static final String VERSION = "version";
	public static final String JOB_PACKAGE_NAME = "jobPackageName";

}
