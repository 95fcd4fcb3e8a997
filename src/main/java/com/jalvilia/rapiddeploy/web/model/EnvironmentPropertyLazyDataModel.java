/*
 * Backs a table of EnvironmentProperty rows in one of three modes, chosen by which bean the
 * constructor received. With a ServerAdminBean the rows are counted and paged by the environment
 * property service, limited to the selected server's display name. With an
 * EnvironmentCreationAdminBean or an EnvironmentBean the rows come from that bean's selected list
 * in memory, and load itself sets the row count, because count() only queries in server mode. The
 * EnvironmentBean path also filters by key and value text and sorts before cutting out the
 * requested page.
 */
package com.jalvilia.rapiddeploy.web.model;

import com.jalvilia.rapiddeploy.domain.deploy.pojo.EnvironmentProperty;
import com.jalvilia.rapiddeploy.faces.FacesUtils;
import com.jalvilia.rapiddeploy.web.managedbean.admin.ServerAdminBean;
import com.jalvilia.rapiddeploy.web.managedbean.environmentManagement.EnvironmentCreationAdminBean;
import com.jalvilia.rapiddeploy.web.managedbean.project.EnvironmentBean;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.primefaces.model.SortOrder;

/**
 * LazyDataModel implementation for the {@link EnvironmentProperty} entities.
 * 
 */
public class EnvironmentPropertyLazyDataModel extends AbstractLazyDataModel<EnvironmentProperty> {

	/**
	 * serialVersionUID
	 */
	private static final long		serialVersionUID						= 1177063984770313730L;
	/**
	 * Filter and sort field names for the key and value columns, read by the in-memory filtering
	 * and sorting.
	 */
	private static final String		KEY_FILTER_KEY							= "key";
	private static final String		VALUE_FILTER_KEY						= "value";
	private static final Log		log										= LogFactory
																					.getLog(EnvironmentPropertyLazyDataModel.class);

	/**
	 * Each constructor sets one of these three beans; load checks them in the order server,
	 * environment creation, environment.
	 */
	private ServerAdminBean			serverAdminBean							= null;
	private EnvironmentCreationAdminBean	environmentCreationAdminBean	= null;
	private EnvironmentBean			environmentBean							= null;
	/**
	 * Named parameters for the server condition, cleared and refilled by
	 * getWhereConditionsForServer.
	 */
	private final Map<String, Object>	whereParams								= new HashMap<String, Object>();

	public EnvironmentPropertyLazyDataModel(String dataModelId, EnvironmentBean environmentBean) {
		super(dataModelId);
		this.environmentBean = environmentBean;
	}

	public EnvironmentPropertyLazyDataModel(String dataModelId, EnvironmentCreationAdminBean environmentCreationAdminBean) {
		super(dataModelId);
		this.environmentCreationAdminBean = environmentCreationAdminBean;
	}

	public EnvironmentPropertyLazyDataModel(String dataModelId, ServerAdminBean serverAdminBean) {
		super(dataModelId);
		this.serverAdminBean = serverAdminBean;
	}

	@Override
	public int count() {

		Long rowCount = null;
		// Only server mode queries the service here; in the other modes the row count last set by
		// load is returned unchanged.
		if (this.serverAdminBean != null) {
			// List for the selected server
			final String wc = getWhereConditionsForServer();
			rowCount = getEnvironmentPropertyService().countAllByLazyDataModelParams(this.filters, "key", "", wc, this.whereParams);
			if (rowCount != null) {
				setRowCount(rowCount.intValue());
			}
		}
		log.debug("Current Row Count: " + getRowCount());
		return getRowCount();
	}

	private String getWhereConditionsForServer() {
		this.whereParams.clear();
		// Requires the server bean to have a selected server; the returned condition compares the
		// property's server display name with this parameter.
		this.whereParams.put("serverDisplayname", this.serverAdminBean.getSelectedServer().getDisplayname());
		return "and p.server.displayname = :serverDisplayname";
	}

	@Override
	public synchronized List<EnvironmentProperty> load(int first, int pageSize) {
		if (this.serverAdminBean != null) {
			return loadByServer(first, pageSize);
		} else if (this.environmentCreationAdminBean != null) {
			return loadByEnvironmentCreation(first, pageSize);
		} else if (this.environmentBean != null) {
			return loadByEnvironmentBean(first, pageSize);
		}
		// With none of the beans set, the table shows no rows.
		return new ArrayList<EnvironmentProperty>();
	}

