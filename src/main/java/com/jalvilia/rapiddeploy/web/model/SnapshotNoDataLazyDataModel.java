package com.jalvilia.rapiddeploy.web.model;

import com.jalvilia.rapiddeploy.domain.snapshot.SnapshotNoData;
import com.jalvilia.rapiddeploy.faces.FacesUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.primefaces.model.SortOrder;

/**
 * Lazy data model with a list of {@link SnapshotNoData} entries for the {@link org.primefaces.component.datatable.DataTable}.
 */
public class SnapshotNoDataLazyDataModel extends AbstractLazyDataModel<SnapshotNoData> {
	private static final long serialVersionUID = 4185014190931389090L;
	private static final Log log = LogFactory.getLog(SnapshotNoDataLazyDataModel.class);
	/** Used to determine whether additional foreign key relationships should be eager fetched along with the Snapshot. */
	private boolean fullFetch = false; 
	
	/**
	 * Simple constructor which takes in the DataModel ID.
	 * 
	 * @param dataModelId
	 */
	public SnapshotNoDataLazyDataModel(String dataModelId) {
		super(dataModelId);
	}

	/**
	 * Constructor which also takes in the full fetch behavior.
	 * 
	 * @param dataModelId
	 * @param fullFetch
	 */
	public SnapshotNoDataLazyDataModel(String dataModelId, boolean fullFetch) {
		this(dataModelId);
		this.fullFetch = fullFetch;
	}

	/**
	 * Return the record counts.
	 */
	@Override
	public int count() {
		String leftJoinsCount = getCountLeftJoinConditions();
		String whereCondition = getWhereConditions();

		// Make a copy of the filters and remove the filters that can't be used at this level.
		Map<String, Object> newFilters = new HashMap<String, Object>(filters);
		// The environment filter is applied through the ee join instead. The shared filters map is
		// left untouched because the join and where builders still read it.
		if (newFilters.containsKey("environment.name")) {
			newFilters.remove("environment.name");
		}
		
		Long rowCount = getSnapshotNoDataService().countAllByLazyDataModelParams(newFilters, "id", leftJoinsCount, whereCondition);
		// If the service returns null, the previous row count is kept and returned.
		if (rowCount != null) {
			super.setRowCount(rowCount.intValue());
		}
		log.debug("Current Row Count: " + super.getRowCount());

		return super.getRowCount();
	}

	/**
	 * Returns the left join clauses which should be used with the count query.
	 * 
	 * @return the left join clauses which should be used with the count query
	 */
	private String getCountLeftJoinConditions() {
		// These are plain joins, unlike load, because a count query returns no entities to fetch
		// associations into.
		String leftJoinsCount = "LEFT JOIN p.environment e ";
		if (this.fullFetch) {
			leftJoinsCount += "LEFT JOIN e.server es LEFT JOIN e.pluginDataSet ep ";
		}
		// If we are filtering on Environment then we need to do a table join…
		if (filters.containsKey("environment.name")) {
			// Prepending keeps the extra Environment root right after the FROM entity, as a
			// comma-separated second root ahead of the joins. The WHERE clause from
			// getWhereConditions ties it back to e. Example: "LEFT JOIN p.environment e " becomes
			// ", Environment ee LEFT JOIN p.environment e ".
			leftJoinsCount = ", Environment ee " + leftJoinsCount;
		}

		return leftJoinsCount;
	}

	/**
	 * Return the requested data to display.
	 */
	@Override
	public List<SnapshotNoData> load(int first, int pageSize) {
		if (log.isDebugEnabled()) {
			log.debug("Loading the lazy data between " + Integer.toString(first) + " and " + Integer.toString(first + pageSize));
		}
		String leftJoins = getLoadLeftJoinConditions();
		String whereCondition = getWhereConditions();

		// Make a copy of the filters and remove the filters that can't be used at this level.
		Map<String, Object> newFilters = new HashMap<String, Object>(filters);
		if (newFilters.containsKey("environment.name")) {
			newFilters.remove("environment.name");
		}
		// With no sort field, rows come back by id, newest id first. An explicit sort field uses
		// the requested order.
		List<SnapshotNoData> resultSet = getSnapshotNoDataService().retrieveByLazyDataModelParams(first, pageSize, sortField != null ? sortField : "id", FacesUtils.convertToSwing((sortField != null) ? sortOrder : SortOrder.DESCENDING), newFilters, "id", leftJoins, whereCondition);

		if (log.isDebugEnabled()) {
			log.debug("Displaying returned rows: " + resultSet.size());
		}

		return resultSet;
	}
	/**
	 * Return the LEFT JOIN clauses which should be used during the loading query.
	 * 
	 * @return the LEFT JOIN clauses which should be used during the loading query
	 */
	private String getLoadLeftJoinConditions() {
		String leftJoins = "LEFT JOIN fetch p.environment e ";
		if (fullFetch) {
			leftJoins += "LEFT JOIN fetch e.server es LEFT JOIN fetch e.pluginDataSet ep ";
		}
		// If we are filtering on Environment, we need to join some tables
		if (filters.containsKey("environment.name")) {
			// This must stay in step with getCountLeftJoinConditions, or count and load would
			// filter different rows.
			leftJoins = ", Environment ee " + leftJoins;
		}
		return leftJoins;
	}

	/**
	 * Returns the common where conditions which need to be used in both count and load queries.
	 * 
	 * @return the common where conditions which need to be used in both count and load queries
	 */
	private String getWhereConditions() {
		// This is empty when there is no environment filter. Each clause starts with " AND ", so
		// it must follow an existing predicate.
		String whereCondition = "";
		// If we are filtering on Environment, we need to join some tables
		if (filters.containsKey("environment.name")) {
			Object val = filters.get("environment.name");

			// This is added even when the value is null, so ee never stays an unrestricted cross
			// join.
			whereCondition += " AND ee.id = e.id";
			// The match is a case-insensitive substring match. For example, "Prod" yields LIKE
			// '%prod%'.
			if (val != null) {
				// Quotes are doubled so the filter value cannot end the string literal
				whereCondition += " AND lower(ee.name) LIKE '%" + val.toString().toLowerCase().replace("'", "''") + "%'";
			}
		}
		return whereCondition;
	}

	/**
	 * Returns the unique row key of the given SnapshotNoData object, or null if it has no ID.
	 */
	@Override
	public String getRowKey(SnapshotNoData snapshotNoData) {
		if (snapshotNoData != null && snapshotNoData.getId() != null) {
			return snapshotNoData.getId().toString();
		}
		return null;
	}

	/**
	 * Retrieves an individual SnapshotNoData object based on the unique row key.
	 */
	@Override
	public SnapshotNoData getRowData(String rowKey) {
		// The text "null" counts as no key, matching getRowKey returning null for entries without
		// an ID.
		if (rowKey == null || rowKey.trim().equals("null")) {
			return null;
		}
		try {
			return getSnapshotNoDataService().fetchEntry(Integer.valueOf(rowKey));
		} catch (NumberFormatException e) {
			// A non-numeric key yields no row instead of an exception.
			log.error("NumberFormatException converting value ["+rowKey+"]");
			return null;
		}
	}
}
