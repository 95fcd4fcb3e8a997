/*
 * Pages, sorts and filters a project's deployment packages entirely in memory, over the list held
 * by JobPackageAdminBean. On each load, the bean's list is first sorted in place by the current
 * sort column, then copied through the filters and cut down to the requested page. count runs the
 * same filtering to get the row count. Rows are keyed by the package's toString, and getRowData
 * finds a row by scanning the bean's list for that string.
 */
package com.jalvilia.rapiddeploy.web.model;

import com.jalvilia.rapiddeploy.domain.deploy.pojo.DeploymentPackage;
import com.jalvilia.rapiddeploy.web.managedbean.admin.JobPackageAdminBean;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.primefaces.model.SortOrder;

public class DeploymentPackageLazyDataModel extends AbstractLazyDataModel<DeploymentPackage> {

	/**
	 * Column identifiers used for both sorting and filtering: the package name and the archive
	 * type.
	 */
	private static final String KEY_FILTER_KEY = "packagename";
	private static final String VALUE_FILTER_KEY = "archiveType";

	private static final long serialVersionUID = -7006238640607649461L;

	private static final Log log = LogFactory.getLog(DeploymentPackageLazyDataModel.class);

	/**
	 * Source of the loaded packages. When it is null, count keeps its previous value and load
	 * returns an empty list.
	 */
	private final JobPackageAdminBean bean;


	public DeploymentPackageLazyDataModel(JobPackageAdminBean bean, String dataModelId) {
		super(dataModelId);
		this.bean = bean;
	}

	@Override
	public int count() {
		if (bean != null) {
			setRowCount(filterPackages().size());
		}
		return getRowCount();
	}

	@Override
	public synchronized List<DeploymentPackage> load(int first, int pageSize) {
    	log.debug("Loading Project Packages");
    	List<DeploymentPackage> projectPackages = new ArrayList<>();
    	if (bean != null) {
    		// sort the list
    		sortPackages();
    		// Filter Packages using filter map
    		projectPackages = filterPackages();
	    	
	    	setRowCount(projectPackages.size());
	    	log.debug("Current Row Count: " + getRowCount());
	    	// For example, with 25 filtered packages, first=20 and pageSize=10, this keeps
	    	// packages 20 to 24; the size check below then leaves all 5 of them.
	    	if (first < projectPackages.size()) {
	    		projectPackages = projectPackages.subList(first, projectPackages.size());
	    	}
	    	// The list now starts at 'first', so the page ends at pageSize
	    	int last = pageSize;
	    	// The list is trimmed only when it has more than pageSize rows: with 25 rows and
	    	// pageSize 10, since 10 <= 24, rows 0 to 9 are kept.
	    	if (last <= projectPackages.size() - 1)  {
	    		projectPackages = projectPackages.subList(0, last);
	    	}
	    	log.debug("Displaying returned rows: " + projectPackages.size());
    	}
		return projectPackages;
	}

	private void sortPackages() {
		// sort package
    	if (sortField != null) {
    		log.debug("sortField: " + sortField);
    		// The sort reorders the bean's own list, so any other user of getLoadedPackages sees
    		// the new order.
    		Collections.sort(bean.getLoadedPackages(), new Comparator<DeploymentPackage>() {
    			@Override
    			public int compare(DeploymentPackage o1, DeploymentPackage o2) {
    				// Under UNSORTED, every pair compares as equal, so the stable sort keeps the
    				// current order.
    				if (sortOrder != null && sortOrder.equals(SortOrder.UNSORTED)) {
    					return 0;
    				}
    				int returnVal = 0;
    				// Names are compared in upper case so that case does not affect the order; any
    				// other sort field compares as equal.
    				if (sortField.equals(KEY_FILTER_KEY)) {
    					returnVal = o1.getPackagename()
								.toUpperCase()
								.compareTo(o2.getPackagename().toUpperCase());
					} else if (sortField.equals(VALUE_FILTER_KEY)) {
						returnVal = o1.getArchiveType()
								.name()
								.toUpperCase()
								.compareTo(o2.getArchiveType().name()
										.toUpperCase());
					} 
    				if (sortOrder.equals(SortOrder.ASCENDING)) {
    					return returnVal;
    				} else if (sortOrder.equals(SortOrder.DESCENDING)) {
    					return returnVal * -1;
    				} else {
    					return returnVal;
    				}
    			}
    		});
		}
	}
	
	private List<DeploymentPackage> filterPackages() {
		// A new list is always returned, so the page slicing in load never touches the bean's
		// list.
		List<DeploymentPackage> projectPkgs = new ArrayList<>();
    	// if filters are empty just add the whole list
    	if (filters == null || filters.isEmpty()) {
    		projectPkgs.addAll(bean.getLoadedPackages());
    		return projectPkgs;
    	} else {
    		// Do the filtering manually
    		for (DeploymentPackage deploymentPackage : bean.getLoadedPackages()) {
    			// check if package matches filter
    			boolean matches = true;
    			// A package must match every filter; the loop stops at the first filter it fails.
    			for (Map.Entry<String, Object> element : filters.entrySet()) {
    				log.debug("filters key: " + element.getKey() + ", value " + element.getValue());
    				String columnKey = element.getKey();
    				Object filterValue = element.getValue();
    				// Entries with a null key or value are skipped, and keys other than the two
    				// columns are ignored.
    				if (columnKey != null && filterValue != null) {
    					if (columnKey.equals(KEY_FILTER_KEY)) {
    						// A case-insensitive substring match: the filter "core" matches
    						// "MyCore-App". A package with no name passes this filter.
    						if (deploymentPackage.getPackagename() != null) {
    							matches = deploymentPackage.getPackagename()
									.toLowerCase()
									.contains(filterValue.toString().toLowerCase());
    						}else {
    							matches = true;
    						}
    						if (!matches) {
    							break;
    						}
    					} else if (columnKey.equals(VALUE_FILTER_KEY)) {
    						// The archive type's enum name is matched the same way, and a package
    						// with no archive type passes.
    						if (deploymentPackage.getArchiveType() != null) {
								matches = deploymentPackage
										.getArchiveType()
										.name()
										.toLowerCase()
										.contains(
												filterValue.toString()
														.toLowerCase());
    						} else {
    							matches = true;
    						}
							if (!matches) {
								break;
							}
						}
    				}
    			}
    			if (matches) {
    				projectPkgs.add(deploymentPackage);
    			}
    		}
    		
    	}
		return projectPkgs;
	}

	@Override
	public String getRowKey(DeploymentPackage object) {
		// The row key is the package's toString, so getRowData can only find a row when that
		// string tells packages apart.
		if (object == null) {
			return null;
		} else {
			return object.toString();
		}
	}

	@Override
	public synchronized DeploymentPackage getRowData(String rowKey) {
		if (bean.getLoadedPackages() == null || rowKey == null || rowKey.trim().equals("null")) {
			return null;
		}

		// A linear scan that returns the first package whose toString equals the key, in the
		// list's current sorted order.
		for (DeploymentPackage pkg : bean.getLoadedPackages()) {
			if (pkg.toString().equals(rowKey)) {
				return pkg;
			}
		}
		return null;
	}

}
