/*
 * Loads approvals through the JPA base class and makes sure their lazy decision collections are
 * filled when callers need them. By-id and by-reference lookups touch the collection inside the
 * call. Paged lookups load the decisions of the whole page in one extra query. The
 * pending-approval query combines a group filter with a NOT IN subquery, so one final decision
 * removes an approval for every group.
 */
package com.jalvilia.rapiddeploy.repository.approval.impl;

import com.jalvilia.rapiddeploy.domain.approval.Approval;
import com.jalvilia.rapiddeploy.domain.approval.ApprovalDecision_;
import com.jalvilia.rapiddeploy.domain.approval.ApprovalStatus;
import com.jalvilia.rapiddeploy.domain.approval.ApprovalType;
import com.jalvilia.rapiddeploy.domain.approval.Approval_;
import com.jalvilia.rapiddeploy.domain.approval.ConfigurationApproval;
import com.jalvilia.rapiddeploy.domain.approval.DeploymentApproval;
import com.jalvilia.rapiddeploy.domain.approval.PipelineApproval;
import com.jalvilia.rapiddeploy.repository.JpaBaseImpl;
import com.jalvilia.rapiddeploy.repository.JpaSelectHelper;
import com.jalvilia.rapiddeploy.repository.approval.ApprovalRepository;

import jakarta.inject.Named;
import jakarta.persistence.criteria.CriteriaBuilder;
import jakarta.persistence.criteria.CriteriaQuery;
import jakarta.persistence.criteria.JoinType;
import jakarta.persistence.criteria.Predicate;
import jakarta.persistence.criteria.Root;
import jakarta.persistence.criteria.Subquery;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.SortOrder;

import org.apache.commons.collections.CollectionUtils;

@Named("approvalRepository")
public class ApprovalRepositoryImpl extends JpaBaseImpl<Approval> implements ApprovalRepository {

	private static final long serialVersionUID = -1973338400504351437L;

	/**
	 * Touches the decision collection while the lookup is still in progress; the isNotEmpty result
	 * is discarded and serves only to make the lazy collection load.
	 */
	@Override
	public Approval findById(Object id, boolean flushAfter) {
		Approval approvalForWizard = super.findById(id, flushAfter);
		// initialize the lazy approval decisions
		CollectionUtils.isNotEmpty(approvalForWizard.getApprovalDecisions());
		return approvalForWizard;
	}

    /**
     * Runs the paged query of the base class, then a second query that joins and fetches the
     * decisions of exactly those approvals; the second query's result list is discarded and the
     * page list is returned.
     */
    @Override
    public List<Approval> findByPrimeFacesLazyDataModelParameters(int first, int pageSize, String sortField, SortOrder sortOrder, Map<String, Object> filters,
                                        String selectClause,
                                        String fromClause,
                                        String dataFiltersClause,
                                        Map<String, Object> queryParams) {

        List<Approval> approvalsForLazyModel = super.findByPrimeFacesLazyDataModelParameters(first, pageSize, sortField, sortOrder, filters, selectClause,
                fromClause, dataFiltersClause, queryParams);

        // fetch the decisions of the loaded approvals
        if(approvalsForLazyModel.isEmpty()) {
            // An empty page returns at once, so the IN (:ids) query is never built with an empty
            // id list.
            return approvalsForLazyModel;
        }
        // Gathers every id of the page, so a single IN query fetches all their decisions instead
        // of one query per approval.
        List<Long> approvalsIds = new ArrayList<>(approvalsForLazyModel.size());
        for (Approval approval : approvalsForLazyModel) {
            approvalsIds.add(approval.getId());
        }

        JpaSelectHelper helper = new JpaSelectHelper();
        helper.setQueryString("SELECT p FROM Approval p " + " LEFT JOIN FETCH p.approvalDecisions " + " WHERE p.id IN (:ids)");
        helper.setOffset(-1);
        helper.setMaxResults(0);
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("ids", approvalsIds);
        helper.setParameters(params);
        this.find(helper);
        return approvalsForLazyModel;
    }


