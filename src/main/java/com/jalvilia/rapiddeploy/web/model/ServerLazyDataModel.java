/*
 * Supplies paged, filtered and sorted Server rows to a lazy table through the server service,
 * defaulting to the displayname field. Project, environment and environment-type filters do not
 * apply directly to a server, so getWhereConditions rewrites them into a sub-select on server
 * display names and removes them from filters. count and load both rebuild that fragment and the
 * shared whereParams right before their service call. Rows are keyed and fetched by display name.
 */
package com.jalvilia.rapiddeploy.web.model;

import com.jalvilia.rapiddeploy.domain.deploy.DeploymentComponent;
import com.jalvilia.rapiddeploy.domain.deploy.Environment;
import com.jalvilia.rapiddeploy.domain.deploy.Server;
import com.jalvilia.rapiddeploy.faces.FacesUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.primefaces.model.SortOrder;

public class ServerLazyDataModel extends AbstractLazyDataModel<Server> {
	private static final long serialVersionUID = -110309308484339454L;
	private static final Log log = LogFactory.getLog(ServerLazyDataModel.class);
	// Used for lazy loading ajax with servers (special inner select by project and env)
	private final Map<String, Object> whereParams = new HashMap<String, Object>();

	public ServerLazyDataModel(final String dataModelId) {
		super(dataModelId);
	}

	@Override
	public int count() {
		// Built first because it fills whereParams and takes the rewritten keys out of filters
		// before filters reach the service.
		final String wc = getWhereConditions();
		final Long rowCount = getServerService().countAllByLazyDataModelParams(filters, "displayname", "", wc,
				whereParams);

		if (rowCount != null) {
			this.setRowCount(rowCount.intValue());
		}

		log.debug("Current Row Count: " + getRowCount());
		return getRowCount();
	}

	/**
	 * A null sortField falls back to displayname ascending, ignoring sortOrder.
	 */
	@Override
	public List<Server> load(final int first, final int pageSize) {
		if (log.isDebugEnabled()) {
			log.debug("Loading the lazy data between " + Integer.toString(first) + " and "
					+ Integer.toString(first + pageSize));
		}
		// Get values from datasource
		List<Server> resultSet = new ArrayList<Server>();
		final String wc = getWhereConditions();

		resultSet = getServerService().retrieveByLazyDataModelParams(first, pageSize,
				(sortField != null) ? sortField : "displayname",
				FacesUtils.convertToSwing((sortField != null) ? sortOrder : SortOrder.ASCENDING), filters, "displayname",
				"", wc, whereParams);

		if (log.isDebugEnabled()) {
			log.debug("Displaying returned rows: " + resultSet.size());
		}
		return resultSet;
	}

	/**
	 * Returns an empty string when none of the three filters has text; otherwise a single IN
	 * sub-select, with each value lower-cased and wrapped in % for a case-insensitive contains
	 * match.
	 */
	private String getWhereConditions() {
		final StringBuilder whereConditions = new StringBuilder();
		whereParams.clear();

		// Project and environment filters are moved into a sub-select condition
		if (StringUtils.isNotBlank((String) filters.get("projects.name"))) {
			final String projectNameFilter = (String) filters.remove("projects.name");
			whereConditions.append(" AND p.displayname IN (SELECT dce.server.displayname FROM ");
			whereConditions.append(DeploymentComponent.class.getSimpleName() + " dc LEFT JOIN dc.environment dce WHERE LOWER(dc.project.name) LIKE :projectNameFilter ");
			whereParams.put("projectNameFilter", "%" + projectNameFilter.toLowerCase() + "%");
			// Include environment filter when exists
			if (filters.containsKey("environments.name")) {
				final String envNameFilter = (String) filters.remove("environments.name");
				if (StringUtils.isNotBlank(envNameFilter)) {
					whereConditions.append("AND LOWER(dce.name) LIKE :envNameFilter ");
					whereParams.put("envNameFilter", "%" + envNameFilter.toLowerCase() + "%");
				}
			}
			// Include environment type name filter when exists
			final String envTypeNameFilter = (String) filters.remove("environments.envTypeName");
			if (StringUtils.isNotBlank(envTypeNameFilter)) {
				whereConditions.append("AND LOWER(dce.envTypeName) LIKE :envTypeNameFilter ");
				whereParams.put("envTypeNameFilter", "%" + envTypeNameFilter.toLowerCase() + "%");
			}

			whereConditions.append("GROUP BY dce.server.displayname)");
		} else if (StringUtils.isNotBlank((String) filters.get("environments.name"))
				|| StringUtils.isNotBlank((String) filters.get("environments.envTypeName"))) {
			// No project filter: read environments directly. criteriaPrefix starts as WHERE and
			// becomes AND after the first criterion, so name 'dev' with type 'Test' gives ' WHERE
			// LOWER(e.name) LIKE :envNameFilter  AND LOWER(e.envTypeName) LIKE :envTypeNameFilter'
			// with %dev% and %test%.
			whereConditions.append(" AND p.displayname IN (SELECT e.server.displayname FROM ");
			whereConditions.append(Environment.class.getSimpleName() + " e");

			String criteriaPrefix = " WHERE";
			// Include environment name filter when exists
			final String envNameFilter = (String) filters.remove("environments.name");
			if (StringUtils.isNotBlank(envNameFilter)) {
				whereConditions.append(criteriaPrefix + " LOWER(e.name) LIKE :envNameFilter ");
				whereParams.put("envNameFilter", "%" + envNameFilter.toLowerCase() + "%");
				criteriaPrefix = " AND";
			}
			// Include environment type name filter when exists
			final String envTypeNameFilter = (String) filters.remove("environments.envTypeName");
			if (StringUtils.isNotBlank(envTypeNameFilter)) {
				whereConditions.append(criteriaPrefix + " LOWER(e.envTypeName) LIKE :envTypeNameFilter ");
				whereParams.put("envTypeNameFilter", "%" + envTypeNameFilter.toLowerCase() + "%");
				criteriaPrefix = " AND";
			}

			// GROUP BY collapses the display name repeated by several environments on one server.
			whereConditions.append("GROUP BY e.server.displayname)");
		}

		return whereConditions.toString();
	}

	@Override
	public String getRowKey(final Server server) {
		if (server == null) {
			return null;
		}
		return server.getDisplayname();
	}

	/**
	 * The text 'null' is rejected like a missing key; other keys are fetched by display name.
	 */
	@Override
	public Server getRowData(final String rowKey) {
		if ((rowKey == null) || rowKey.trim().equals("null")) {
			return null;
		}
		return getServerService().fetchEntry(rowKey);
	}

}
