package com.jalvilia.rapiddeploy.service.snapshot.impl;

import com.jalvilia.rapiddeploy.domain.snapshot.SnapshotNoData;
import com.jalvilia.rapiddeploy.repository.snapshot.SnapshotNoDataRepository;
import com.jalvilia.rapiddeploy.service.snapshot.SnapshotNoDataService;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.util.List;
import java.util.Map;

import javax.swing.SortOrder;

/**
 * The snapshot list (records without their data) for the snapshot tables.
 */
@Named("snapshotNoDataService")
public class SnapshotNoDataServiceImpl implements SnapshotNoDataService {

	@Inject
	private SnapshotNoDataRepository snapshotNoDataRepository;

	@Override
	public List<SnapshotNoData> retrieveByLazyDataModelParams(int first, int pageSize, String sortField, SortOrder sortOrder,
			Map<String, Object> filters, String keyField, String joinClause, String whereClause) {
		return snapshotNoDataRepository.findByPrimeFacesLazyDataModelParameters(first, pageSize, sortField, sortOrder, filters,
				keyField, joinClause, whereClause);
	}

	@Override
	public Long countAllByLazyDataModelParams(Map<String, Object> filters, String keyField, String joinClause, String whereClause) {
		return snapshotNoDataRepository.countAllByPrimeFacesLazyDataModelParameters(filters, keyField, joinClause, whereClause);
	}

	@Override
	public SnapshotNoData fetchEntry(Integer id) {
		return snapshotNoDataRepository.findById(id);
	}
}
