/*
 * Supplies a paged job-request table whose contents depend on its JobModelType. count and load
 * take one of two paths. On a non-clustered install the running-jobs view filters, sorts and pages
 * the job manager's in-memory list. Every other case queries the job service with a where fragment
 * from createWhereConditions. For running, pending, future and previous deploy or pipeline views,
 * load also reconciles a cache of running JobRequest objects and a list of JobState entries
 * guarded by its own lock. It drops states whose ids are no longer loaded; updateJobState and
 * getJobState read and extend that list.
 */
package com.jalvilia.rapiddeploy.web.model;

import com.jalvilia.rapiddeploy.domain.job.DeploymentJobRequest;
import com.jalvilia.rapiddeploy.domain.job.JobData;
import com.jalvilia.rapiddeploy.domain.job.JobRequest;
import com.jalvilia.rapiddeploy.domain.job.JobStatus;
import com.jalvilia.rapiddeploy.domain.job.PipelineJobRequest;
import com.jalvilia.rapiddeploy.faces.FacesUtils;
import com.jalvilia.rapiddeploy.service.job.JobHandler;
import com.jalvilia.rapiddeploy.service.job.impl.DeploymentJobHandler;
import com.jalvilia.rapiddeploy.service.job.impl.PipelineJobHandler;
import com.jalvilia.rapiddeploy.utilities.config.PropertyCache;
import com.jalvilia.rapiddeploy.utilities.progress.ProgressMonitor;
import com.jalvilia.rapiddeploy.web.managedbean.diagram.AbstractProgressDiagramManager;
import com.jalvilia.rapiddeploy.web.managedbean.diagram.job.PipelineProgressDiagramManager;
import com.jalvilia.rapiddeploy.web.managedbean.diagram.orchestration.OrchestrationProgressDiagramManager;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.primefaces.model.SortOrder;
import org.primefaces.model.Visibility;
import org.springframework.beans.BeanUtils;

public class JobRequestLazyDataModel extends AbstractLazyDataModel<JobRequest> {

	private static final Log log = LogFactory.getLog(JobRequestLazyDataModel.class);
	/**
	 * Seconds for which a finished job still counts as running: read from the property, defaulting
	 * to 10, so a job that ended 10 or more seconds ago drops out of the RUNNING_JOBS query.
	 */
	private static final int FINISHED_JOBS_WINDOW_TIME = PropertyCache.getPropertyAsNumber("rapiddeploy.web.finished.jobs.window.time", 10).intValue();
	/**
	 * Appended to the data model id to form the session key, so each table keeps its own status
	 * selection.
	 */
	private static final String SELECTED_STATUS_SUFFIX = "-selected-statuses";

	/**
	 * Picks the where fragment in createWhereConditions, whether running jobs come from memory,
	 * and whether load keeps job states in sync.
	 */
	public enum JobModelType {
		RUNNING_JOBS, FUTURE_JOBS, PREVIOUS_JOBS, 
		PENDING_DEPLOY_JOBS, 
		FUTURE_DEPLOY_JOBS, FUTURE_PIPELINE_JOBS,
		PREVIOUS_DEPLOY_JOBS, PREVIOUS_PIPELINE_JOBS, 
		FUTURE_OTHER_JOBS, PREVIOUS_OTHER_JOBS
	}

	private static final long serialVersionUID = -5215010285429962322L;

	
	/**
	 * Inner, non-static class: its constructor needs the enclosing model's getJobHandlerFactory to
	 * build a handler per job.
	 */
	public class JobState implements Serializable{
		
		private static final long serialVersionUID = -369098026081447247L;
		private final Integer jobId;
		private String target;
		private Float progressValue;
		private JobStatus status;
		private JobData jobData;
		private String logfile;
		private Visibility visibility = Visibility.HIDDEN;
		private JobHandler<?> jobHandler = null;
		private List<ProgressMonitor> progressMonitors = null;
		private AbstractProgressDiagramManager progressDiagram = null;

