/*
 * Serves pages of user rows to a lazy table in one of four modes, picked by whether a group was
 * given and by the available flag: all users, enabled users, enabled members of the group, or
 * enabled users outside it. count and load branch the same way, so the total and the pages come
 * from matching queries. Each mode passes the user service a join clause and a where fragment that
 * assume the query alias p. The group modes also pass whereParams, which the condition builders
 * fill just before each query.
 */
package com.jalvilia.rapiddeploy.web.model;

import com.jalvilia.rapiddeploy.domain.security.Group;
import com.jalvilia.rapiddeploy.domain.security.UserDetail;
import com.jalvilia.rapiddeploy.faces.FacesUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.primefaces.model.SortOrder;

public class UserDetailLazyDataModel extends AbstractLazyDataModel<UserDetail> {

	private static final long serialVersionUID = 9214065734535587291L;

	private static final Log log = LogFactory.getLog(UserDetailLazyDataModel.class);

	/**
	 * Null selects one of the two modes that ignore groups; both group-based constructors accept
	 * null here.
	 */
	private Group group = null;

	private boolean available = false;

	/**
	 * Named query parameters shared by both group modes; each group condition builder clears the
	 * map and puts only groupName before it is used.
	 */
	private final Map<String, Object> whereParams = new HashMap<>();

	public UserDetailLazyDataModel(final String dataModelId, final Group group) {
		this(dataModelId, group, false);
	}

	public UserDetailLazyDataModel(final String dataModelId, final Group group, final boolean available) {
		super(dataModelId);
		this.available = available;
		this.group = group;
	}

	public UserDetailLazyDataModel(final String dataModelId, final boolean available) {
		super(dataModelId);
		this.available = available;
	}

	@Override
	public int count() {
		String wc = null;
		Long rowCount = null;
		if (this.group != null) {
			// Same four-way branch as load, so the row count matches the rows that load returns.
			if (this.available) {
				wc = getAvailableBySecurityGroupWhereConditions();
				// The join clause is a blank string here because the group filter is a subquery
				// with its own join, not a join on p.
				rowCount = getUserService().countAllByLazyDataModelParams(this.filters,
						"username", " ", wc, this.whereParams);
			} else {
				wc = getBySecurityGroupWhereConditions();
				rowCount = getUserService().countAllByLazyDataModelParams(this.filters,
						"username", getBySecurityGroupLeftJoinConditions(), wc, this.whereParams);
			}
		} else {
			if (this.available) {
				rowCount = getUserService().countAllByLazyDataModelParams(this.filters,
						"username", " ", getAvailableWhereConditions());
			} else {
				// No join and no extra condition, so only the table filters limit the count of all
				// users.
				rowCount = getUserService().countAllByLazyDataModelParams(this.filters,
						"username", "", null);
			}
		}
		// A null from the service leaves the previous row count in place instead of resetting it.
		if (rowCount != null) {
			setRowCount(rowCount.intValue());
		}
		log.debug("Current Row Count: " + getRowCount());
		return getRowCount();
	}

	@Override
	public List<UserDetail> load(int first, int pageSize) {
		if (this.group != null) {
			if (this.available) {
				return loadAvailableBySecurityGroup(first, pageSize);
			} else {
				return loadBySecurityGroup(first, pageSize);
			}
		} else {
			if (this.available) {
				return loadAvailable(first, pageSize);
			} else {
				return loadList(first, pageSize);
			}
		}
	}

	private List<UserDetail> loadBySecurityGroup(int first, int pageSize) {

		List<UserDetail> result = null;
		log.debug("Loading the lazy assigned data between " + Integer.toString(first) + " and "
				+ Integer.toString(first + pageSize));

		// Built on its own line before the call, so whereParams already holds groupName when it is
		// passed along.
		String wc = getBySecurityGroupWhereConditions();
		// Without a sort field, rows sort by username ascending and any stored sortOrder is
		// ignored.
		result = getUserService().retrieveByLazyDataModelParams(first, pageSize,
				sortField != null ? sortField : "username",
				FacesUtils.convertToSwing(sortField != null ? this.sortOrder : SortOrder.ASCENDING),
				this.filters,
				"username", getBySecurityGroupLeftJoinConditions(), wc, this.whereParams);

		log.debug("Displaying returned assigned rows: " + result.size());
		return result;
	}

