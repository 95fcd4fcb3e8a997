package com.jalvilia.rapiddeploy.service.deploy.environment.impl;

import com.jalvilia.rapiddeploy.domain.deploy.environment.EnvConfigPendingChange;
import com.jalvilia.rapiddeploy.repository.deploy.environment.EnvConfigPendingChangeRepository;
import com.jalvilia.rapiddeploy.service.deploy.environment.EnvConfigPendingChangeService;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.util.List;
import java.util.Map;

import javax.swing.SortOrder;

/**
 * The configuration changes of targets that wait for approval, over their repository.
 */
@Named("envConfigPendingChangeService")
public class EnvConfigPendingChangeServiceImpl implements EnvConfigPendingChangeService {

	@Inject
	private EnvConfigPendingChangeRepository envConfigPendingChangeRepository;

	/**
	 * The change with its project, requester, target (deployment component) and installation.
	 */
	@Override
	public EnvConfigPendingChange loadChangeById(Long id) {
		return envConfigPendingChangeRepository.findByIdWithProjectAndDC(id);
	}

	@Override
	public List<EnvConfigPendingChange> retrieveByLazyDataModelParams(int first, int pageSize, String sortField, SortOrder sortOrder,
			Map<String, Object> filters, String keyField, String joinClause, String whereClause) {
		return envConfigPendingChangeRepository.findByPrimeFacesLazyDataModelParameters(first, pageSize, sortField, sortOrder, filters,
				keyField, joinClause, whereClause);
	}

	@Override
	public Long countAllByLazyDataModelParams(Map<String, Object> filters, String keyField, String joinClause, String whereClause) {
		return envConfigPendingChangeRepository.countAllByPrimeFacesLazyDataModelParameters(filters, keyField, joinClause, whereClause);
	}

	@Override
	public EnvConfigPendingChange fetchEntry(Long id) {
		return envConfigPendingChangeRepository.findById(id, true);
	}
}
