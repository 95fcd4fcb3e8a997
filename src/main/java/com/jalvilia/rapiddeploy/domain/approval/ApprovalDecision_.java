/*
 * Describes each persistent attribute of ApprovalDecision for typed Criteria queries, and pairs
 * each one with a string constant of the same name for string-based paths. It extends
 * RapidDeployObject_, so the inherited id is reachable as ApprovalDecision_.id.
 */
package com.jalvilia.rapiddeploy.domain.approval;

import com.jalvilia.rapiddeploy.domain.RapidDeployObject_;

import jakarta.persistence.metamodel.EntityType;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

import java.util.Date;

@StaticMetamodel(ApprovalDecision.class)
public abstract class ApprovalDecision_ extends RapidDeployObject_ {

	public static volatile SingularAttribute<ApprovalDecision, ApprovalStatus> approvalStatus;
	public static volatile SingularAttribute<ApprovalDecision, String> groupName;
	/**
	 * Single-valued link back to the owning Approval, the reverse of Approval_.approvalDecisions,
	 * so a query can join from a decision to its approval.
	 */
	public static volatile SingularAttribute<ApprovalDecision, Approval> approval;
	public static volatile SingularAttribute<ApprovalDecision, String> approvalReason;
	/**
	 * Hides the superclass class_, which is typed as a MappedSuperclassType.
	 */
	public static volatile EntityType<ApprovalDecision> class_;
	public static volatile SingularAttribute<ApprovalDecision, String> approverName;
	public static volatile SingularAttribute<ApprovalDecision, Date> timestamp;

	public static final String APPROVAL_STATUS = "approvalStatus";
	public static final String GROUP_NAME = "groupName";
	public static final String APPROVAL = "approval";
	public static final String APPROVAL_REASON = "approvalReason";
	public static final String APPROVER_NAME = "approverName";
	public static final String TIMESTAMP = "timestamp";

}

/**
 * Static Metamodel for the {@link ApprovalDecision} entity.
 *
 * @see com.jalvilia.rapiddeploy.domain.approval.ApprovalDecision
 */
