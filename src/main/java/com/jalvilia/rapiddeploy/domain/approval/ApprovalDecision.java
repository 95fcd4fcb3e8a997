package com.jalvilia.rapiddeploy.domain.approval;

import com.jalvilia.rapiddeploy.domain.RapidDeployObject;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.SequenceGenerator;
import jakarta.persistence.Table;
import jakarta.persistence.Temporal;
import jakarta.persistence.TemporalType;

import java.util.Date;

/**
 * The answer of one approver group to an Approval.
 */
@Entity
@Table(name = "APPROVAL_DECISIONS")
@SequenceGenerator(name = "rdo_sequence", sequenceName = "approval_decision_seq", allocationSize = 1)
public class ApprovalDecision extends RapidDeployObject {

	private static final long serialVersionUID = 1L;

	@Enumerated(EnumType.STRING)
	private ApprovalStatus approvalStatus;

	private String groupName;

	@ManyToOne
	@JoinColumn(name = "APPROVAL_ID")
	private Approval approval;

	@Column(length = 2000)
	private String approvalReason;

	private String approverName;

	@Temporal(TemporalType.TIMESTAMP)
	private Date timestamp;

	public ApprovalStatus getApprovalStatus() {
		return approvalStatus;
	}

	public void setApprovalStatus(ApprovalStatus approvalStatus) {
		this.approvalStatus = approvalStatus;
	}

	public String getGroupName() {
		return groupName;
	}

	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}

	public Approval getApproval() {
		return approval;
	}

	public void setApproval(Approval approval) {
		this.approval = approval;
	}

	public String getApprovalReason() {
		return approvalReason;
	}

	public void setApprovalReason(String approvalReason) {
		this.approvalReason = approvalReason;
	}

	public String getApproverName() {
		return approverName;
	}

	public void setApproverName(String approverName) {
		this.approverName = approverName;
	}

	public Date getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(Date timestamp) {
		this.timestamp = timestamp;
	}
}
