/*
 * Describes the Approval entity's attributes for Criteria queries, with a matching name constant
 * for each. ConfigurationApproval_, DeploymentApproval_ and PipelineApproval_ extend it, so their
 * queries reach these fields through inheritance.
 */
package com.jalvilia.rapiddeploy.domain.approval;

import com.jalvilia.rapiddeploy.domain.RapidDeployObject_;

import jakarta.persistence.metamodel.EntityType;
import jakarta.persistence.metamodel.ListAttribute;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

import java.util.Date;

@StaticMetamodel(Approval.class)
public abstract class Approval_ extends RapidDeployObject_ {

	/**
	 * Ordered collection of decisions: Root.join with this yields a ListJoin, and
	 * ApprovalDecision_.approval maps the reverse direction.
	 */
	public static volatile ListAttribute<Approval, ApprovalDecision> approvalDecisions;
	public static volatile SingularAttribute<Approval, String> requesterName;
	public static volatile SingularAttribute<Approval, ApprovalType> approvalType;
	public static volatile SingularAttribute<Approval, String> changeLog;
	/**
	 * String-typed, so root.get(Approval_.refId) yields a Path<String>.
	 */
	public static volatile SingularAttribute<Approval, String> refId;
	public static volatile EntityType<Approval> class_;
	public static volatile SingularAttribute<Approval, String> requesterReason;
	/**
	 * Separate from ApprovalDecision_.timestamp; both are Date-valued but belong to different
	 * entities.
	 */
	public static volatile SingularAttribute<Approval, Date> timestamp;

	public static final String APPROVAL_DECISIONS = "approvalDecisions";
	public static final String REQUESTER_NAME = "requesterName";
	public static final String APPROVAL_TYPE = "approvalType";
	public static final String CHANGE_LOG = "changeLog";
	public static final String REF_ID = "refId";
	public static final String REQUESTER_REASON = "requesterReason";
	public static final String TIMESTAMP = "timestamp";

}

/**
 * Static Metamodel for the {@link Approval} entity.
 *
 * @see com.jalvilia.rapiddeploy.domain.approval.Approval
 */