    /**
     * Maps the type to its approval subclass, so the query only sees rows of that subtype; any
     * other type keeps the base Approval class. Rows are ordered by id descending and only the
     * first is taken. Example: approvals 3 and 9 both have refId "r1", so 9 is returned.
     */
    @Override
    public Approval findByRefIdAndType(String refId, ApprovalType type, boolean fetchDecisions) {
        CriteriaBuilder cb = getCriteriaBuilder();
        CriteriaQuery<Approval> query = cb.createQuery(Approval.class);
        Class<? extends Approval> approvalClass = Approval.class;
        if (type.equals(ApprovalType.deployment)) {
            approvalClass = DeploymentApproval.class;
        } else if (type.equals(ApprovalType.pipeline)) {
            approvalClass = PipelineApproval.class;
        } else if (type.equals(ApprovalType.configuration)) {
            approvalClass = ConfigurationApproval.class;
        }
        Root<? extends Approval> approvalRoot = query.from(approvalClass);
        query.select(approvalRoot).where(
            cb.equal(approvalRoot.get(Approval_.refId), refId)).orderBy(cb.desc(approvalRoot.get(Approval_.id))
        );

        Approval result = doInJpaForFirstResult(query);
        // With fetchDecisions false the decisions stay lazy and load only if read later while the
        // session is still open.
        if(fetchDecisions) {
            // initialize the lazy approval decisions
            CollectionUtils.isNotEmpty(result.getApprovalDecisions());
        }
        return result;
    }

    /**
     * Returns approvals of the given types that have a decision for groupName, excluding any
     * approval of those types that any group has approved or rejected.
     */
    @Override
    public List<Approval> findPendingApprovalsBySecurityGroupName(String groupName, ApprovalType... approvalTypes) {
        CriteriaBuilder cb = getCriteriaBuilder();
        CriteriaQuery<Approval> query = cb.createQuery(Approval.class);
        Root<Approval> from = query.from(Approval.class);

        // approvals with a decision for the given group and one of the given types
        Predicate groupNameClause = cb.equal(from.join(Approval_.approvalDecisions, JoinType.LEFT).get(ApprovalDecision_.groupName), groupName);
        CriteriaBuilder.In<ApprovalType> approvalTypeClause = cb.in(from.get(Approval_.approvalType));
        for(ApprovalType approvalType : approvalTypes) {
            approvalTypeClause.value(approvalType);
        }

        // ids of approvals of the given types having an approved or rejected decision
        Subquery<Long> subQuery = query.subquery(Long.class);
        Root<Approval> subRoot = subQuery.from(Approval.class);
        // Example: a pipeline approval with decisions dev requested and ops approved lands in this
        // subquery, so a search for dev and pipeline leaves it out even though dev's own decision
        // is still requested.
        Predicate approvedOrRejectedClause =
                cb.in(subRoot.join(Approval_.approvalDecisions, JoinType.LEFT).get(ApprovalDecision_.approvalStatus)).value(ApprovalStatus.approved).value(ApprovalStatus.rejected);
        // The subquery filters on the same types as the outer query.
        CriteriaBuilder.In<ApprovalType> subQueryTypeClause = cb.in(subRoot.get(Approval_.approvalType));
        for(ApprovalType approvalType : approvalTypes) {
            subQueryTypeClause.value(approvalType);
        }

        subQuery.select(subRoot.get(Approval_.id))
                .where(cb.and(subQueryTypeClause, approvedOrRejectedClause))
                .groupBy(subRoot.get(Approval_.id));

        query.select(from)
                .where(cb.and(approvalTypeClause, groupNameClause, cb.not(cb.in(from.get(Approval_.id)).value(subQuery))));
        List<Approval> approvalsWithDecisions = doInJpaForList(query);
        return approvalsWithDecisions;
    }
}
