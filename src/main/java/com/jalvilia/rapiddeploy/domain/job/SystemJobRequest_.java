/*
 * Adds an operation type and five string arguments to the attributes that SystemJobRequest
 * inherits through JobRequest_. The provider assigns the fields at startup, and the constants hold
 * matching names.
 */
package com.jalvilia.rapiddeploy.domain.job;

import jakarta.persistence.metamodel.EntityType;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(SystemJobRequest.class)
public abstract class SystemJobRequest_ extends JobRequest_ {

	/**
	 * argumentA through argumentE are five separate String attributes. The order of their
	 * declarations carries no meaning; only each name has to match the entity.
	 */
	public static volatile SingularAttribute<SystemJobRequest, String> argumentE;
	public static volatile SingularAttribute<SystemJobRequest, String> argumentA;
	public static volatile SingularAttribute<SystemJobRequest, String> argumentB;
	public static volatile SingularAttribute<SystemJobRequest, String> operationType;
	public static volatile SingularAttribute<SystemJobRequest, String> argumentC;
	public static volatile SingularAttribute<SystemJobRequest, String> argumentD;
	public static volatile EntityType<SystemJobRequest> class_;

	public static final String ARGUMENT_E = "argumentE";
	public static final String ARGUMENT_A = "argumentA";
	public static final String ARGUMENT_B = "argumentB";
	public static final String OPERATION_TYPE = "operationType";
	public static final String ARGUMENT_C = "argumentC";
	public static final String ARGUMENT_D = "argumentD";

}
