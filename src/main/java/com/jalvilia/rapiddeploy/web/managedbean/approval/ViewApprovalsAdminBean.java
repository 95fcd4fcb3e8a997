/*
 * Backs an admin table of approvals that loads rows through a lazy data model and lets a user
 * cancel the selected approval through delete(), while create and update do nothing. Cancelling
 * branches on approval type: deployment and pipeline approvals go through their job request, and
 * configuration approvals through their pending change, each falling back to deleting the bare
 * approval. Expanded table rows are tracked as approval ids in a view-scoped set, which init()
 * seeds when an id parameter is supplied. canCancelApproval decides whether the cancel action
 * applies to a row.
 */
package com.jalvilia.rapiddeploy.web.managedbean.approval;

import com.jalvilia.rapiddeploy.domain.Message;
import com.jalvilia.rapiddeploy.domain.Severity;
import com.jalvilia.rapiddeploy.domain.approval.Approval;
import com.jalvilia.rapiddeploy.domain.approval.ApprovalType;
import com.jalvilia.rapiddeploy.domain.deploy.environment.EnvConfigPendingChange;
import com.jalvilia.rapiddeploy.domain.job.JobRequest;
import com.jalvilia.rapiddeploy.utilities.net.URLDecoder;
import com.jalvilia.rapiddeploy.web.managedbean.AbstractCrudBackingBean;
import com.jalvilia.rapiddeploy.web.model.ApprovalLazyDataModel;
import com.jalvilia.rapiddeploy.web.security.SecurityUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.primefaces.event.ToggleEvent;
import org.primefaces.model.FilterMeta;
import org.primefaces.model.Visibility;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Component;

/**
 * Admin screen for pending Approvals
 * 
 */
@Component("viewApprovalsAdminBean")
@Scope(value = "view", proxyMode = ScopedProxyMode.TARGET_CLASS)
public class ViewApprovalsAdminBean extends AbstractCrudBackingBean<Approval, Approval> {
	private static final long serialVersionUID = 3951149780476314221L;

	private static final Log log = LogFactory.getLog(ViewApprovalsAdminBean.class);

	/**
	 * table row ids that are currently expanded
	 */
	private final Set<Long> expandedRowIds = new HashSet<>();

	public ViewApprovalsAdminBean() {
		// Each instance gets its own lazy model, and init() later casts it back to
		// ApprovalLazyDataModel to edit its filters, so any other model type would break that
		// cast.
		setLazyPropertyModel(new ApprovalLazyDataModel("view-approvals-admin-approvals"));
	}

	@Override
	public boolean create() {
		// not used
		return false;
	}

	@Override
	public boolean update() {
		// not used
		return false;
	}

	@Override
	public boolean delete() {
		// With no selected row, delete returns false and adds no messages.
		final Approval approval = getSelectedProperty();
		if (approval != null) {
			try {
				List<Message> msgs = new ArrayList<>();

				// Types other than deployment, pipeline or configuration match no branch, so an
				// empty message list is converted and true is returned; a null type throws and is
				// handled by the catch below.
				if (approval.getApprovalType().equals(ApprovalType.deployment)
						|| approval.getApprovalType().equals(ApprovalType.pipeline)) {
					JobRequest jobRequest = getApprovalService().loadRequest(approval);
					if (jobRequest != null) {
						// Messages returned by the service come first and the INFO confirmation is
						// appended after them.
						msgs.addAll(getApprovalService().cancelApprovalRequest(getCurrentUsername(), jobRequest));
						msgs.add(new Message(Severity.INFO, "Cancel Approval", "Approval request was cancelled"));

					} else {
						// bad approval with no job... delete
						getApprovalService().deleteApprovalRequest(approval);
						msgs.add(new Message(Severity.INFO, "Cancel Approval", "Approval request was cancelled"));
					}
				} else if (approval.getApprovalType().equals(ApprovalType.configuration)) {
					// cancel the pending change if there is one, otherwise delete the approval only
					EnvConfigPendingChange change = getApprovalService().loadPendingChange(approval);
					if (change != null) {
						// The pending change, not the approval, is passed to deleteApprovalRequest
						// here.
						getApprovalService().deleteApprovalRequest(change);
						msgs.add(new Message(Severity.INFO, "Cancel Approval", "Approval request was cancelled"));
					} else {
						getApprovalService().deleteApprovalRequest(approval);
						msgs.add(new Message(Severity.INFO, "Cancel Approval", "Approval request was cancelled"));
					}
				}

				convertMessages(msgs);
				return true;

			} catch (Throwable e) {
				log.error(e.getMessage(), e);
				addErrorMessage("Cancel Approval", e.getMessage());
				return false;
			}
		}
		return false;
	}

