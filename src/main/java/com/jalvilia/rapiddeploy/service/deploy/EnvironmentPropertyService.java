package com.jalvilia.rapiddeploy.service.deploy;

import com.jalvilia.rapiddeploy.domain.deploy.pojo.EnvironmentProperty;

import java.util.List;
import java.util.Map;

import javax.swing.SortOrder;

public interface EnvironmentPropertyService {

	void insertProperty(EnvironmentProperty property);

	void deleteProperty(EnvironmentProperty property);

	List<EnvironmentProperty> retrieveByLazyDataModelParams(int first, int pageSize, String sortField, SortOrder sortOrder,
			Map<String, Object> filters, String keyField, String joinClause, String whereClause, Map<String, Object> whereParams);

	Long countAllByLazyDataModelParams(Map<String, Object> filters, String keyField, String joinClause, String whereClause,
			Map<String, Object> whereParams);

	EnvironmentProperty fetchEntry(Integer id);
}
