/*
 * Adds PipelineJobRequest's attributes to those inherited through JobRequest_. The provider fills
 * the fields at startup, and the constants give the same names for string paths.
 */
package com.jalvilia.rapiddeploy.domain.job;

import jakarta.persistence.metamodel.EntityType;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(PipelineJobRequest.class)
public abstract class PipelineJobRequest_ extends JobRequest_ {

	public static volatile SingularAttribute<PipelineJobRequest, String> failurePipelineName;
	public static volatile SingularAttribute<PipelineJobRequest, String> jobPlanName;
	public static volatile EntityType<PipelineJobRequest> class_;
	/**
	 * jobPlanId is a String, unlike the Integer id inherited from JobRequest_, so comparisons on
	 * it take string values.
	 */
	public static volatile SingularAttribute<PipelineJobRequest, String> jobPlanId;

	public static final String FAILURE_PIPELINE_NAME = "failurePipelineName";
	public static final String JOB_PLAN_NAME = "jobPlanName";
	public static final String JOB_PLAN_ID = "jobPlanId";

}
