package com.jalvilia.rapiddeploy.service.deploy.impl;

import com.jalvilia.rapiddeploy.domain.deploy.pojo.EnvironmentProperty;
import com.jalvilia.rapiddeploy.repository.deploy.EnvironmentPropertyRepository;
import com.jalvilia.rapiddeploy.service.deploy.EnvironmentPropertyService;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.util.List;
import java.util.Map;

import javax.swing.SortOrder;

/**
 * The properties of servers and installations over their repository.
 */
@Named("environmentPropertyService")
public class EnvironmentPropertyServiceImpl implements EnvironmentPropertyService {

	@Inject
	private EnvironmentPropertyRepository environmentPropertyRepository;

	@Override
	public void insertProperty(EnvironmentProperty property) {
		environmentPropertyRepository.insert(property);
	}

	@Override
	public void deleteProperty(EnvironmentProperty property) {
		environmentPropertyRepository.deleteById(property.getId());
	}

	@Override
	public List<EnvironmentProperty> retrieveByLazyDataModelParams(int first, int pageSize, String sortField, SortOrder sortOrder,
			Map<String, Object> filters, String keyField, String joinClause, String whereClause, Map<String, Object> whereParams) {
		return environmentPropertyRepository.findByPrimeFacesLazyDataModelParameters(first, pageSize, sortField, sortOrder, filters,
				keyField, joinClause, whereClause, whereParams);
	}

	@Override
	public Long countAllByLazyDataModelParams(Map<String, Object> filters, String keyField, String joinClause, String whereClause,
			Map<String, Object> whereParams) {
		return environmentPropertyRepository.countAllByPrimeFacesLazyDataModelParameters(filters, keyField, joinClause, whereClause,
				whereParams);
	}

	@Override
	public EnvironmentProperty fetchEntry(Integer id) {
		return environmentPropertyRepository.loadEnvironmentPropertyById(id);
	}
}
