/*
 * Adapts PrimeFaces lazy table loading to a simpler contract. The public count and load overloads
 * copy the table's sort and filter metadata into the protected sortField, sortOrder and filters
 * fields, then delegate to the abstract count() and load(first, pageSize) that subclasses
 * implement. The filter metadata is also kept so it can be restored later. When a data model id is
 * set it is stored in the HTTP session under a key built from that id; otherwise it is stored in
 * an instance field. A page size of zero or a bad row index gives -1 or null instead of an error,
 * and subclasses obtain services from the application context by bean name.
 */
package com.jalvilia.rapiddeploy.web.model;

import com.jalvilia.rapiddeploy.faces.FacesUtils;
import com.jalvilia.rapiddeploy.service.admin.EnvironmentService;
import com.jalvilia.rapiddeploy.service.admin.GroupService;
import com.jalvilia.rapiddeploy.service.admin.ProjectService;
import com.jalvilia.rapiddeploy.service.admin.ServerService;
import com.jalvilia.rapiddeploy.service.admin.UserService;
import com.jalvilia.rapiddeploy.service.approval.ApprovalService;
import com.jalvilia.rapiddeploy.service.blackout.BlackoutService;
import com.jalvilia.rapiddeploy.service.deploy.EnvironmentPropertyService;
import com.jalvilia.rapiddeploy.service.deploy.environment.EnvConfigPendingChangeService;
import com.jalvilia.rapiddeploy.service.event.EventRecordService;
import com.jalvilia.rapiddeploy.service.job.JobHandlerFactory;
import com.jalvilia.rapiddeploy.service.job.JobManager;
import com.jalvilia.rapiddeploy.service.job.JobService;
import com.jalvilia.rapiddeploy.service.jobplan.JobPlanService;
import com.jalvilia.rapiddeploy.service.snapshot.SnapshotNoDataService;
import com.jalvilia.rapiddeploy.utilities.config.GlobalConfig;
import com.jalvilia.rapiddeploy.utilities.spring.AppContext;

import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.primefaces.model.FilterMeta;
import org.primefaces.model.LazyDataModel;
import org.primefaces.model.SortMeta;
import org.primefaces.model.SortOrder;

/**
 * This Abstract Class extends {@link LazyDataModel} This is the base class for all the lazy data models in the app.
 * 
 */
public abstract class AbstractLazyDataModel<T> extends LazyDataModel<T> {

	private static final long serialVersionUID = 7485096708698079456L;

	private static final Log log = LogFactory.getLog(AbstractLazyDataModel.class);

