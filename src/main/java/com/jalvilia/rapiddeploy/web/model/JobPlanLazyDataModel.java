/*
 * Backs a lazy table of job plans that the job plan service pages, sorts and counts. Built from a
 * user, it shows only the plans that user may see. The user constructor records the username and
 * the names of the user's groups. count and load then add a where fragment that admits plans with
 * no security name, or with one naming the user or one of those groups.
 */
package com.jalvilia.rapiddeploy.web.model;

import com.jalvilia.rapiddeploy.domain.jobplan.JobPlan;
import com.jalvilia.rapiddeploy.domain.security.Group;
import com.jalvilia.rapiddeploy.domain.security.UserDetail;
import com.jalvilia.rapiddeploy.faces.FacesUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.primefaces.model.SortOrder;

public class JobPlanLazyDataModel extends AbstractLazyDataModel<JobPlan> {

	private static final long serialVersionUID = 5601011116538822286L;
	private static final Log log = LogFactory.getLog(JobPlanLazyDataModel.class);
	/**
	 * Non-null only when the model is built from a user; that switches count and load to the
	 * restricted query.
	 */
	private String username = null;
	private final List<String> userGroups = new ArrayList<String>();
	private final Map<String, Object> whereParams = new HashMap<String, Object>();

	/**
	 * Constructor
	 * 
	 * @param dataModelId
	 */
	public JobPlanLazyDataModel(String dataModelId) {
		super(dataModelId);
	}

	/**
	 * Constructor
	 * 
	 * @param dataModelId
	 */
	public JobPlanLazyDataModel(String dataModelId, UserDetail user) {
		this(dataModelId);
		this.username = user.getUsername();

		if (CollectionUtils.isNotEmpty(user.getGroups())) {
			for (Group group : user.getGroups()) {
				this.userGroups.add(group.getName());
			}
		}
	}

	@Override
	public int count() {
		Long rowCount = null;
		if (this.username != null) {
			String wc = getLoadByUserWhereConditions();
			rowCount = getJobPlanService().countAllByLazyDataModelParams(this.filters, "id", "", wc, whereParams);
		} else {
			// Without a user, no where fragment is sent, and the overload without a parameter map
			// is used.
			rowCount = getJobPlanService().countAllByLazyDataModelParams(this.filters, "id", "", null);
		}
		if (rowCount != null) {
			this.setRowCount(rowCount.intValue());
		}
		log.debug("Current Row Count: " + this.getRowCount());
		return this.getRowCount();
	}

	@Override
	public List<JobPlan> load(final int first, final int pageSize) {
		if (this.username != null) {
			return loadByUser(first, pageSize);
		} else {
			return loadList(first, pageSize);
		}
	}

	private List<JobPlan> loadByUser(final int first, final int pageSize) {
		log.debug("Loading the lazy data between " + Integer.toString(first) + " and " + Integer.toString(first + pageSize));
		List<JobPlan> resultSet = new ArrayList<JobPlan>();
		String wc = getLoadByUserWhereConditions();
		// Unless a sort field is chosen, the highest ids come first.
		resultSet = getJobPlanService().retrieveByLazyDataModelParams(first, pageSize, (this.sortField != null ? this.sortField : "id"), 
				FacesUtils.convertToSwing((this.sortField != null ? this.sortOrder : SortOrder.DESCENDING)), this.filters, "id", "", wc, this.whereParams);
		log.debug("Displaying returned rows: " + resultSet.size());
		return resultSet;
	}

	private String getLoadByUserWhereConditions() {
		// Cleared and refilled before each use. For user u1 in groups g1 and g2,
		// securityIdentities becomes [u1, g1, g2].
		this.whereParams.clear();

		List<String> securityIdentities = new ArrayList<>();
		securityIdentities.add(this.username);
		securityIdentities.addAll(this.userGroups);
		this.whereParams.put("securityIdentities", securityIdentities);

		// Through NULLIF(TRIM(...), ''), a securityName that is null, empty or only spaces counts
		// as open to every user.
		return " AND (NULLIF(TRIM(p.securityName), '') IS NULL OR p.securityName IN :securityIdentities)";
	}

	private List<JobPlan> loadList(final int first, final int pageSize){
		log.debug("Loading the lazy data between " + Integer.toString(first) + " and " + Integer.toString(first + pageSize));
		List<JobPlan> resultSet = new ArrayList<JobPlan>();
		resultSet =  getJobPlanService().retrieveByLazyDataModelParams(first, pageSize, (this.sortField != null ? this.sortField : "id"), 
				FacesUtils.convertToSwing((this.sortField != null ? this.sortOrder : SortOrder.DESCENDING)), this.filters, "id", "", null);
		log.debug("Displaying returned rows: " + resultSet.size());
		return resultSet;
	}

	@Override
	public String getRowKey(JobPlan jobPlan) {
		if(jobPlan != null && jobPlan.getId() != null) {
			// Row keys are plan ids in decimal text, which getRowData parses back with
			// Integer.valueOf.
			return jobPlan.getId().toString();
		}
		return null;
	}

	@Override
	public JobPlan getRowData(final String rowKey) {
		if(rowKey != null && !rowKey.trim().equals("null")){
			try {
				// A key that is not an integer is logged, and null is returned instead of an
				// exception.
				return getJobPlanService().fetchEntry(Integer.valueOf(rowKey));
			} catch (NumberFormatException e) {
				log.error("NumberFormatException converting value [" + rowKey + "]");
			}
		}
		return null;
	}
}