		/**
		 * jobHandler is assigned first because getProgressDiagram chooses the diagram type from
		 * it; target is joined as server.environment.application.
		 */
		JobState(JobRequest jobRequest) {
			jobHandler = getJobHandlerFactory().create(jobRequest);
			this.jobId = jobRequest.getId();
			this.target = JobRequest.getServerDisplayName(jobRequest) + "." + JobRequest.getEnvironmentName(jobRequest) + "." + JobRequest.getApplicationName(jobRequest);
			this.progressValue = jobRequest.getProgressValue();
			this.status = jobRequest.getStatus();
			this.logfile = jobRequest.getLogfile();
			this.jobData = jobRequest.getJobData();
			if (getProgressDiagram() != null){
				getProgressDiagram().setJobState(this);
			}
		}

		/**
		 * Refreshes only the progress, status, log file and job data; jobId and target keep the
		 * values from construction.
		 */
		public void update(JobRequest jobRequest) {
			this.progressValue = jobRequest.getProgressValue();
			this.status = jobRequest.getStatus();
			this.logfile = jobRequest.getLogfile();
			this.jobData = jobRequest.getJobData();
			if (getProgressDiagram() != null){
				getProgressDiagram().setJobState(this);
			}
		}

		public Integer getJobId() {
			return jobId;
		}

		public String getTarget() {
			return target;
		}

		public Float getProgressValue() {
			return progressValue;
		}

		public JobStatus getStatus() {
			return status;
		}

		public JobData getJobData() {
			return jobData;
		}

		public String getLogfile() {
			return logfile;
		}

		public void setLogfile(String logfile) {
			this.logfile = logfile;
		}

		public Visibility getVisibility() {
			return visibility;
		}

		public void setVisibility(Visibility visibility) {
			this.visibility = visibility;
		}

		public void setProgressMonitors(List<ProgressMonitor> progressMonitors) {
			this.progressMonitors = progressMonitors;
		}

		/**
		 * Monitors are fetched from the handler on first call and the same list is then returned
		 * until setProgressMonitors replaces it; without a handler an empty list is cached.
		 */
		public List<ProgressMonitor> getProgressMonitors() {
			if (progressMonitors == null){
				if (jobHandler != null){
					this.progressMonitors = jobHandler.getProgressMonitors();
				}else{
					progressMonitors = new ArrayList<ProgressMonitor>();
				}
			}
			return progressMonitors;
		}

		/**
		 * Built lazily and only for pipeline or deployment handlers; for any other handler this
		 * stays null, which is why the constructor and update check for null.
		 */
		public AbstractProgressDiagramManager getProgressDiagram() {
			if (progressDiagram == null){
				if (jobHandler instanceof PipelineJobHandler){
					progressDiagram = new PipelineProgressDiagramManager(.75f);
				}else if (jobHandler instanceof DeploymentJobHandler){
					progressDiagram = new OrchestrationProgressDiagramManager(.80f);
				}
			}
			return progressDiagram;
		}

	}
	
	
	private JobModelType jobModelType = JobModelType.RUNNING_JOBS;
	/**
	 * JobRequest objects handed out for RUNNING_JOBS, reused on later loads so a row keeps the
	 * same instance across refreshes.
	 */
	private final List<JobRequest> runningJobRequests = new ArrayList<JobRequest>();
	/**
	 * Guarded by synchronizing on the list itself in load, updateJobState and getJobState.
	 */
	private final List<JobState> currentJobStates = new ArrayList<JobState>();
	
	/**
	 * Set once from the request path at construction; when true, load asks for getRowCount() rows
	 * instead of pageSize, which turns paging off.
	 */
	private boolean runningJobsPage = false;
	
	public JobRequestLazyDataModel(String dataModelId, JobModelType jobModelType) {
		super(dataModelId);
		this.jobModelType = jobModelType;
		this.runningJobsPage = FacesUtils.getRequestPathInfo().contains("running-jobs");
	}
	