	private List<EnvironmentProperty> loadByEnvironmentCreation(int first, int pageSize) {
		if (log.isDebugEnabled()) {
			log.debug("Loading Configuration files");
		}
		List<EnvironmentProperty> environmentProperties = new ArrayList<EnvironmentProperty>();
		// The data is held in memory by the bean, not loaded from the database
		if (this.environmentCreationAdminBean.getSelectedProject() != null) {
			if (this.environmentCreationAdminBean.getSelectedList() != null) {
				// This is the bean's own list, not a copy.
				environmentProperties = this.environmentCreationAdminBean.getSelectedList();
			}
		} else if (log.isDebugEnabled()) {
			log.debug("Project is null");
		}

		log.debug("Current Row Count: " + getRowCount());
		final int dataSize = environmentProperties.size();
		// The row count is the size of the whole list, not of the page returned.
		setRowCount(dataSize);

		log.debug("Displaying returned rows: " + environmentProperties.size());

		// Return only the requested page
		if (pageSize > 0 && dataSize > pageSize) {
			try {
				return environmentProperties.subList(first, first + pageSize);
			} catch (final IndexOutOfBoundsException e) {
				return environmentProperties.subList(Math.min(first, dataSize), dataSize);
			}
		}

		return environmentProperties;
	}

	private List<EnvironmentProperty> loadByServer(int first, int pageSize) {

		if (log.isDebugEnabled()) {
			log.debug("Loading the lazy data between " + Integer.toString(first) + " and " + Integer.toString(first + pageSize));
		}

		List<EnvironmentProperty> resultSet = new ArrayList<EnvironmentProperty>();

		final String wc = getWhereConditionsForServer();

		// With no sort field chosen the page is ordered by id descending; no join is passed
		// because the condition reaches the server through p.server.
		resultSet = getEnvironmentPropertyService().retrieveByLazyDataModelParams(first, pageSize,
				this.sortField != null ? this.sortField : "id",
				FacesUtils
						.convertToSwing(this.sortField != null ? this.sortOrder : SortOrder.DESCENDING), this.filters, "key", "",
				wc, this.whereParams);

		if (log.isDebugEnabled()) {
			log.debug("Displaying returned rows: " + resultSet.size());
		}

		return resultSet;
	}

	private List<EnvironmentProperty> loadByEnvironmentBean(int first, int pageSize) {
		// The bean's list is copied into a new one, so the in-place sort below does not reorder
		// the bean's own list.
		List<EnvironmentProperty> environmentProperties = new ArrayList<EnvironmentProperty>();
		if (this.environmentBean.getSelectedList() != null) {
			environmentProperties.addAll(this.environmentBean.getSelectedList());
		}
		environmentProperties = filterEnvironmentProperties(environmentProperties);
		sortEnvironmentProperties(environmentProperties);

		// The row count is the size of the filtered list, not of the returned page
		setRowCount(environmentProperties.size());

		log.debug("Current Row Count: " + getRowCount());

		// Worked example: 25 filtered rows, first 20, pageSize 10: the tail of 5 rows is kept, and
		// since 10 is not at most 4 it is returned whole; with first 0 the list is cut to rows 0
		// to 9. When first is at or past the end, the list is left as it is.
		if (first < environmentProperties.size()) {
			environmentProperties = environmentProperties.subList(first, environmentProperties.size());
		}

		// A pageSize of 0 yields an empty page.
		if (pageSize >= 0 && pageSize <= environmentProperties.size() - 1) {
			environmentProperties = environmentProperties.subList(0, pageSize);
		}

		log.debug("Displaying returned rows: " + environmentProperties.size());

		return environmentProperties;
	}

