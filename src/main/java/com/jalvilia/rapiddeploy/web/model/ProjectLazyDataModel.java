/*
 * Supplies paged, filtered and sorted Project rows to a lazy table in one of three modes fixed at
 * construction: every project when no group is set, enabled projects linked to the group, or, with
 * available true, enabled projects not linked to it. count and load choose the mode the same way,
 * build a query fragment and pass it with the table filters to the project service. The
 * where-condition builders clear and refill the shared whereParams, so each must run just before
 * the service call that reads it. Rows are keyed by project name.
 */
package com.jalvilia.rapiddeploy.web.model;

import com.jalvilia.rapiddeploy.domain.deploy.Project;
import com.jalvilia.rapiddeploy.domain.security.Group;
import com.jalvilia.rapiddeploy.faces.FacesUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.primefaces.model.SortOrder;

public class ProjectLazyDataModel extends AbstractLazyDataModel<Project> {
	private static final long serialVersionUID = 3012808546232554275L;
	private static final Log log = LogFactory.getLog(ProjectLazyDataModel.class);
	/**
	 * When null, the model lists every project and available has no effect; otherwise the group's
	 * name becomes the :groupName query parameter.
	 */
	private Group group = null;
	private boolean available = false;
	// Used for lazy loading ajax with projects group assign and available
	private final Map<String, Object> whereParams = new HashMap<String, Object>();

	/**
	 * Sets only the available flag, so with no group count and load both take the unfiltered
	 * branch.
	 */
	public ProjectLazyDataModel(final String dataModelId, final boolean available) {
		this(dataModelId);
		this.available = available;
	}

	/**
	 * Assigned mode, the same as passing available as false.
	 */
	public ProjectLazyDataModel(final String dataModelId, final Group group) {
		this(dataModelId, group, false);
	}

	public ProjectLazyDataModel(final String dataModelId, final Group group, final boolean available) {
		this(dataModelId);
		this.available = available;
		this.group = group;
	}

	public ProjectLazyDataModel(final String dataModelId) {
		super(dataModelId);
	}

	/**
	 * Chooses the mode the same way load does, so the count matches the rows being paged; the
	 * stored row count changes only when the service returns non-null, otherwise the previous
	 * value stays.
	 */
	@Override
	public int count() {
		Long rowCount = null;

		if (group != null) {
			if (available) {
				final String wc = getAvailableBySecurityGroupWhereConditions();
				rowCount = getProjectService().countAllByLazyDataModelParams(filters, "name", " ", wc, whereParams);
			} else {
				final String wc = getBySecurityGrouWhereConditions();
				rowCount = getProjectService().countAllByLazyDataModelParams(filters, "name",
						getBySecurityGroupLeftJoinConditions(), wc, whereParams);
			}
		} else {
			// Unfiltered mode passes no where condition and no parameter map.
			rowCount = getProjectService().countAllByLazyDataModelParams(filters, "name", "", null);
		}

		if (rowCount != null) {
			this.setRowCount(rowCount.intValue());
		}

		log.debug("Current Row Count: " + getRowCount());
		return getRowCount();
	}

	/**
	 * In every branch a null sortField means sorting by name ascending, whatever sortOrder holds.
	 */
	@Override
	public List<Project> load(final int first, final int pageSize) {
		if (group != null) {
			if (available) {
				return loadAvailableBySecurityGroup(first, pageSize);
			} else {
				return loadBySecurityGroup(first, pageSize);
			}
		} else {
			return loadList(first, pageSize);
		}
	}

	/**
	 * Assigned projects: LEFT JOIN to each project's groups, then keep enabled rows whose group
	 * name equals the selected group.
	 */
	private List<Project> loadBySecurityGroup(final int first, final int pageSize) {
		List<Project> result = null;
		log.debug("Loading the lazy assigned data between " + Integer.toString(first) + " and "
				+ Integer.toString(first + pageSize));
		// Must run before the service call because this call is what fills whereParams.
		final String wc = getBySecurityGrouWhereConditions();
		result = getProjectService().retrieveByLazyDataModelParams(first, pageSize,
				(sortField != null) ? sortField : "name",
				FacesUtils.convertToSwing((sortField != null) ? sortOrder : SortOrder.ASCENDING), filters, "name",
				getBySecurityGroupLeftJoinConditions(), wc, whereParams);

		log.debug("Displaying returned assigned rows: " + result.size());
		return result;
	}