	private String getBySecurityGroupLeftJoinConditions() {
		// Alias pg is what the where fragment's pg.name refers to, so these two strings must
		// change together.
		return "LEFT JOIN p.groups pg";
	}

	private String getBySecurityGroupWhereConditions() {
		this.whereParams.clear();
		this.whereParams.put("groupName", this.group.getName());
		return " AND p.enabled = true AND pg.name = :groupName";
	}

	private List<UserDetail> loadAvailableBySecurityGroup(int first, int pageSize) {
		log.debug("Loading the lazy available data between " + Integer.toString(first) + " and "
				+ Integer.toString(first + pageSize));

		String wc = getAvailableBySecurityGroupWhereConditions();
		List<UserDetail> availableUserDetails = getUserService().retrieveByLazyDataModelParams(
				first, pageSize,
				sortField != null ? sortField : "username",
				FacesUtils.convertToSwing(sortField != null ? this.sortOrder : SortOrder.ASCENDING),
				this.filters,
				"username", " ", wc, this.whereParams);
		log.debug("Displaying returned available rows: "
				+ String.valueOf(availableUserDetails != null ? availableUserDetails.size() : null));

		return availableUserDetails != null ? availableUserDetails : new ArrayList<UserDetail>();
	}

	private String getAvailableBySecurityGroupWhereConditions() {
		this.whereParams.clear();
		this.whereParams.put("groupName", this.group.getName());
		// Keeps enabled users whose username is not among the enabled members of the group; for
		// group "dev" it yields enabled users who are outside "dev".
		return " AND p.enabled = true AND p.username NOT IN ( SELECT p2.username FROM "
				+ UserDetail.class.getSimpleName() + " p2 LEFT JOIN p2.groups pg2 WHERE p2.enabled = true AND pg2.name = :groupName)";
	}

	private List<UserDetail> loadAvailable(int first, int pageSize) {
		log.debug("Loading the lazy available data between " + Integer.toString(first) + " and "
				+ Integer.toString(first + pageSize));
		List<UserDetail> availableUserDetails = getUserService().retrieveByLazyDataModelParams(
				first, pageSize,
				sortField != null ? sortField : "username",
				FacesUtils.convertToSwing(sortField != null ? this.sortOrder : SortOrder.ASCENDING),
				this.filters,
				"username", " ", getAvailableWhereConditions());
		log.debug("Displaying returned available rows: "
				+ String.valueOf(availableUserDetails != null ? availableUserDetails.size() : null));

		return availableUserDetails != null ? availableUserDetails : new ArrayList<UserDetail>();
	}

	private String getAvailableWhereConditions() {
		return " AND p.enabled = true";
	}

	private List<UserDetail> loadList(int first, int pageSize) {
		log.debug("Loading the lazy data between " + Integer.toString(first) + " and "
				+ Integer.toString(first + pageSize));

		List<UserDetail> resultSet = new ArrayList<>();
		// Fetch-joins each user's roles within the same query and adds no where condition.
		resultSet = getUserService().retrieveByLazyDataModelParams(first, pageSize,
				sortField != null ? sortField : "username",
				FacesUtils.convertToSwing(sortField != null ? this.sortOrder : SortOrder.ASCENDING),
				this.filters,
				"username", "LEFT JOIN fetch p.roles ur", null);

		log.debug("Displaying returned rows: " + resultSet.size());
		return resultSet;
	}

	@Override
	public String getRowKey(UserDetail userDetail) {
		if (userDetail == null) {
			return null;
		}
		// The username is the row key, and getRowData turns it back into a user.
		return userDetail.getUsername();
	}

	@Override
	public UserDetail getRowData(String rowKey) {
		// A key of null, or the text "null" with any surrounding spaces (for example " null "),
		// maps to no row, and no lookup is made.
		if (rowKey == null || rowKey.trim().equals("null")) {
			return null;
		}
		return getUserService().fetchEntry(rowKey);
	}

}
