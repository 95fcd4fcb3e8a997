/*
 * Counts approval decisions that are still requested by any of the given groups, built as a single
 * Criteria query. A NOT IN subquery over rejected decisions leaves out every approval that any
 * group has already rejected. The count runs through the base class's single-result helper.
 */
package com.jalvilia.rapiddeploy.repository.approval.impl;

import com.jalvilia.rapiddeploy.domain.approval.ApprovalDecision;
import com.jalvilia.rapiddeploy.domain.approval.ApprovalDecision_;
import com.jalvilia.rapiddeploy.domain.approval.ApprovalStatus;
import com.jalvilia.rapiddeploy.domain.approval.Approval_;
import com.jalvilia.rapiddeploy.domain.security.Group;
import com.jalvilia.rapiddeploy.repository.JpaBaseImpl;
import com.jalvilia.rapiddeploy.repository.approval.ApprovalDecisionRepository;

import jakarta.inject.Named;
import jakarta.persistence.criteria.CriteriaBuilder;
import jakarta.persistence.criteria.CriteriaQuery;
import jakarta.persistence.criteria.Predicate;
import jakarta.persistence.criteria.Root;
import jakarta.persistence.criteria.Subquery;

import java.util.Collection;

import org.apache.commons.collections.CollectionUtils;

@Named("approvalDecisionRepository")
public class ApprovalDecisionRepositoryImpl extends JpaBaseImpl<ApprovalDecision> implements ApprovalDecisionRepository {
    private static final long serialVersionUID = -1152049680843395940L;

   @Override
   public Long countPendingDecisions(Collection<Group> groups) {
       // A null or empty collection returns 0 without touching the database, so the IN clause
       // below always gets at least one group name.
       if(CollectionUtils.isEmpty(groups)) {
           return 0L;
       }
       CriteriaBuilder cb = getCriteriaBuilder();
       CriteriaQuery<Long> query = cb.createQuery(Long.class);
       Root<ApprovalDecision> from = query.from(ApprovalDecision.class);

       // ids of approvals that already have a rejected decision
       Subquery<Long> subQuery = query.subquery(Long.class);
       Root<ApprovalDecision> subRoot = subQuery.from(ApprovalDecision.class);
       // Selects each approval id that has at least one rejected decision; the groupBy lists such
       // an id once even when several of its decisions were rejected.
       subQuery.select(subRoot.get(ApprovalDecision_.approval).get(Approval_.id)).where(
               cb.equal(subRoot.get(ApprovalDecision_.approvalStatus), ApprovalStatus.rejected)).groupBy(subRoot.get(ApprovalDecision_.approval).get(Approval_.id));

       CriteriaBuilder.In<String> inClause = cb.in(from.get(ApprovalDecision_.groupName));
       for(Group group : groups) {
           inClause.value(group.getName());
       }

       Predicate requested = cb.equal(from.get(ApprovalDecision_.approvalStatus), ApprovalStatus.requested);
       // Example: approval 7 has a requested decision for group dev and a rejected one for group
       // ops; for groups {dev} the dev decision passes the IN and requested checks, but id 7 is in
       // the subquery, so the count is 0.
       query.select(cb.count(from)).where(cb.and(inClause, requested, cb.not(cb.in(from.get(ApprovalDecision_.approval).get(Approval_.id)).value(subQuery))));
       Long result = doInJpaGetSingleResult(query);
       return result;
   }
}