	public JobModelType getJobModelType() {
		return jobModelType;
	}

	@Override
	public int count() {
		// For in-memory running jobs no query is made here, so the row count is whatever the last
		// load set; otherwise the database count uses the same where fragment as load.
		if (!jobModelType.equals(JobModelType.RUNNING_JOBS) || getGlobalConfig().isRapidDeployClustered()){
			Map<String, Object> parametersMap = new HashMap<String, Object>();
			String whereConditions = createWhereConditions(parametersMap);
			Long rowCount = getJobService().countAllByLazyDataModelParams(filters, "id", " ", whereConditions, parametersMap);
			if (rowCount != null){
				setRowCount(rowCount.intValue());
			}
		}
		log.debug("Current Row Count: " + getRowCount());
		return getRowCount();
	}

	
	@Override
	public List<JobRequest> load(int first, int pageSize) {

		if (log.isDebugEnabled()){
			if (runningJobsPage){
				log.debug("Loading all data, pagination is disabled.");
			}
			else{
				log.debug("Loading the lazy data between " + Integer.toString(first) + " and " + Integer.toString(first + pageSize) );
			}
		}
		
		List<JobRequest> resultList = new ArrayList<JobRequest>();

		// In-memory path: filter, then sort by the chosen field or by id descending, and set the
		// row count to the filtered size before paging.
		if (jobModelType.equals(JobModelType.RUNNING_JOBS) && !getGlobalConfig().isRapidDeployClustered()){
			// Retrieve from memory
			List<JobRequest> jobRequests = AbstractListLazyDataModel.filterItems(filters, getJobManager().getAllJobRequests());
			AbstractListLazyDataModel.sortItems(sortField != null ? sortField : "id", sortField != null ? sortOrder : SortOrder.DESCENDING, jobRequests);
			setRowCount(jobRequests.size());
			// do not paginate if running jobs page.
			resultList.addAll(AbstractListLazyDataModel.paginateItems(first, (runningJobsPage) ? getRowCount() : pageSize, getRowCount(), jobRequests));
		}else{
			// Retrieve from the DB 
			Map<String, Object> parametersMap = new HashMap<String, Object>();
			String whereConditions = createWhereConditions(parametersMap);
			// Database path; on the running-jobs page the row limit is the current row count,
			// normally set by a preceding count().
			resultList.addAll(getJobService().retrieveByLazyDataModelParams(
					first, (runningJobsPage) ? getRowCount() : pageSize, 
					sortField != null ? sortField : "id", 
					FacesUtils.convertToSwing(sortField != null ? sortOrder : SortOrder.DESCENDING), 
					filters,
					"id", 
					" ", 
					whereConditions,
					parametersMap));
		}

		log.debug("Displaying returned rows: " + resultList.size());
		log.debug("Current Row Count: " + getRowCount());

		// Job states are reconciled only for these six model types.
		if (jobModelType.equals(JobModelType.RUNNING_JOBS)
				|| jobModelType.equals(JobModelType.PREVIOUS_DEPLOY_JOBS)
				|| jobModelType.equals(JobModelType.PREVIOUS_PIPELINE_JOBS)
				|| jobModelType.equals(JobModelType.PENDING_DEPLOY_JOBS)
				|| jobModelType.equals(JobModelType.FUTURE_DEPLOY_JOBS)
				|| jobModelType.equals(JobModelType.FUTURE_PIPELINE_JOBS)){
			
			if (jobModelType.equals(JobModelType.RUNNING_JOBS)){
				
				// Update Running jobs cache;
				runningJobRequests.retainAll(resultList);
				
				// For each loaded row, a cached request with the same id gets the fresh properties
				// copied in and replaces the row in the result; an unseen row is cached as is.
				// Either way its JobState is updated or created.
				ListIterator<JobRequest> iterator = resultList.listIterator();
				while (iterator.hasNext()){
					JobRequest result = iterator.next();
					JobRequest found = null;
					for (JobRequest current : runningJobRequests){
						if (current.getId().equals(result.getId())){
							found = current;
							break;
						}
					}
					
					if (found != null){
						BeanUtils.copyProperties(result, found);
						iterator.set(found);
						// Also update jobState
						updateJobState(found);
					}else{
						runningJobRequests.add(result);
						updateJobState(result);
					}
				}
			}
			
			// Keep JobStates in synch as well
			synchronized (currentJobStates) {
				// Prunes states whose job id is not in this page, e.g. a job that has left the
				// running window, so the list only tracks displayed rows.
				Iterator<JobState> iterator = currentJobStates.iterator();
				while (iterator.hasNext()){
					JobState jobState = iterator.next();
					boolean found = false;
					for (JobRequest jobRequest : resultList){
						if (jobState.getJobId().equals(jobRequest.getId())){
							found = true;
							break;
						}
					}
					if (!found){
						iterator.remove();
					}
				}
			}

			
		}
		return resultList;
	}

	
	/**
	 * Runs count(), so for database-backed views this issues a count query.
	 */
	public boolean hasData() {
		if (count() > 0) {
			return true;
		}
		return false;
	}
	

