/*
 * Backs a paged table of pending environment configuration changes, letting the pending-change
 * service count, page, sort and filter the rows. count and load use the same filters map. load
 * also asks for related project, requester, environment, server, property and component data in
 * the same query. hasData tells whether any pending change exists at all, whatever filters the
 * table has. Rows are keyed by id, and getRowData fetches a row again by that id.
 */
package com.jalvilia.rapiddeploy.web.model;

import com.jalvilia.rapiddeploy.domain.deploy.environment.EnvConfigPendingChange;
import com.jalvilia.rapiddeploy.faces.FacesUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.primefaces.model.SortOrder;

public class EnvConfigPendingChangeLazyDataModel extends AbstractLazyDataModel<EnvConfigPendingChange> {

	private static final long serialVersionUID = -8635110150121357916L;

	private static final Log log = LogFactory.getLog(EnvConfigPendingChangeLazyDataModel.class);

	public EnvConfigPendingChangeLazyDataModel(String dataModelId) {
		super(dataModelId);
	}
	
	@Override
	public int count() {
		Long rowCount = getEnvConfigPendingChangeService()
				.countAllByLazyDataModelParams(filters, "id", "", "");
		// When the service returns a null count, the previous row count stays in place.
		if (rowCount != null) {
			setRowCount(rowCount.intValue());
		}
		log.debug("Current Row Count: " + getRowCount());
		return getRowCount();
	}

	@Override
	public List<EnvConfigPendingChange> load(int first, int pageSize) {
		if (log.isDebugEnabled()) {
			log.debug("Loading the lazy data between "
					+ Integer.toString(first) + " and "
					+ Integer.toString(first + pageSize));
		}
		List<EnvConfigPendingChange> resultSet = new ArrayList<>();
		// Without a chosen column, rows are ordered by request date, newest first when DESCENDING
		// maps to that order.
		resultSet = getEnvConfigPendingChangeService()
				.retrieveByLazyDataModelParams(first, pageSize,
						sortField != null ? sortField : "requestDate",
						FacesUtils
								.convertToSwing(sortField != null ? sortOrder
										: SortOrder.DESCENDING), filters, "id",
						"LEFT JOIN FETCH p.project pr "
						+ "LEFT JOIN FETCH p.requester r "
						+ "LEFT JOIN FETCH p.environment e "
						+ "LEFT JOIN FETCH p.deploymentComponent dc "
						+ "LEFT JOIN FETCH e.server s "
						+ "LEFT JOIN FETCH e.environmentProperties ep "
						+ "LEFT JOIN FETCH dc.deployableComponent dac", "");
		log.debug("Displaying returned rows: " + resultSet.size());
		return resultSet;
	}


	public boolean hasData() {
		// An empty filter map is passed, so the table's current filters do not affect the answer.
		Long count = getEnvConfigPendingChangeService().countAllByLazyDataModelParams(
				new HashMap<String, Object>(), "id", "", "");
		
		// A null count is treated as no data.
		if (count != null){
			if (count.intValue() > 0){
				return true;
			}else{
				return false;
			}
		}else{
			return false;
		}
	}



	@Override
	public String getRowKey(EnvConfigPendingChange pendingChange) {
		if (pendingChange != null && pendingChange.getId() != null) {
			return pendingChange.getId().toString();
		}
		return null;
	}

	@Override
	public EnvConfigPendingChange getRowData(String rowKey) {
		// The key "null" is treated as no row. A key that is not a number makes Long.valueOf throw
		// a NumberFormatException, which is passed on to the caller.
		if (rowKey != null && !rowKey.trim().equals("null")) {
			return getEnvConfigPendingChangeService().fetchEntry(
					Long.valueOf(rowKey));
		} else {
			return null;
		}
	}
}