	/**
	 * Candidate data model ids: the one passed to the constructor, with FILTERS_SUFFIX appended,
	 * names the session attribute that holds that table's filter metadata.
	 */
	public static final String AGENT_STATUS_INVOKER_LOCATORS = "agent-status-invoker-locators";
	public static final String DICTIONARY_ENTRIES = "dictionary-entries";
	public static final String DICTIONARY_RESOURCES = "dictionary-parameters";
	public static final String ENVIRONMENT_ADMIN_SNAPSHOT_FILES = "environment-admin-snapshot-files";
	public static final String ENVIRONMENT_ADMIN_ENVIRONMENTS = "environment-admin-environments";
	public static final String ENVIRONMENT_ADMIN_PROJECTS = "environment-admin-projects";
	public static final String ENVIRONMENT_ADMIN_JOB_PLANS = "environment-admin-job-plans";
	public static final String INFRASTRUCTURE_ENVIRONMENTS = "infrastructure-environments";
	public static final String INFRASTRUCTURE_PROJECTS = "infrastructure-projects";
	public static final String INFRASTRUCTURE_SERVERS = "infrastructure-servers";
	public static final String JOB_PACKAGE_ADMIN_DEPLOYMENT_PACKAGES = "job-package-admin-deployment-packages";
	public static final String JOB_PLAN_ADMIN_JOB_PLANS = "job-plan-admin-job-plans";
	public static final String PROJECT_ADMIN_JOB_PLANS = "project-admin-job-plans";
	public static final String PROJECT_ADMIN_TASK_PARAMETERS = "project-admin-task-parameters";
	public static final String PROJECT_ADMIN_PROJECT_GROUPS = "project-admin-project-groups";
	public static final String PROJECT_ADMIN_PROJECTS = "project-admin-projects";
	public static final String SELECT_TASK_TASK_PARAMETERS = "select-task-task-parameters";
	public static final String SERVER_ADMIN_SERVERS = "server-admin-servers";
	public static final String SERVER_ADMIN_ENVIRONMENT_PROPERTIES = "server-admin-environment-properties";
	public static final String SERVER_ADMIN_PROJECTS = "server-admin-projects";
	public static final String SERVER_ADMIN_JOB_PLANS = "server-admin-job-plans";
	public static final String VIEW_TASKS_ADMIN_LIBRARIES_CLASS_NAMES = "view-tasks-admin-libraries-class-names";
	public static final String VIEW_TASKS_ADMIN_LIBRARIES = "view-tasks-admin-libraries";
	public static final String VIEW_TASKS_ADMIN_TASK_PARAMETERS = "view-tasks-admin-task-parameters";
	public static final String VIEW_TASKS_ADMIN_TASKS = "view-tasks-admin-tasks";
	public static final String VIEW_APPROVALS_ADMIN_APPROVALS = "view-approvals-admin-approvals";
	public static final String ENVIRONMENT_CREATION_ADMIN_ENVIRONMENT_PROPERTIES = "environment-creation-admin-environment-properties";
	public static final String ENVIRONMENT_SNAPSHOT_ADMIN_SNAPSHOTS = "environment-snapshot-admin-snapshots";
	public static final String VIEW_EVENTS_ADMIN_EVENT_RECORDS = "view-events-admin-event-records";
	public static final String DOWNLOAD_INFO_AVAILABLE_PLUGINS = "download-info-available-plugins";
	public static final String DOWNLOAD_INFO_INSTALLED_PLUGINS = "download-info-installed-plugins";
	public static final String BLACKOUT_ADMIN_BLACKOUT_ENTRIES = "blackout-admin-blackout-entries";
	public static final String VIEW_FUTURE_JOBS_ADMIN_OTHER_JOBS = "view-future-jobs-admin-other-jobs";
	public static final String VIEW_FUTURE_JOBS_ADMIN_PIPELINE_JOBS = "view-future-jobs-admin-pipeline-jobs";
	public static final String VIEW_FUTURE_JOBS_ADMIN_DEPLOY_JOBS = "view-future-jobs-admin-deploy-jobs";
	public static final String VIEW_FUTURE_JOBS_ADMIN_PINDING_JOBS = "view-future-jobs-admin-pinding-jobs";
	public static final String VIEW_FUTURE_JOBS_ADMIN_FUTURE_JOBS = "view-future-jobs-admin-future-jobs";
	public static final String VIEW_PREVIOUS_JOBS_ADMIN_OTHER_JOBS = "view-previous-jobs-admin-other-jobs";
	public static final String VIEW_PREVIOUS_JOBS_ADMIN_PIPELINE_JOBS = "view-previous-jobs-admin-pipeline-jobs";
	public static final String VIEW_PREVIOUS_JOBS_ADMIN_DEPLOY_JOBS = "view-previous-jobs-admin-deploy-jobs";
	public static final String VIEW_PREVIOUS_JOBS_ADMIN_PREVIOUS_JOBS = "view-previous-jobs-admin-previous-jobs";
	public static final String VIEW_RUNNING_JOBS_ADMIN_RUNNING_JOBS = "view-running-jobs-admin-running-jobs";
	public static final String ENVIRONMENT_SELECTABLE_NODES = "environment-selectable-nodes";
	public static final String ENVIRONMENT_ENVIRONMENT_PROPERTIES = "environment-environment-properties";
	public static final String PROMOTE_SELECTABLE_NODES = "promote-selectable-nodes";
	public static final String PROMOTE_RESOURCES = "promote-parameters";
	public static final String PROMOTE_DATA_DICTIONARY_PROPERTIES = "promote-data-dictionary-properties";
	public static final String RESOURCE_LIST_RESOURCES = "parameter-list-parameters";
	public static final String JOB_PLAN_JOB_PLANS = "job-plan-job-plans";
	public static final String ENV_CONFIG_PENDING_CHANGE_ENV_CONFIG_PENDING_CHANGES = "env-config-pending-change-env-config-pending-changes";
	public static final String ABOUT_ME_PERMISIONS = "about-me-permisions";
	public static final String ABOUT_ME_ROLES = "about-me-roles";
	public static final String ABOUT_ME_GROUPS = "about-me-groups";
	public static final String ENV_TYPES_CA_GROUPS = "env-types-ca-groups";
	public static final String ENV_TYPES_DA_GROUPS = "env-types-da-groups";
	public static final String ENV_TYPES_ROLES = "env-types-roles";
	public static final String ENV_TYPES_ENVIRONMENTS = "env-types-environments";
	public static final String ENV_TYPES_ENV_TYPES = "env-types-env-types";
	public static final String GROUPS_CA_ENV_TYPES = "groups-ca-env-types";
	public static final String GROUPS_DA_ENV_TYPES = "groups-da-env-types";
	public static final String GROUPS_ROLES = "groups-roles";
	public static final String GROUPS_USERS = "groups-users";
	public static final String GROUPS_GROUPS = "groups-groups";
	public static final String PROJECT_GROUPS_ROLES = "project-groups-roles";
	public static final String PROJECT_GROUPS_AVAILABLE_PROJECTS = "project-groups-available-projects";
	public static final String PROJECT_GROUPS_ALL_PROJECTS = "project-groups-all-projects";
	public static final String ROLES_ENV_TYPES = "roles-env-types";
	public static final String ROLES_PROJECT_GROUPS = "roles-project-groups";
	public static final String ROLES_SECURITY_GROUPS = "roles-security-groups";
	public static final String ROLES_PERMISSIONS = "roles-permissions";
	public static final String ROLES_ROLES = "roles-roles";
	public static final String USERS_GROUPS = "users-groups";
	public static final String USERS_PERMISSIONS = "users-permissions";
	public static final String USERS_USER_DETAILS = "users-user-details";