	/**
	 * Builds a fragment starting with " AND" on alias p, with status values inlined by
	 * appendStatuses and bound values put into parametersMap; FUTURE_DEPLOY_JOBS, for instance,
	 * yields " AND p.status IN (v1, v2) AND p.class = " followed by the DeploymentJobRequest class
	 * name.
	 */
	private String createWhereConditions(Map<String, Object> parametersMap) {
		StringBuilder whereConditions = new StringBuilder();

		if (jobModelType.equals(JobModelType.FUTURE_JOBS)) {

			whereConditions.append(" AND p.status IN (");
			appendStatuses(whereConditions, JobStatus.getAllForFutureJobs());
			whereConditions.append(")");

		} else if (jobModelType.equals(JobModelType.PENDING_DEPLOY_JOBS)) {

			whereConditions.append(" AND p.status IN (");
			appendStatuses(whereConditions, JobStatus.getAllForPendingJobs());
			whereConditions.append(")");

		} else if (jobModelType.equals(JobModelType.FUTURE_DEPLOY_JOBS)) {

			whereConditions.append(" AND p.status IN (");
			appendStatuses(whereConditions, JobStatus.getAllForScheduledJobs());
			whereConditions.append(") AND p.").append("class").append(" = ").append(DeploymentJobRequest.class.getName());

		} else if (jobModelType.equals(JobModelType.FUTURE_PIPELINE_JOBS)) {

			whereConditions.append(" AND p.status IN (");
			appendStatuses(whereConditions, JobStatus.getAllForScheduledJobs());
			whereConditions.append(") AND p.").append("class").append(" = ").append(PipelineJobRequest.class.getName());

		} else if (jobModelType.equals(JobModelType.FUTURE_OTHER_JOBS)) {

			whereConditions.append(" AND p.status IN (");
			appendStatuses(whereConditions, JobStatus.getAllForScheduledJobs());
			whereConditions.append(") AND p.").append("class").append(" != " + DeploymentJobRequest.class.getName());
			whereConditions.append(" AND p.").append("class").append(" != " + PipelineJobRequest.class.getName());

		} else if (jobModelType.equals(JobModelType.PREVIOUS_JOBS)) {

			whereConditions.append(" AND p.status IN (");
			appendStatuses(whereConditions, JobStatus.getAllForPreviousJobs());
			whereConditions.append(")");
			
		} else if (jobModelType.equals(JobModelType.PREVIOUS_DEPLOY_JOBS)) {

			// Previous-job views use the status selection stored on the session; an empty
			// selection falls back to UNKNOWN so the IN list is never empty.
			JobStatus[] jobStatuses = getJobStatusesForPreviousJobs();

			whereConditions.append(" AND p.status IN (");
			if (!ArrayUtils.isEmpty(jobStatuses)){
				appendStatuses(whereConditions, jobStatuses);
			}else{
				appendStatuses(whereConditions, JobStatus.UNKNOWN);
			}
			whereConditions.append(") AND p.").append("class").append(" = ").append(DeploymentJobRequest.class.getName());


		} else if (jobModelType.equals(JobModelType.PREVIOUS_PIPELINE_JOBS)) {

			JobStatus[] jobStatuses = getJobStatusesForPreviousJobs();

			whereConditions.append(" AND p.status IN (");
			if (!ArrayUtils.isEmpty(jobStatuses)){
				appendStatuses(whereConditions, jobStatuses);
			}else{
				appendStatuses(whereConditions, JobStatus.UNKNOWN);
			}
			whereConditions.append(") AND p.").append("class").append(" = ").append(PipelineJobRequest.class.getName());

		} else if (jobModelType.equals(JobModelType.PREVIOUS_OTHER_JOBS)) {

			JobStatus[] jobStatuses = getJobStatusesForPreviousJobs();

			whereConditions.append(" AND p.status IN (");
			if (!ArrayUtils.isEmpty(jobStatuses)){
				appendStatuses(whereConditions, jobStatuses);
			}else{
				appendStatuses(whereConditions, JobStatus.UNKNOWN);
			}
			whereConditions.append(") AND p.").append("class").append(" != " + DeploymentJobRequest.class.getName());
			whereConditions.append(" AND p.").append("class").append(" != " + PipelineJobRequest.class.getName());

		} else if (jobModelType.equals(JobModelType.RUNNING_JOBS)) {

			// Queued jobs, plus jobs that finished within the last FINISHED_JOBS_WINDOW_TIME seconds
			Calendar cal = Calendar.getInstance();
			// Now minus the window, e.g. 10 seconds earlier; bound as fromEndDate for the
			// finished-jobs branch below.
			cal.add(Calendar.SECOND, FINISHED_JOBS_WINDOW_TIME * -1);  

			parametersMap.put("fromEndDate", cal.getTime());
			whereConditions.append(" AND (");
			whereConditions.append("p.status IN (");
			appendStatuses(whereConditions, JobStatus.getAllForQueuedJobs());
			whereConditions.append(")");
			whereConditions.append(" OR");
			whereConditions.append(" (");
			whereConditions.append("p.status IN (");
			appendStatuses(whereConditions, JobStatus.getAllForPreviousJobs());
			whereConditions.append(") AND p.endDate > :fromEndDate");
			whereConditions.append(")");
			whereConditions.append(")");
		}
		
		// Handle Search
		if (filters != null && filters.containsKey("id")){
			Object idValue = filters.get("id");
			if (idValue != null){
				try{
					Integer parsedId = Integer.valueOf(idValue.toString().trim());
					whereConditions.append(" AND p.id = :idFilter");
					parametersMap.put("idFilter", parsedId);
				}catch(NumberFormatException nfe){
					// ok, ignore it
				}

			}
		}

		return whereConditions.toString();
	}
	

