/*
 * Adds the request, group and job-plan attributes of PipelineApproval to the Approval_ ones it
 * inherits, each as a String with a matching name constant.
 */
package com.jalvilia.rapiddeploy.domain.approval;

import jakarta.persistence.metamodel.EntityType;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(PipelineApproval.class)
public abstract class PipelineApproval_ extends Approval_ {

	public static volatile SingularAttribute<PipelineApproval, String> requestName;
	/**
	 * Approval_ has no groupName, so this field hides nothing; ApprovalDecision_.groupName belongs
	 * to a different entity.
	 */
	public static volatile SingularAttribute<PipelineApproval, String> groupName;
	public static volatile SingularAttribute<PipelineApproval, String> requestType;
	public static volatile SingularAttribute<PipelineApproval, String> jobPlanName;
	public static volatile EntityType<PipelineApproval> class_;

	public static final String REQUEST_NAME = "requestName";
	public static final String GROUP_NAME = "groupName";
	public static final String REQUEST_TYPE = "requestType";
	public static final String JOB_PLAN_NAME = "jobPlanName";

}

/**
 * Static Metamodel for the {@link PipelineApproval} entity.
 *
 * @see com.jalvilia.rapiddeploy.domain.approval.PipelineApproval
 */
