/*
 * Backs a paged table of EventRecord rows with no conditions beyond the column filters: count()
 * asks the event record service for the number of matching rows, load() fetches one page sorted by
 * the chosen field or by id descending, and row keys are record ids that getRowData turns back
 * into entities through the service.
 */
package com.jalvilia.rapiddeploy.web.model;

import com.jalvilia.rapiddeploy.domain.event.EventRecord;
import com.jalvilia.rapiddeploy.faces.FacesUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.primefaces.model.SortOrder;

public class EventRecordLazyDataModel extends AbstractLazyDataModel<EventRecord> {

	/**
	 * serialVersionUID
	 */
	private static final long	serialVersionUID	= -8486061715083734354L;
	private static final Log	log					= LogFactory.getLog(EventRecordLazyDataModel.class);

	public EventRecordLazyDataModel(String dataModelId) {
		super(dataModelId);
	}

	@Override
	public int count() {

		// Passes "id", a blank join and no where parameters, so only the inherited column filters
		// narrow the count; a null result keeps the previous row count.
		final Long rowCount = getEventRecordService().countAllByLazyDataModelParams(this.filters, "id", " ", null);
		if (rowCount != null) {
			setRowCount(rowCount.intValue());
		}

		log.debug("Current Row Count: " + getRowCount());
		return getRowCount();
	}

	@Override
	public List<EventRecord> load(int first, int pageSize) {

		if (log.isDebugEnabled()) {
			log.debug("Loading the lazy data between " + Integer.toString(first) + " and " + Integer.toString(first + pageSize));

		}

		List<EventRecord> resultSet = new ArrayList<EventRecord>();

		// With no sort field chosen the page is ordered by id descending; otherwise the chosen
		// field and order are used, the order converted by FacesUtils.convertToSwing.
		resultSet = getEventRecordService().retrieveByLazyDataModelParams(first, pageSize,
				this.sortField != null ? this.sortField : "id",
				FacesUtils
						.convertToSwing(this.sortField != null ? this.sortOrder : SortOrder.DESCENDING), this.filters, "id", " ", null);

		log.debug("Displaying returned rows: " + resultSet.size());
		return resultSet;
	}

	@Override
	public String getRowKey(EventRecord record) {
		if (record != null && record.getId() != null) {
			return record.getId().toString();
		}
		return null;
	}

	@Override
	public EventRecord getRowData(String rowKey) {
		// A null key and the literal text "null" both give null; a key that is not an integer is
		// logged and also gives null.
		if (rowKey != null && !rowKey.trim().equals("null")) {
			try {
				return getEventRecordService().fetchEntry(Integer.valueOf(rowKey));
			} catch (final NumberFormatException e) {
				log.error("NumberFormatException converting value [" + rowKey + "]");
			}
		}
		return null;
	}
}