	/**
	 * Appended to the data model id, so an id of "groups-users" stores its filters under
	 * "groups-users-filters".
	 */
	private static final String FILTERS_SUFFIX = "-filters";

	/**
	 * Sort state of the current request: load resets both to null and UNSORTED before reading the
	 * new sort metadata, so subclasses never see a sort left over from an earlier call.
	 */
	protected String sortField = null;
	protected SortOrder sortOrder = SortOrder.UNSORTED;
	/**
	 * Field name to filter value, rebuilt from scratch by setFilters before every count and load;
	 * entries whose filter value is null are left out, so an empty map means no filtering.
	 */
	protected Map<String, Object> filters = new HashMap<String, Object>();

	/**
	 * Blank or null means filters live only in this instance; otherwise it prefixes the session
	 * key.
	 */
	private String dataModelId;
	/**
	 * Filter metadata holder, used only when dataModelId is blank.
	 */
	private Collection<FilterMeta> filterBy;

	public AbstractLazyDataModel(String dataModelId) {
		// Unique identifier of the data model. Used to persist the filter values when navigating to another page
		this.dataModelId = dataModelId;
	}

	/**
	 * Returns "true" or "false" as text: 25 rows with a page size of 10 gives "true", while 10
	 * rows with a page size of 10 gives "false".
	 */
	public String getPaginator() {
		return String.valueOf(getRowCount() > getPageSize());
	}

	/**
	 * @see org.primefaces.model.LazyDataModel#setRowIndex(int)
	 */
	@Override
	public void setRowIndex(int rowIndex) {
		// A page size of zero collapses any index to -1, the no-row position, instead of handing
		// it to the superclass.
		if (rowIndex == -1 || getPageSize() == 0) {
			super.setRowIndex(-1);
		} else {
			super.setRowIndex(rowIndex);
		}
	}

	/**
	 * @see org.primefaces.model.LazyDataModel#getRowData()
	 */
	@SuppressWarnings("unchecked")
	@Override
	public T getRowData() {
		// An index past the loaded page is logged as a warning and turned into null, so callers
		// must accept a null row.
		try {
			return super.getRowData();
		} catch (IndexOutOfBoundsException e) {
			log.warn(e.getMessage(), e);
			return null;
		}
	}

	/**
	 * Filters must be rebuilt before count() runs, because subclasses read the filters field
	 * rather than this argument.
	 */
	public int count(Map<String, FilterMeta> filterBy) {
		setFilters(filterBy);
		return count();
	}

	/**
	 * Returns the number of rows matching the current filters; implementations read the filters
	 * field set just before the call.
	 */
	public abstract int count();

	/**
	 * Sort state is reset first, so a request without sort metadata clears any sort from the
	 * previous call.
	 */
	public List<T> load(int first, int pageSize, Map<String, SortMeta> sortBy, Map<String, FilterMeta> filterBy) {
		sortField = null;
		sortOrder = SortOrder.UNSORTED;
		if (sortBy != null && !sortBy.isEmpty()) {
			// Only one column is applied even when several are sorted: the smallest SortMeta by
			// its own compareTo wins, and get() cannot fail because the map was checked to be
			// non-empty.
			SortMeta sm = sortBy.values().stream().min(new Comparator<SortMeta>() {
				@Override
				public int compare(SortMeta o1, SortMeta o2) {
					return o1.compareTo(o2);
				}
			}).get();
			sortField = sm.getField();
			sortOrder = sm.getOrder();
		}
		// Filters are set after the sort fields and before the abstract load, which reads
		// sortField, sortOrder and filters.
		setFilters(filterBy);
		return load(first, pageSize);
	}

