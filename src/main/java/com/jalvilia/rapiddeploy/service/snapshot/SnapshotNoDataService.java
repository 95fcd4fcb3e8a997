package com.jalvilia.rapiddeploy.service.snapshot;

import com.jalvilia.rapiddeploy.domain.snapshot.SnapshotNoData;

import java.util.List;
import java.util.Map;

import javax.swing.SortOrder;

public interface SnapshotNoDataService {

	List<SnapshotNoData> retrieveByLazyDataModelParams(int first, int pageSize, String sortField, SortOrder sortOrder,
			Map<String, Object> filters, String keyField, String joinClause, String whereClause);

	Long countAllByLazyDataModelParams(Map<String, Object> filters, String keyField, String joinClause, String whereClause);

	SnapshotNoData fetchEntry(Integer id);
}
