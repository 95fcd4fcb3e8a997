package com.jalvilia.rapiddeploy.service.event;

import com.jalvilia.rapiddeploy.domain.event.EventRecord;

import java.util.List;
import java.util.Map;

import javax.swing.SortOrder;

public interface EventRecordService {

	void removeEvent(EventRecord eventRecord);

	List<EventRecord> retrieveByLazyDataModelParams(int first, int pageSize, String sortField, SortOrder sortOrder,
			Map<String, Object> filters, String keyField, String joinClause, String whereClause);

	Long countAllByLazyDataModelParams(Map<String, Object> filters, String keyField, String joinClause, String whereClause);

	EventRecord fetchEntry(Integer id);
}
