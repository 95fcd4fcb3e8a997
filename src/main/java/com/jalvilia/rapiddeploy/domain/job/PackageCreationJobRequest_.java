/*
 * Adds projectName, version and jobPackageName to the JobRequest_ attributes for
 * PackageCreationJobRequest. PromoteJobRequest_ declares attributes with the same names, but each
 * one is bound to its own entity type, so neither can be passed to a Root of the other.
 */
package com.jalvilia.rapiddeploy.domain.job;

import jakarta.persistence.metamodel.EntityType;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(PackageCreationJobRequest.class)
public abstract class PackageCreationJobRequest_ extends JobRequest_ {

	public static volatile SingularAttribute<PackageCreationJobRequest, String> projectName;
	public static volatile EntityType<PackageCreationJobRequest> class_;
	public static volatile SingularAttribute<PackageCreationJobRequest, String> version;
	public static volatile SingularAttribute<PackageCreationJobRequest, String> jobPackageName;

	public static final String PROJECT_NAME = "projectName";
	public static final String VERSION = "version";
	public static final String JOB_PACKAGE_NAME = "jobPackageName";

}