	private String getBySecurityGroupLeftJoinConditions() {
		return "LEFT JOIN p.groups pg";
	}

	private String getBySecurityGrouWhereConditions() {
		final StringBuilder whereConditions = new StringBuilder();
		whereParams.clear();

		// Example: group 'ops' gives whereParams {groupName=ops} and the fragment ' AND p.enabled
		// = true AND pg.name = :groupName'.
		whereParams.put("groupName", group.getName());
		whereConditions.append(" AND p.enabled = true AND pg.name = :groupName");

		return whereConditions.toString();
	}

	/**
	 * Available projects use a blank join string and exclude assigned projects through a
	 * sub-select instead.
	 */
	private List<Project> loadAvailableBySecurityGroup(final int first, final int pageSize) {
		log.debug("Loading the lazy available data between " + Integer.toString(first) + " and "
				+ Integer.toString(first + pageSize));
		// Get values from datasource
		List<Project> resultSet = new ArrayList<Project>();
		final String wc = getAvailableBySecurityGroupWhereConditions();
		resultSet = getProjectService().retrieveByLazyDataModelParams(first, pageSize,
				(sortField != null) ? sortField : "name",
				FacesUtils.convertToSwing((sortField != null) ? sortOrder : SortOrder.ASCENDING), filters, "name", " ",
				wc, whereParams);

		log.debug("Displaying returned available rows: " + resultSet.size());
		return resultSet;
	}

	/**
	 * Keeps enabled projects whose name is not among the names of enabled projects linked to the
	 * group. Example: if group 'ops' holds A and B and the enabled projects are A, B and C, only C
	 * is returned.
	 */
	private String getAvailableBySecurityGroupWhereConditions() {
		final StringBuilder whereConditions = new StringBuilder();
		whereParams.clear();

		final String alias = "p.";
		whereParams.put("groupName", group.getName());
		whereConditions.append(" AND " + alias + "enabled = true AND ");
		whereConditions.append(alias + "name NOT IN ( SELECT p2.name  FROM ");
		// The entity name comes from the Project class, so the sub-select follows a rename of that
		// class.
		whereConditions.append(Project.class.getSimpleName() + " p2 ");
		whereConditions.append("LEFT JOIN p2.groups pg2 WHERE p2.enabled = true ");
		whereConditions.append("AND pg2.name = :groupName)");

		return whereConditions.toString();
	}

	/**
	 * Unfiltered path: blank join and null where condition, so only the table filters and sort
	 * apply.
	 */
	private List<Project> loadList(final int first, final int pageSize) {
		if (log.isDebugEnabled()) {
			log.debug("Loading the lazy data between " + Integer.toString(first) + " and "
					+ Integer.toString(first + pageSize));
		}
		// Get values from datasource
		List<Project> resultSet = new ArrayList<Project>();
		resultSet = getProjectService().retrieveByLazyDataModelParams(first, pageSize,
				(sortField != null) ? sortField : "name",
				FacesUtils.convertToSwing((sortField != null) ? sortOrder : SortOrder.ASCENDING), filters, "name", "",
				null);
		if (log.isDebugEnabled()) {
			log.debug("Displaying returned rows: " + resultSet.size());
		}
		return resultSet;
	}

	/**
	 * getRowData fetches by this name, so selection resolves a row through its project name.
	 */
	@Override
	public String getRowKey(final Project project) {
		if (project == null) {
			return null;
		}
		return project.getName();
	}

	/**
	 * The text 'null' is rejected like a missing key; any other key is fetched through the project
	 * service, not searched in the loaded page.
	 */
	@Override
	public Project getRowData(final String rowKey) {
		if ((rowKey == null) || rowKey.trim().equals("null")) {
			return null;
		}
		return getProjectService().fetchEntry(rowKey);
	}
}