	protected boolean hasError(final List<Message> msgs) {
		return Message.hasAnyError(msgs);
	}

	@Override
	public void reset() {
		// Only the selection is cleared; expandedRowIds keeps its entries.
		setSelectedProperty(null);
	}

	@Override
	public Approval setAdditionalObjectParams(Approval selectedProperty, boolean restoredFromSession) {
		return selectedProperty;
	}

	@Override
	public String redirectToDetailForm() {
		// not used
		return null;
	}

	@Override
	public String getSelectedPropertyType() {
		return "Approval";
	}

	@Override
	public String getSelectedPropertyKey() {
		// The key is the id as text, e.g. id 42 gives "42"; with nothing selected it is null.
		if (getSelectedProperty() != null) {
			return String.valueOf(getSelectedProperty().getId());
		} else {
			return null;
		}
	}

	@Override
	public void setTitle() {
	}

	@Override
	public String getTitle() {
		return "Approval";
	}

	@Override
	protected void init() {
		reset();

		// Pre-expansion happens only when an id parameter is present and the session map has no
		// "currentRequest" entry.
		if (selectedPropertyId != null && getSessionMap().get("currentRequest") == null) {

			// The decoded id must be a decimal long, since Long.valueOf throws
			// NumberFormatException on text such as "abc" and nothing here catches it.
			final String id = URLDecoder.decodeQuietly(selectedPropertyId);
			// expand matching approval
			expandedRowIds.add(Long.valueOf(id));

			// apply filter
			final Collection<FilterMeta> filterBy = ((ApprovalLazyDataModel) getLazyPropertyModel()).getFilterBy();
			// Clearing first leaves the id as the only filter, so passing "42" shows just approval
			// 42, already expanded.
			filterBy.clear();
			filterBy.add(FilterMeta.builder().field("id").filterValue(id).build());
		}
	}

	public boolean isRowExpanded(final Approval approval) {
		if (log.isDebugEnabled())
			log.debug("isRowExpanded");
		// The approval must not be null, since its id is read directly.
		return this.expandedRowIds.contains(approval.getId());
	}

	public void onRowToggle(final ToggleEvent event) {
		if (log.isDebugEnabled())
			log.debug("onRowToggle");

		// Events without row data leave the expanded set unchanged.
		if (event != null && event.getData() != null) {
			final Approval approval = (Approval) event.getData();
			// VISIBLE adds the id and any other visibility removes it; the set absorbs repeated
			// expands of the same row.
			if (event.getVisibility().equals(Visibility.VISIBLE)) {
				this.expandedRowIds.add(approval.getId());
			} else {
				this.expandedRowIds.remove(approval.getId());
			}
		}
	}

	public boolean canCancelApproval(final Approval approval) {
		if (approval != null) {
			// A super user may cancel any waiting approval; anyone else only one whose requester
			// name equals their username, compared case-sensitively.
			if (approval.isWaitingForApproval()
					&& (SecurityUtil.isSuperUser() || approval.getRequesterName().equals(getCurrentUsername()))) {
				return true;
			}
		}
		return false;
	}
}
