/*
 * Declares the approval lookups beyond the base JPA operations: one approval by reference id and
 * type, and pending approvals for a security group, all run in transactions that do not roll back
 * on exceptions.
 */
package com.jalvilia.rapiddeploy.repository.approval;

import com.jalvilia.rapiddeploy.domain.approval.Approval;
import com.jalvilia.rapiddeploy.domain.approval.ApprovalType;
import com.jalvilia.rapiddeploy.repository.JpaBase;

import java.util.List;

import org.springframework.transaction.annotation.Transactional;

@Transactional(noRollbackFor = Exception.class)
public interface ApprovalRepository extends JpaBase<Approval> {
    /**
     * fetchDecisions tells whether the approval's decisions are loaded before it is returned.
     */
    public Approval findByRefIdAndType(String refId, ApprovalType approvalType, boolean fetchDecisions);
    public List<Approval> findPendingApprovalsBySecurityGroupName(String groupName, ApprovalType... approvalTypes);
}
