package com.jalvilia.rapiddeploy.domain.approval;

import com.jalvilia.rapiddeploy.domain.RapidDeployObject;

import jakarta.persistence.CascadeType;
import jakarta.persistence.Column;
import jakarta.persistence.DiscriminatorColumn;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.Inheritance;
import jakarta.persistence.InheritanceType;
import jakarta.persistence.Lob;
import jakarta.persistence.OneToMany;
import jakarta.persistence.OrderBy;
import jakarta.persistence.SequenceGenerator;
import jakarta.persistence.Table;
import jakarta.persistence.Temporal;
import jakarta.persistence.TemporalType;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * A request for approval of a deployment, a pipeline step or a configuration change; each
 * approver group answers with an ApprovalDecision.
 */
@Entity
@Table(name = "APPROVALS")
@Inheritance(strategy = InheritanceType.SINGLE_TABLE)
@DiscriminatorColumn(name = "APPROVAL_CLASS")
@SequenceGenerator(name = "rdo_sequence", sequenceName = "approval_seq", allocationSize = 1)
public class Approval extends RapidDeployObject {

	private static final long serialVersionUID = 1L;

	@OneToMany(mappedBy = "approval", cascade = CascadeType.ALL, orphanRemoval = true)
	@OrderBy("timestamp")
	private List<ApprovalDecision> approvalDecisions = new ArrayList<ApprovalDecision>();

	private String requesterName;

	@Enumerated(EnumType.STRING)
	private ApprovalType approvalType;

	@Lob
	private String changeLog;

	private String refId;

	@Column(length = 2000)
	private String requesterReason;

	@Temporal(TemporalType.TIMESTAMP)
	private Date timestamp;

	/**
	 * True while no group has rejected and at least one group has still to decide.
	 */
	public boolean isWaitingForApproval() {
		boolean requested = false;
		for (ApprovalDecision decision : approvalDecisions) {
			if (decision.getApprovalStatus() == ApprovalStatus.rejected) {
				return false;
			}
			requested |= decision.getApprovalStatus() == ApprovalStatus.requested;
		}
		return requested;
	}

	public boolean isRejected() {
		for (ApprovalDecision decision : approvalDecisions) {
			if (decision.getApprovalStatus() == ApprovalStatus.rejected) {
				return true;
			}
		}
		return false;
	}

	public List<ApprovalDecision> getApprovalDecisions() {
		return approvalDecisions;
	}

	public void setApprovalDecisions(List<ApprovalDecision> approvalDecisions) {
		this.approvalDecisions = approvalDecisions;
	}

	public String getRequesterName() {
		return requesterName;
	}

	public void setRequesterName(String requesterName) {
		this.requesterName = requesterName;
	}

	public ApprovalType getApprovalType() {
		return approvalType;
	}

	public void setApprovalType(ApprovalType approvalType) {
		this.approvalType = approvalType;
	}

	public String getChangeLog() {
		return changeLog;
	}

	public void setChangeLog(String changeLog) {
		this.changeLog = changeLog;
	}

	public String getRefId() {
		return refId;
	}

	public void setRefId(String refId) {
		this.refId = refId;
	}

	public String getRequesterReason() {
		return requesterReason;
	}

	public void setRequesterReason(String requesterReason) {
		this.requesterReason = requesterReason;
	}

	public Date getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(Date timestamp) {
		this.timestamp = timestamp;
	}
}