	/**
	 * Converts the selected names with valueOf, so a name that matches no JobStatus throws
	 * IllegalArgumentException; an empty selection gives an empty array.
	 */
	private JobStatus[] getJobStatusesForPreviousJobs() {
		String[] seletectedStatus = getSelectedStatus();
		
		JobStatus[] statuses = new JobStatus[seletectedStatus.length];
		for (int i = 0; i < seletectedStatus.length; i++){
			statuses[i] = JobStatus.valueOf(seletectedStatus[i]);
		}
		return statuses;
	}
	

	/**
	 * Joins the statuses' values with ", ", e.g. three statuses give "v1, v2, v3" with no leading
	 * or trailing comma.
	 */
	private void appendStatuses(StringBuilder whereConditions, JobStatus ... statuses){
		for (int i = 0 ; i < statuses.length; i++){
			JobStatus status = statuses[i];
			if (i != 0){
				whereConditions.append(", ");
			}
			whereConditions.append(status.getValue());
		}
	}

	@Override
	public String getRowKey(JobRequest request) {
		if (request != null && request.getId() != null) {
			return request.getId().toString();
		}
		return null;
	}

	@Override
	public JobRequest getRowData(String rowKey) {

		// A missing key or the literal text "null" means no row; otherwise the job is fetched
		// fresh from the service by its id.
		if (rowKey == null || rowKey.trim().equals("null")) {
			return null;
		}
		try {
			return getJobService().fetchEntry(Integer.valueOf(rowKey));
		} catch (NumberFormatException e) {
			log.error("NumberFormatException converting value [" + rowKey + "]");
			return null;
		}
	}
	


