/*
 * Backs a paged environment table by asking the environment service for a row count and for one
 * page of Environment rows, both narrowed by the same extra query conditions. count() and load()
 * each call getWhereConditions(), which rebuilds the condition string and refills the shared
 * whereParams map from the inherited filters and the optional server. Row keys are environment ids
 * as strings, and getRowData turns such a key back into an entity through the service.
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

/**
 * LazyDataModel implementation for the {@link Environment} entities.
 * 
 */
public class EnvironmentLazyDataModel extends AbstractLazyDataModel<Environment> {

	/**
	 * serialVersionUID
	 */
	private static final long	serialVersionUID	= 8038870067021080610L;
	private static final Log	log					= LogFactory.getLog(EnvironmentLazyDataModel.class);

	/**
	 * When set, the list holds only environments whose server has exactly this display name, and
	 * the typed server filter is not used.
	 */
	private Server				server				= null;
	/**
	 * Named parameters for the string built by getWhereConditions; it is cleared and refilled on
	 * every call, so no value from an earlier request is left behind.
	 */
	private final Map<String, Object> whereParams = new HashMap<String, Object>();

	public EnvironmentLazyDataModel(String dataModelId) {
		super(dataModelId);
	}

	public EnvironmentLazyDataModel(String dataModelId, Server server) {
		super(dataModelId);
		setServer(server);
	}

	public Server getServer() {
		return server;
	}

	public void setServer(Server server) {
		this.server = server;
	}

	@Override
	public int count() {

		final String wc = getWhereConditions();

		// Both queries join the server under the alias s (LEFT JOIN here, LEFT JOIN fetch in load)
		// because the conditions from getWhereConditions refer to s; a null count from the service
		// leaves the previous row count in place.
		final Long rowCount = getEnvironmentService().countAllByLazyDataModelParams(this.filters, "name", "LEFT JOIN p.server s", wc,
				this.whereParams);
		if (rowCount != null) {
			setRowCount(rowCount.intValue());
		}

		log.debug("Current Row Count: " + getRowCount());
		return getRowCount();
	}

	@Override
	public List<Environment> load(int first, int pageSize) {

		if (log.isDebugEnabled()) {
			log.debug("Loading the lazy data between " + Integer.toString(first) + " and " + Integer.toString(first + pageSize));

		}

		List<Environment> resultSet = new ArrayList<Environment>();

		final String wc = getWhereConditions();

		// With no sort field chosen the page is ordered by id descending; otherwise the chosen
		// field and order are used, the order converted by FacesUtils.convertToSwing.
		resultSet = getEnvironmentService().retrieveByLazyDataModelParams(first, pageSize,
				this.sortField != null ? this.sortField : "id",
				FacesUtils
						.convertToSwing(this.sortField != null ? this.sortOrder : SortOrder.DESCENDING), this.filters, "name",
				"LEFT JOIN fetch p.server s", wc, this.whereParams);

		log.debug("Displaying returned rows: " + resultSet.size());
		return resultSet;
	}

	/**
	 * Builds the extra where clause for the project and server filters and fills whereParams accordingly.
	 */
	private String getWhereConditions() {
		this.whereParams.clear();
		final StringBuilder whereConditions = new StringBuilder();
		if (this.filters.containsKey("projects.name") && StringUtils.isNotBlank((String) this.filters.get("projects.name"))) {
			// The project filter is removed from filters, so it is not passed on to the service as
			// a plain column filter, and becomes a subquery over DeploymentComponent: for input
			// "Web" the parameter is "%web%", matching each environment with a component whose
			// lower-cased project name contains "web".
			final String projectNameFilter = (String) this.filters.remove("projects.name");
			whereConditions.append(" AND p.id IN (SELECT dce.id FROM " + DeploymentComponent.class.getSimpleName()
					+ " dc LEFT JOIN dc.environment dce WHERE LOWER(dc.project.name) LIKE :projectNameFilter GROUP BY dce.id)");
			this.whereParams.put("projectNameFilter", "%" + projectNameFilter.toLowerCase() + "%");
		}

		// A set server takes precedence over the typed server filter, so at most one server
		// condition is added.
		if (getServer() != null) {
			// only load entries that link to this server
			whereConditions.append(" AND s.displayname = :serverDisplayname");
			this.whereParams.put("serverDisplayname", getServer().getDisplayname());
		} else if (this.filters.containsKey("server.displayname")) {
			final String serverNameFilter = (String) this.filters.remove("server.displayname");
			if (StringUtils.isNotBlank(serverNameFilter)) {
				whereConditions.append(" AND lower(s.displayname) LIKE :serverNameFilter");
				this.whereParams.put("serverNameFilter", "%" + serverNameFilter.toLowerCase() + "%");
			}
		}
		return whereConditions.toString();
	}

	@Override
	public String getRowKey(Environment environment) {
		if (environment != null && environment.getId() != null) {
			return environment.getId().toString();
		}
		return null;
	}

	@Override
	public Environment getRowData(String rowKey) {
		// A null key and the literal text "null" both give null; a key that is not an integer is
		// logged and also gives null.
		if (rowKey != null && !rowKey.trim().equals("null")) {
			try {
				return getEnvironmentService().fetchEntry(Integer.valueOf(rowKey));
			} catch (final NumberFormatException e) {
				log.error("NumberFormatException converting value [" + rowKey + "]");
			}
		}
		return null;
	}
}