	private void setFilters(Map<String, FilterMeta> filterBy) {
		// Cleared first, so a filter removed in the table does not linger from the last request.
		filters.clear();

		// This is to store and restore filter values when navigating to a different page
		setFilterBy(new HashSet<>(filterBy.values()));

		if (filterBy != null && !filterBy.isEmpty()) {
			// Keys are the FilterMeta field names; for example a filter on field "name" with value
			// "dev" becomes name -> dev, and a column whose filter value is null is skipped.
			filterBy.values().stream().filter(f -> f.getFilterValue() != null)
			        .forEach(f -> filters.put(f.getField(), f.getFilterValue()));
		}
	}

	/**
	 * Called with sortField, sortOrder and filters already set by the public load; first is the
	 * index of the page's first row.
	 */
	public abstract List<T> load(int first, int pageSize);

	protected String getDataModelId() {
		return dataModelId;
	}

	/**
	 * This is to store and restore filter values. When a data model id is set, they are kept in the session.
	 */
	public Collection<FilterMeta> getFilterBy() {
		// With an id, the session attribute is the only store: a missing one is replaced by an
		// empty set that is stored at once, so later calls find it in the session.
		if (StringUtils.isNotBlank(dataModelId)) {
			@SuppressWarnings("unchecked")
			Collection<FilterMeta> filterBy = (Collection<FilterMeta>) FacesUtils
			        .getObjectFromSession(dataModelId + FILTERS_SUFFIX);
			if (filterBy == null) {
				filterBy = new HashSet<>();
				setFilterBy(filterBy);
			}
			return filterBy;
		} else {
			// Without an id, the set is created lazily and kept in the instance field.
			if (this.filterBy == null) {
				this.filterBy = new HashSet<>();
			}
			return this.filterBy;
		}

	}

	public void setFilterBy(Collection<FilterMeta> filterBy) {
		// A null collection removes the session attribute rather than storing null; without an id
		// it simply replaces the field.
		if (StringUtils.isNotBlank(dataModelId)) {
			if (filterBy != null) {
				FacesUtils.putObjectOnSession(dataModelId + FILTERS_SUFFIX, filterBy);
			} else {
				FacesUtils.removeObjectFromSession(dataModelId + FILTERS_SUFFIX);
			}
		} else {
			this.filterBy = filterBy;
		}
	}

	/**
	 * Each service getter looks up its bean by name in the application context on every call
	 * instead of keeping a reference in a field, so the model holds no service state of its own.
	 */
	protected JobPlanService getJobPlanService() {
		return AppContext.get().getBean("jobPlanService", JobPlanService.class);
	}

	protected EnvironmentService getEnvironmentService() {
		return AppContext.get().getBean("environmentService", EnvironmentService.class);
	}

	protected EnvironmentPropertyService getEnvironmentPropertyService() {
		return AppContext.get().getBean("environmentPropertyService", EnvironmentPropertyService.class);
	}

	protected EventRecordService getEventRecordService() {
		return AppContext.get().getBean("eventRecordService", EventRecordService.class);
	}

	protected GroupService getGroupService() {
		return AppContext.get().getBean("groupService", GroupService.class);
	}

	protected ProjectService getProjectService() {
		return AppContext.get().getBean("projectService", ProjectService.class);
	}

	protected UserService getUserService() {
		return AppContext.get().getBean("userService", UserService.class);
	}

	protected ServerService getServerService() {
		return AppContext.get().getBean("serverService", ServerService.class);
	}

	protected SnapshotNoDataService getSnapshotNoDataService() {
		return AppContext.get().getBean("snapshotNoDataService", SnapshotNoDataService.class);
	}

	protected ApprovalService getApprovalService() {
		return AppContext.get().getBean("approvalService", ApprovalService.class);
	}

	protected EnvConfigPendingChangeService getEnvConfigPendingChangeService() {
		return AppContext.get().getBean("envConfigPendingChangeService", EnvConfigPendingChangeService.class);
	}

	protected JobHandlerFactory getJobHandlerFactory() {
		return AppContext.get().getBean("jobHandlerFactory", JobHandlerFactory.class);
	}

	protected JobService getJobService() {
		return AppContext.get().getBean("jobService", JobService.class);
	}

	protected BlackoutService getBlackoutService() {
		return AppContext.get().getBean("blackoutService", BlackoutService.class);
	}

	protected JobManager getJobManager() {
		return AppContext.get().getBean("jobManager", JobManager.class);
	}

	protected GlobalConfig getGlobalConfig() {
		return AppContext.get().getBean("globalConfig", GlobalConfig.class);
	}
}