	/**
	 * Updates the tracked JobState of the given JobRequest, or starts tracking it if not tracked yet.
	 * Returns null if the parameter or its id is null.
	 */
	public JobState updateJobState(JobRequest jobRequest) {
		
		// Linear scan by id under the same lock that load uses for pruning, so the list is never
		// modified during iteration; a new JobState, and with it a job handler, is created inside
		// the lock.
		if (jobRequest != null && jobRequest.getId() != null){
			synchronized (currentJobStates) {
				Iterator<JobState> iterator = currentJobStates.iterator();
				while (iterator.hasNext()){
					JobState jobState = iterator.next();
					if (jobState.getJobId().equals(jobRequest.getId())){
						// FOUND -> update status to accurate
						jobState.update(jobRequest);
						return jobState;
					}
				}
				// NOT FOUND -> add to our cached List to start tracking them
				JobState jobState = new JobState(jobRequest);
				currentJobStates.add(jobState);
				return jobState;
			}
		}
		
		return null;
	}
	
	
	/**
	 * Retrieve a JobRequest's JobState ONLY if it's being tracked
	 */
	public JobState getJobState(JobRequest jobRequest){

		// Unlike updateJobState, never adds an entry, so untracked jobs give null.
		if (jobRequest != null && jobRequest.getId() != null){
			synchronized (currentJobStates) {
				Iterator<JobState> iterator = currentJobStates.iterator();
				while (iterator.hasNext()){
					JobState jobState = iterator.next();
					if (jobState.getJobId().equals(jobRequest.getId())){
						return jobState;
					}
				}
			}
		}
		
		return null;
	}
	

	/**
	 * Returns the selected statuses stored on the session, defaulting to all previous-job statuses.
	 */
	public String[] getSelectedStatus() {
		
		// When nothing is stored yet, the full set of previous-job status names is saved to the
		// session, so later calls and getJobStatusesForPreviousJobs see the same default.
		String[] statuses =  (String[])FacesUtils.getObjectFromSession(getDataModelId() + SELECTED_STATUS_SUFFIX);
		if (statuses  == null){
			JobStatus[] jobStatuses = JobStatus.getAllForPreviousJobs();
			statuses = new String[jobStatuses.length];
			for (int i= 0; i < jobStatuses.length; i++){
				statuses[i] = jobStatuses[i].name();
			}
			setSelectedStatus(statuses);
			return statuses;
		}else{
			return statuses;
		}
	}


	
	/**
	 * Passing null removes the key, so the next getSelectedStatus call seeds the defaults again.
	 */
	public void setSelectedStatus(String[] selectedStatuses) {
		if (selectedStatuses != null){
			FacesUtils.putObjectOnSession(getDataModelId() + SELECTED_STATUS_SUFFIX,  selectedStatuses);
		}else{
			FacesUtils.removeObjectFromSession(getDataModelId() + SELECTED_STATUS_SUFFIX);
		}
	}

	/**
	 * Offers the same statuses that getSelectedStatus uses as its default selection.
	 */
	public List<JobStatus> getAllStatuses(){
		return Arrays.asList(JobStatus.getAllForPreviousJobs());
	}

}
