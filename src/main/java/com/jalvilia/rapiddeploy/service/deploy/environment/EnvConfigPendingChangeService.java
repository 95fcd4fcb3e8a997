package com.jalvilia.rapiddeploy.service.deploy.environment;

import com.jalvilia.rapiddeploy.domain.deploy.environment.EnvConfigPendingChange;

import java.util.List;
import java.util.Map;

import javax.swing.SortOrder;

public interface EnvConfigPendingChangeService {

	EnvConfigPendingChange loadChangeById(Long id);

	List<EnvConfigPendingChange> retrieveByLazyDataModelParams(int first, int pageSize, String sortField, SortOrder sortOrder,
			Map<String, Object> filters, String keyField, String joinClause, String whereClause);

	Long countAllByLazyDataModelParams(Map<String, Object> filters, String keyField, String joinClause, String whereClause);

	EnvConfigPendingChange fetchEntry(Long id);
}
