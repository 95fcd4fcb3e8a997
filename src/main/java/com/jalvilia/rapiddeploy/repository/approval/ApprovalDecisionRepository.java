/*
 * Declares the data-access contract for approval decisions, adding one count of pending decisions
 * per group set; its methods run in transactions that are not rolled back when an exception is
 * thrown.
 */
package com.jalvilia.rapiddeploy.repository.approval;

import com.jalvilia.rapiddeploy.domain.approval.ApprovalDecision;
import com.jalvilia.rapiddeploy.domain.security.Group;
import com.jalvilia.rapiddeploy.repository.JpaBase;

import java.util.Collection;

import org.springframework.transaction.annotation.Transactional;

@Transactional(noRollbackFor = Exception.class)
public interface ApprovalDecisionRepository extends JpaBase<ApprovalDecision> {
    public Long countPendingDecisions(Collection<Group> groups);


}