	private void sortEnvironmentProperties(List<EnvironmentProperty> environmentProperties) {
		if (log.isDebugEnabled()) {
			log.debug("sortField = " + this.sortField + ", sortOrder = " + this.sortOrder);
		}

		// Without a sort field the list keeps the bean's order.
		if (this.sortField != null) {
			Collections.sort(environmentProperties, new Comparator<EnvironmentProperty>() {
				@Override
				public int compare(EnvironmentProperty o1, EnvironmentProperty o2) {
					// UNSORTED makes every pair compare equal, and since Collections.sort is
					// stable the current order is kept.
					if (EnvironmentPropertyLazyDataModel.this.sortOrder != null
							&& EnvironmentPropertyLazyDataModel.this.sortOrder.equals(SortOrder.UNSORTED)) {
						return 0;
					}
					int returnVal = 0;
					// Keys and values are compared after upper-casing, so case is ignored; any
					// other sort field gives 0 for every pair.
					if (EnvironmentPropertyLazyDataModel.this.sortField.equals(
							EnvironmentPropertyLazyDataModel.KEY_FILTER_KEY)) {
						returnVal = o1.getKey().toUpperCase().compareTo(o2.getKey().toUpperCase());
					} else if (EnvironmentPropertyLazyDataModel.this.sortField.equals(
							EnvironmentPropertyLazyDataModel.VALUE_FILTER_KEY)) {
						returnVal = o1.getValue().toUpperCase().compareTo(o2.getValue().toUpperCase());
					}
					// DESCENDING negates the result; any order other than ASCENDING or DESCENDING
					// sorts ascending.
					if (EnvironmentPropertyLazyDataModel.this.sortOrder.equals(SortOrder.ASCENDING)) {
						return returnVal;
					} else if (EnvironmentPropertyLazyDataModel.this.sortOrder.equals(SortOrder.DESCENDING)) {
						return -returnVal;
					} else {
						return returnVal;
					}
				}
			});
		}

		if (log.isDebugEnabled()) {
			if (environmentProperties != null) {
				log.debug("After sorting returning " + environmentProperties.size() + " EnvironmentProperties in the list");
			} else {
				log.debug("After sorting returning null list");
			}
		}

	}

	private List<EnvironmentProperty> filterEnvironmentProperties(
			List<EnvironmentProperty> environmentProperties) {
		// With no filters the given list itself is returned, not a copy.
		if (this.filters == null || this.filters.isEmpty()) {
			if (log.isDebugEnabled()) {
				log.debug("filters is empty");
			}
			return environmentProperties;
		} else {
			if (log.isDebugEnabled()) {
				log.debug("Applying " + Integer.toString(this.filters.size()) + " column filters");
			}
			final List<EnvironmentProperty> filteredList = new ArrayList<EnvironmentProperty>();
			// Only the key and value entries are read; other filter entries are ignored.
			Object filterKey = this.filters.get(KEY_FILTER_KEY);
			Object filterValue = this.filters.get(VALUE_FILTER_KEY);
			for (final EnvironmentProperty envProp : environmentProperties) {
				// With both texts non-empty a property must contain both, case-insensitively; with
				// one non-empty only that one is tested. When filters holds entries but neither
				// text is non-empty, no property is added and the result is empty.
				if (filterKey != null && !filterKey.toString().isEmpty() && filterValue != null &&
						!filterValue.toString().isEmpty()) {
					if (envProp.getKey().toLowerCase().contains(filterKey.toString().toLowerCase()) &&
							envProp.getValue().toLowerCase().contains(filterValue.toString().toLowerCase())) {
						if (log.isDebugEnabled()) {
							log.debug("Key filter: " + filterKey + ", found filtered key: " + envProp.getKey());
							log.debug("Value filter: " + filterValue + ", found filtered value: " +
									(envProp.isPasswordFormat() ? "********" : envProp.getValue()));
						}
						filteredList.add(envProp);
					}
				} else if (filterKey != null && !filterKey.toString().isEmpty()) {
					if (envProp.getKey().toLowerCase().contains(filterKey.toString().toLowerCase())) {
						if (log.isDebugEnabled()) {
							log.debug("Key filter: " + filterKey + ", found filtered key: " + envProp.getKey());
						}
						filteredList.add(envProp);
					}
				} else if (filterValue != null && !filterValue.toString().isEmpty()) {
					if (envProp.getValue().toLowerCase().contains(filterValue.toString().toLowerCase())) {
						if (log.isDebugEnabled()) {
							log.debug("Value filter: " + filterValue + ", found filtered value: " +
									(envProp.isPasswordFormat() ? "********" : envProp.getValue()));
						}
						filteredList.add(envProp);
					}
				}

			}
			return filteredList;
		}
	}

	@Override
	public String getRowKey(EnvironmentProperty property) {
		if (property != null && property.getId() != null) {
			return property.getId().toString();
		}
		return null;
	}

	@Override
	public synchronized EnvironmentProperty getRowData(String rowKey) {
		// A null key and the literal text "null" both give null; a key that is not an integer is
		// logged and also gives null.
		if (rowKey != null && !rowKey.trim().equals("null")) {
			try {
				return getEnvironmentPropertyService().fetchEntry(Integer.valueOf(rowKey));
			} catch (final NumberFormatException e) {
				log.error("NumberFormatException converting value [" + rowKey + "]");
			}
		}
		return null;
	}
}
