/*
 * Backs a paged approvals table by handing paging, sorting and filtering to the approval service
 * rather than holding rows in memory. count and load each pass the inherited filters map to the
 * service, so the row count and the page agree. getRowKey and getRowData form a pair: a row is
 * keyed by its numeric id as text, and the key is turned back into a Long to fetch that approval
 * again.
 */
package com.jalvilia.rapiddeploy.web.model;

import com.jalvilia.rapiddeploy.domain.approval.Approval;
import com.jalvilia.rapiddeploy.faces.FacesUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.primefaces.model.SortOrder;

public class ApprovalLazyDataModel extends AbstractLazyDataModel<Approval> {

	private static final long serialVersionUID = -8635110150121357916L;

	private static final Log log = LogFactory.getLog(ApprovalLazyDataModel.class);

	public ApprovalLazyDataModel(String dataModelId) {
		super(dataModelId);
	}

	@Override
	public int count() {
		Long rowCount = getApprovalService()
				.countAllByLazyDataModelParams(filters, "id", "", "");
		// A null count leaves the row count from the previous call in place instead of resetting
		// it.
		if (rowCount != null) {
			setRowCount(rowCount.intValue());
		}
		log.debug("Current Row Count: " + getRowCount());
		return getRowCount();
	}

	@Override
	public List<Approval> load(int first, int pageSize) {
		if (log.isDebugEnabled()) {
			log.debug("Loading the lazy data between "
					+ Integer.toString(first) + " and "
					+ Integer.toString(first + pageSize));
		}
		List<Approval> resultSet = new ArrayList<>();
		// When no column is sorted, rows come back ordered by id, descending; a chosen sort field
		// uses the current sortOrder instead.
		resultSet = getApprovalService()
				.retrieveByLazyDataModelParams(first, pageSize,
						sortField != null ? sortField : "id",
						FacesUtils
								.convertToSwing(sortField != null ? sortOrder
										: SortOrder.DESCENDING), filters, "id",
						"", "");
		log.debug("Displaying returned rows: " + resultSet.size());
		return resultSet;
	}

	@Override
	public String getRowKey(Approval approval) {
		if (approval != null && approval.getId() != null) {
			return approval.getId().toString();
		}
		return null;
	}

	@Override
	public Approval getRowData(String rowKey) {
		// The literal text "null" is rejected as well as a real null.
		if (rowKey != null && !rowKey.trim().equals("null")) {
			try {
				return getApprovalService().fetchEntry(
						Long.valueOf(rowKey));
			} catch (NumberFormatException e) {
				// A non-numeric key is logged and treated as "no row" rather than thrown to the
				// table.
				log.error("NumberFormatException converting value ["
						+ rowKey + "]");
				return null;
			}
		} else {
			return null;
		}
	}

}
