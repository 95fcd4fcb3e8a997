/*
 * Backs the job-list administration pages. It keeps three typed lazy job tables (deployment,
 * pipeline and other) next to the inherited table, and narrows them by job id, project name or
 * job-plan name taken from the request. It also tracks which rows are expanded and serves a job's
 * log file for download. Copying, editing and deleting job requests are refused with a warning.
 * Log lines handed to parseCurrentProgress are turned into records of transferred files, executed
 * tasks, the current failure branch and a pipeline step count, all guarded by a lock on
 * lastReadLines, and the makeProgress methods match those records against a job state's progress
 * monitors to mark them completed, failed, halted or advanced.
 */
package com.jalvilia.rapiddeploy.web.managedbean.job;

import com.jalvilia.rapiddeploy.domain.approval.Approval;
import com.jalvilia.rapiddeploy.domain.deploy.progress.ExecutedTask;
import com.jalvilia.rapiddeploy.domain.deploy.progress.TransferredFile;
import com.jalvilia.rapiddeploy.domain.job.DeploymentJobRequest;
import com.jalvilia.rapiddeploy.domain.job.JobRequest;
import com.jalvilia.rapiddeploy.domain.job.JobStatus;
import com.jalvilia.rapiddeploy.domain.job.PipelineJobRequest;
import com.jalvilia.rapiddeploy.domain.security.Group;
import com.jalvilia.rapiddeploy.domain.security.UserDetail;
import com.jalvilia.rapiddeploy.faces.FacesUtils;
import com.jalvilia.rapiddeploy.service.job.impl.DeploymentJobHandler;
import com.jalvilia.rapiddeploy.service.job.impl.PipelineJobHandler;
import com.jalvilia.rapiddeploy.utilities.net.URLDecoder;
import com.jalvilia.rapiddeploy.utilities.progress.FailureTaskProgressMonitor;
import com.jalvilia.rapiddeploy.utilities.progress.FileTransferProgressMonitor;
import com.jalvilia.rapiddeploy.utilities.progress.PipelineProgressMonitor;
import com.jalvilia.rapiddeploy.utilities.progress.ProgressMonitor;
import com.jalvilia.rapiddeploy.utilities.progress.TaskProgressMonitor;
import com.jalvilia.rapiddeploy.web.managedbean.AbstractCrudBackingBean;
import com.jalvilia.rapiddeploy.web.managedbean.diagram.AbstractProgressDiagramManager;
import com.jalvilia.rapiddeploy.web.managedbean.diagram.job.PipelineProgressDiagramManager;
import com.jalvilia.rapiddeploy.web.model.JobRequestLazyDataModel;

import jakarta.faces.event.ActionEvent;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Strings;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.primefaces.event.ToggleEvent;
import org.primefaces.model.DefaultStreamedContent;
import org.primefaces.model.FilterMeta;
import org.primefaces.model.LazyDataModel;
import org.primefaces.model.StreamedContent;
import org.primefaces.model.TreeNode;
import org.primefaces.model.Visibility;

/**
 * Abstract: subclasses build each job's progress diagram and monitor tree and decide when to parse
 * log lines and refresh the monitors; the CRUD base class is typed on JobRequest for both of its
 * type parameters.
 */
public abstract class AbstractViewJobsAdminBean extends AbstractCrudBackingBean<JobRequest, JobRequest> {

	private static final long serialVersionUID = 8311595205839925223L;
	
	private static final Log log = LogFactory.getLog(AbstractViewJobsAdminBean.class);
	/**
	 * Upper bound of lastReadLines: once it holds 30 lines, each new line evicts the oldest.
	 */
	private static final int MAX_LINES = 30;

	/**
	 * Last log download built. It is kept between calls, so getDownloadFile returns the previous
	 * content when the current selection cannot be served.
	 */
	private StreamedContent downloadFile = null;
	/**
	 * Table of deployment requests; hasProgressDiagram and hasProgressMonitors consult it only for
	 * DeploymentJobRequest instances.
	 */
	private LazyDataModel<JobRequest> deployLazyModel;
	/**
	 * Table of pipeline requests; the progress checks consult it only for PipelineJobRequest
	 * instances.
	 */
	private LazyDataModel<JobRequest> pipelineLazyModel;
	/**
	 * Table for requests of any other type; init adds an id filter to it when the loaded request
	 * is neither deployment nor pipeline.
	 */
	private LazyDataModel<JobRequest> otherLazyModel;
	private boolean historyCollapsed = true;
	private String approvalRequestReason;
	private String approvalRequestDecision;
	/**
	 * Ids of rows shown expanded. init, setJobIdFilter and onRowToggle add to it; only a collapse
	 * toggle removes an id, and reset leaves it untouched.
	 */
	private final Set<Integer> expandedRowIds = new HashSet<Integer>();
	/**
	 * Sliding window of the most recent log lines; it is also the lock object that guards it and
	 * the parse results below.
	 */
	private final List<String> lastReadLines = new ArrayList<String>(); 
	/**
	 * Tasks found in the log, in log order, each tagged with the failure branch that was active
	 * when its line was read.
	 */
	private final List<ExecutedTask> executedTasks = new ArrayList<ExecutedTask>(); 
	/**
	 * Files whose copy start was seen in the log, in log order.
	 */
	private final List<TransferredFile> transferredFiles = new ArrayList<TransferredFile>(); 
	/**
	 * Number of pipeline step start lines seen; makeProgressPipelineMonitors treats the monitor at
	 * index counter - 1 as the current step.
	 */
	private int executedStepsCounter = 0;
	/**
	 * Branch named by the latest failure-branch marker, or null before any marker; it is attached
	 * to each task parsed after it.
	 */
	private String failureBranch = null;
	private String selectedJobTaskName;
	private String selectedJobTaskLog;

	@Override
	protected void init() {
		reset();

		if (getSessionMap().get("currentRequest") != null) {
			getRequiredObjectsFromSessionAndClear();
		} else {
			// Get the id passed from another BackingBean.
			if ((selectedPropertyId != null) && (getSessionMap().get("currentRequest") == null)) {
				// The id arrives URL-encoded. A non-numeric value makes Integer.valueOf throw
				// NumberFormatException here, outside the try below.
				Integer id = Integer.valueOf(URLDecoder.decodeQuietly(selectedPropertyId));

				// expand row
				expandedRowIds.add(id);

				if (getLazyPropertyModel() != null) {
					// Filter by id
					Collection<FilterMeta> filterBy = ((JobRequestLazyDataModel)getLazyPropertyModel()).getFilterBy();
					// The inherited table is filtered by the id as a string, for example "42".
					filterBy.add(FilterMeta.builder().field("id").filterValue(id.toString()).build());
				}

				try {
					// Running-job pages load through loadManagedRequest and other pages through
					// loadRequest. The loaded type then decides which typed table also gets the id
					// filter. Any exception is only logged, and the filter already added to the
					// inherited table stays.
					JobRequest request = (getJobRequestLazyDataModel().getJobModelType().equals(JobRequestLazyDataModel.JobModelType.RUNNING_JOBS))
							? getJobService().loadManagedRequest(id) : getJobService().loadRequest(id);

					if (request != null) {
						// for deploy requests
						if(request instanceof DeploymentJobRequest) {
							if (getDeployLazyPropertyModel() != null) {
								// Filter by id
								Collection<FilterMeta> filterBy = ((JobRequestLazyDataModel)getDeployLazyPropertyModel()).getFilterBy();
								filterBy.add(FilterMeta.builder().field("id").filterValue(id.toString()).build());
							}

						}else if(request instanceof PipelineJobRequest) {
							if (getPipelineLazyPropertyModel() != null) {
								// Filter by id
								Collection<FilterMeta> filterBy = ((JobRequestLazyDataModel)getPipelineLazyPropertyModel()).getFilterBy();
								filterBy.add(FilterMeta.builder().field("id").filterValue(id.toString()).build());
							}
						}else {
							if (getOtherLazyPropertyModel() != null) {
								// Filter by id
								Collection<FilterMeta> filterBy = ((JobRequestLazyDataModel)getOtherLazyPropertyModel()).getFilterBy();
								filterBy.add(FilterMeta.builder().field("id").filterValue(id.toString()).build());
							}
						}
					}
				} catch (Exception e) {
					log.warn(e.getMessage(), e);
				}
			}
			// projectName filters only the deployment table and jobPlanName only the pipeline
			// table; either can apply together with the id filter.
			if (StringUtils.isNotBlank(FacesUtils.getParameterString("projectName"))) {
				if (getDeployLazyPropertyModel() != null) {
					// Filter by project name
					Collection<FilterMeta> filterBy = ((JobRequestLazyDataModel)getDeployLazyPropertyModel()).getFilterBy();
					filterBy.add(FilterMeta.builder().field("projectName").filterValue(FacesUtils.getParameterString("projectName")).build());
				}
			}

			if (StringUtils.isNotBlank(FacesUtils.getParameterString("jobPlanName"))) {
				if (getPipelineLazyPropertyModel() != null) {
					// Filter by job plan name
					Collection<FilterMeta> filterBy = ((JobRequestLazyDataModel)getPipelineLazyPropertyModel()).getFilterBy();
					filterBy.add(FilterMeta.builder().field("jobPlanName").filterValue(FacesUtils.getParameterString("jobPlanName")).build());
				}
			}

		}

	}

	/**
	 * Reads jobId, jobDataModel and expandRow from the clicked component's attributes. Unlike
	 * init, it clears the table's existing filters first so that only that job remains. expandRow
	 * is a string, and BooleanUtils.toBoolean accepts values such as "true", "yes" or "on". If
	 * jobId or the table is missing, nothing happens.
	 */
	public void setJobIdFilter(ActionEvent event) {
		Integer jobId = (Integer) event.getComponent().getAttributes().get("jobId");
		JobRequestLazyDataModel dataModel = (JobRequestLazyDataModel) event.getComponent().getAttributes().get("jobDataModel");
		String expandRow = (String) event.getComponent().getAttributes().get("expandRow");

		if ((jobId != null) && (dataModel != null)) {
			if (BooleanUtils.toBoolean(expandRow)) {
				expandedRowIds.add(jobId);
			}

			dataModel.getFilterBy().clear();
			dataModel.getFilterBy().add(FilterMeta.builder().field("id").filterValue(jobId.toString()).build());
		}

	}

	
	public LazyDataModel<JobRequest> getDeployLazyPropertyModel() {
		return deployLazyModel;
	}

	public void setDeployLazyPropertyModel(LazyDataModel<JobRequest> deployLazyModel) {
		this.deployLazyModel = deployLazyModel;
	}
	
	public LazyDataModel<JobRequest> getPipelineLazyPropertyModel() {
		return pipelineLazyModel;
	}

	public void setPipelineLazyPropertyModel(LazyDataModel<JobRequest> pipelineLazyModel) {
		this.pipelineLazyModel = pipelineLazyModel;
	}

	public LazyDataModel<JobRequest> getOtherLazyPropertyModel() {
		return otherLazyModel;
	}

	public void setOtherLazyPropertyModel(LazyDataModel<JobRequest> lazyModel) {
		otherLazyModel = lazyModel;
	}

	/**
	 * Exposes the inherited selected property under a job-specific name for pages.
	 */
	public JobRequest getSelectedJobRequest() {
		return getSelectedProperty();
	}

	public void setSelectedJobRequest(JobRequest jobRequest) {
		setSelectedProperty(jobRequest);
	}

	@Override
	public void reset() {
		setHistoryCollapsed(true);
		setSelectedProperty(null);
		setApprovalRequestReason(new String());
		setApprovalRequestDecision(new String());
	}

	@Override
	public boolean create() {
		addWarningMessage("Failed", "The object: " + getSelectedPropertyType() + " cannot be copied.");
		return false;
	}

	@Override
	public boolean update() {
		addWarningMessage("Failed", "The object: " + getSelectedPropertyType() + " cannot be edited.");
		return false;
	}

	/**
	 * Warns the same way as create and update, but returns true.
	 */
	@Override
	public boolean delete() {
		addWarningMessage("Failed", "The object: " + getSelectedPropertyType() + " cannot be deleted.");

		return true;
	}

	@Override
	public String redirectToDetailForm() {
		return null;
	}

	@Override
	public void setTitle() {
		// do nothing.
	}

	/**
	 * Rebuilds a plain-text download from the selected job's log path each time it is read. A
	 * missing selection, a blank log path, an unreadable file or a failure to open adds a page
	 * message and leaves downloadFile unchanged, so the earlier value (null at first) is returned.
	 * The stream is opened here and passed to the builder through a supplier that returns that
	 * same stream.
	 */
	public StreamedContent getDownloadFile() {
		if (log.isDebugEnabled()) {
			log.debug("getDownloadFile");
		}

		if (getSelectedProperty() != null) {
			if (StringUtils.isNotBlank(getSelectedProperty().getLogfile())) {

				if (log.isDebugEnabled()) {
					log.debug("Retrieve log file: >" + getSelectedProperty().getLogfile() + "<");
				}
				
				// canRead returns false both for a missing file and for missing permissions, so
				// either case gives the warning instead of an exception.
				if (!new File(getSelectedProperty().getLogfile()).canRead()) {
					addWarningMessage("Log file not available", "The file may have been moved or removed. " + getSelectedProperty().getLogfile());
				} else {
					try {
						File logFile = new File(getSelectedProperty().getLogfile());
						InputStream is = new FileInputStream(logFile);

						downloadFile = DefaultStreamedContent.builder()
								.contentType("text/plain")
								.name(logFile.getName())
								.stream(() -> is)
								.build();

					} catch (FileNotFoundException e) {
						log.error(e);
						addErrorMessage("Log file not available", "Could not get file: " + e.getMessage());
					}
				}
			} else {
				log.error("No log entry in the job request record.");
				addErrorMessage("Log file not available", "No log entry in the job request record.");
			}
		} else {
			log.error("No selected property.");
			addErrorMessage("Log file not available", "No selected property.");
		}

		return downloadFile;
	}

	public void setDownloadFile(StreamedContent file) {
		this.downloadFile = file;
	}

	@Override
	public String getSelectedPropertyType() {
		return "Job Request";
	}

	@Override
	public String getSelectedPropertyKey() {
		// Example: a job with id 42 yields "ID=42".
		if (getSelectedProperty() != null) {
			return "ID=" + String.valueOf(getSelectedProperty().getId());
		} else {
			return null;
		}
	}

	public String getProgressColour(JobRequest jobRequest) {
		if (log.isDebugEnabled()) {
			log.debug("getProgressColour");
		}

		// A null request maps to a null status, which gets the default colour.
		return getProgressColour(((jobRequest != null) ? jobRequest.getStatus() : null));
	}

	/**
	 * The checks run in order, so a status that matches several predicates takes the first match:
	 * completed, then error, then task halted, then cancelled. Anything else, including null, is
	 * dark blue.
	 */
	protected String getProgressColour(JobStatus status) {
		if (status != null) {
			if (status.isCompleted()) {
				return "#39870A"; // Green
			} else if (status.isFinishedWithError()) {
				return "#C5191A"; // Red
			} else if (status.isTaskHalted()) {
				return "#E8EA59"; // Yellow
			} else if(status.isCancelled()) {
				return "#FF9900"; // Orange
			}  
		}
		return "#1E3B83"; // Dark Blue
	}

	public JobRequestLazyDataModel getJobRequestLazyDataModel() {
		if (log.isDebugEnabled()) {
			log.debug("getJobRequestLazyDataModel");
		}

		return ((JobRequestLazyDataModel) super.getLazyPropertyModel());
	}

	/**
	 * Answers from the expanded id set, so the request must be non-null because its id is read.
	 */
	public boolean isRowExpanded(JobRequest jobRequest) {
		if (log.isDebugEnabled()) {
			log.debug("isRowExpanded");
		}

		if (expandedRowIds != null) {
			return expandedRowIds.contains(jobRequest.getId());
		} else {
			JobRequestLazyDataModel.JobState jobState = getJobRequestLazyDataModel().getJobState(jobRequest);
			if (jobState != null) {
				return (jobState.getVisibility().equals(Visibility.VISIBLE));
			}
		}

		return false;
	}

	/**
	 * Keeps two records of expansion in step: the job state's visibility in the inherited table
	 * and the id set read by isRowExpanded. Expanding also loads the row's approval on demand so
	 * the expanded details can show it.
	 */
	public void onRowToggle(ToggleEvent event) {
		if (log.isDebugEnabled()) {
			log.debug("onRowToggle");
		}

		if ((event != null) && (event.getData() != null)) {
			JobRequest jobRequest = ((JobRequest)event.getData());

			JobRequestLazyDataModel.JobState jobState = getJobRequestLazyDataModel().getJobState(jobRequest);
			if (jobState != null) {
				jobState.setVisibility(event.getVisibility());
			}
			
			if (jobRequest != null) {
				if (event.getVisibility().equals(Visibility.VISIBLE)) {
					loadApproval(jobRequest);				
					expandedRowIds.add(jobRequest.getId());
				} else {
					expandedRowIds.remove(jobRequest.getId());
				}
			}
		}
	}

	/**
	 * Cancels the selected job as the current user and turns the messages the service returns into
	 * page messages; without a selection it does nothing.
	 */
	public void cancelJobActionListener(ActionEvent actionEvent) {
		log.debug("cancelJobActionListener");

		JobRequest jobRequest = getSelectedJobRequest(); 
		if (jobRequest != null) {
			convertMessages(getJobService().cancelJob(getCurrentUsername(), jobRequest.getId()));
		}

	}

	public void setHistoryCollapsed(boolean historyCollapsed) {
		this.historyCollapsed = historyCollapsed;
	}

	public boolean isHistoryCollapsed() {
		return historyCollapsed;
	}

	/**
	 * Flips the flag whatever visibility the event reports, so the flag matches the panel only if
	 * every toggle of that panel reaches this listener.
	 */
	public void historyToggleListener(ToggleEvent event) {
		if (log.isDebugEnabled()) {
			log.debug("historyToggleListener");
		}

		historyCollapsed = !historyCollapsed;
	}

	public void setApprovalRequestReason(String approvalRequestReason) {
		this.approvalRequestReason = approvalRequestReason;
	}

	public String getApprovalRequestReason() {
		return approvalRequestReason; 
	}

	public String getApprovalRequestDecision() {
		return approvalRequestDecision;
	}

	public void setApprovalRequestDecision(String approvalRequestDecision) {
		this.approvalRequestDecision = approvalRequestDecision;
	}

	/**
	 * Joins the pending group names with a comma and a space, e.g. [ops, qa] gives "ops, qa".
	 * Returns null for a null request, an empty result or any error; errors are logged.
	 */
	public String getPendingApprovalGroups(JobRequest jobRequest) {
		if (jobRequest != null) {
			try {
				List<String> groups = getApprovalService().getPendingApprovalGroups(loadApproval(jobRequest));
				if (CollectionUtils.isNotEmpty(groups)) {
					return StringUtils.join(groups, ", ");
				}

			} catch (Exception e) {
				log.error(e.getMessage(), e);
			}
		}

		return null;
	}

	/**
	 * Caches the loaded approval on the request so later calls reuse it. If the service returns
	 * null, every call queries it again.
	 */
	public Approval loadApproval(JobRequest jobRequest) {
		// Load the approval if it is not loaded yet.
		if (jobRequest.getApproval() == null) {
			jobRequest.setApproval(getApprovalService().loadApproval(jobRequest));
		}

		return jobRequest.getApproval();
	}

	/**
	 * Returns an empty string when there is no approval or it has no id; redirectToApprovalPage
	 * reads that as "no query parameter".
	 */
	public String getApprovalId(JobRequest jobRequest) {
		if ((jobRequest.getApproval() != null) && (jobRequest.getApproval().getId() != null)) {
			return jobRequest.getApproval().getId().toString();
		}

		return new String();
	}

	/**
	 * Checks the project still exists before forwarding, so a deleted project gives an error
	 * message instead of a detail page. The name is put into the URL as given.
	 */
	public void redirectToProjectPage(String projectName) {
		if (getProjectService().fetchEntry(projectName) != null) {
			forward("redirectToProjectPage", "/secured/administration/project/projectDetail?faces-redirect=true&id=" + projectName, true);
		} else {
			addErrorMessage("Redirect Failed: Project doesn't exist", "It is not possible to see details of project: " + projectName + ". It has been deleted.");
		}
	}

	public void redirectToServerPage(String serverDisplayName) {
		if (getServerService().fetchEntry(serverDisplayName) != null) {
			forward("redirectToServerPage", "/secured/administration/server/serverDetail?faces-redirect=true&id=" + serverDisplayName, true);
		} else {
			addErrorMessage("Redirect Failed: Server doesn't exist", "It is not possible to see details of server: " + serverDisplayName + ". It has been deleted.");
		}
	}

	/**
	 * An installation is identified by environment name and server name together, and both go into
	 * the detail URL.
	 */
	public void redirectToEnvironmentPage(String environmentName, String serverDisplayName) {
		if (getEnvironmentService().validateByNameAndServerName(environmentName, serverDisplayName, false)) {
			forward("redirectToEnvironmentPage", "/secured/administration/environment/environmentDetail?faces-redirect=true&envName=" + environmentName + "&srvName=" + serverDisplayName, true);
		} else {
			addErrorMessage("Redirect Failed: Installation doesn't exist", "It is not possible to see details of installation: " + environmentName + "." + serverDisplayName + ". It has been deleted.");
		}
	}

	/**
	 * Builds the approval list URL and adds ?id= only when the request has an approval with an id;
	 * e.g. approval 7 gives /secured/audit/approval-requests.xhtml?id=7.
	 */
	public void redirectToApprovalPage(JobRequest jobRequest) {
		StringBuilder action = new StringBuilder();

		action.append("/secured/audit/approval-requests.xhtml");
		String approvalId = getApprovalId(jobRequest);

		if (StringUtils.isNotBlank(approvalId)) {
			action.append("?id=" + approvalId);
		}

		forward("redirectToApprovalPage", action.toString(), true);
	}
	
	public void redirectToJobPlanPage(String jobPlanId) {
		// The id arrives as a string; a non-numeric value makes Integer.valueOf throw before the
		// lookup.
		if (getJobPlanService().fetchEntry(Integer.valueOf(jobPlanId)) != null) {
			forward("redirectToJobPlanPage", "/secured/job/job-plan-details?faces-redirect=true&id=" + jobPlanId, true);
		} else {
			addErrorMessage("Redirect Failed: Job Plan doesn't exist", "It is not possible to see details of job plan: " + jobPlanId + ". It has been deleted.");
		}
	}

	/**
	 * Return the live lists themselves, so callers see every later parse and clear.
	 */
	protected List<String> getLastReadLines() {
		return lastReadLines;
	}

	protected List<TransferredFile> getTransferredFiles() {
		return transferredFiles;
	}

	protected List<ExecutedTask> getExecutedTasks() {
		return executedTasks;
	}

	/**
	 * Subclasses build the diagram and the monitor tree shown for a job.
	 */
	public abstract AbstractProgressDiagramManager getProgressDiagram(JobRequest jobRequest);
	public abstract TreeNode<ProgressMonitor> getProgressMonitors(JobRequest jobRequest);

	/**
	 * Looks the job state up in the table that matches the request's type. Other request types, a
	 * missing state or a state without a diagram all give false.
	 */
	public boolean hasProgressDiagram(JobRequest jobRequest) {
		if (jobRequest != null) {
			JobRequestLazyDataModel.JobState jobState = null;
			
			if((jobRequest instanceof DeploymentJobRequest) && getDeployLazyPropertyModel() != null) {
				jobState = ((JobRequestLazyDataModel)getDeployLazyPropertyModel()).getJobState(jobRequest);
			}
			if((jobRequest instanceof PipelineJobRequest) && getPipelineLazyPropertyModel() != null) {
				jobState = ((JobRequestLazyDataModel)getPipelineLazyPropertyModel()).getJobState(jobRequest);
			}
			
			if ((jobState != null) && (jobState.getProgressDiagram() != null)) {
				return true;
			}
		}

		return false;
	}

	/**
	 * True only for pipeline requests whose state holds a PipelineProgressDiagramManager.
	 */
	public boolean isVerticalProgressLayout(JobRequest jobRequest) {
		if (jobRequest != null) {
			JobRequestLazyDataModel.JobState jobState = null;
			
			if((jobRequest instanceof PipelineJobRequest) && getPipelineLazyPropertyModel() != null) {
				jobState = ((JobRequestLazyDataModel)getPipelineLazyPropertyModel()).getJobState(jobRequest);
			}
			
			if ((jobState != null) && (jobState.getProgressDiagram() instanceof PipelineProgressDiagramManager)) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Unlike hasProgressDiagram, falls back to updateJobState when getJobState finds no state in
	 * the typed table. Returns true only if the state has a non-empty monitor list.
	 */
	public boolean hasProgressMonitors(JobRequest jobRequest) {
		if (jobRequest != null) {
			JobRequestLazyDataModel.JobState jobState = null;
			
			
			if((jobRequest instanceof DeploymentJobRequest) && getDeployLazyPropertyModel() != null) {
				jobState = ((JobRequestLazyDataModel)getDeployLazyPropertyModel()).getJobState(jobRequest);
				if (jobState == null) {
					jobState = ((JobRequestLazyDataModel)getDeployLazyPropertyModel()).updateJobState(jobRequest);
				}
			}
			if((jobRequest instanceof PipelineJobRequest) && getPipelineLazyPropertyModel() != null) {
				jobState = ((JobRequestLazyDataModel)getPipelineLazyPropertyModel()).getJobState(jobRequest);
				if (jobState == null) {
					jobState = ((JobRequestLazyDataModel)getPipelineLazyPropertyModel()).updateJobState(jobRequest);
				}
			}
			
			
			
			if ((jobState != null) && (jobState.getProgressMonitors() != null) && !jobState.getProgressMonitors().isEmpty()) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Resets all parse results together under the same lock as parseCurrentProgress, so a parse
	 * running at the same time never sees half-cleared state. Each parse appends, so re-reading a
	 * log from its start without this would record every task and file twice.
	 */
	protected void clearProgressParsingValues() {
		synchronized(lastReadLines) {
			lastReadLines.clear();
			transferredFiles.clear();
			executedTasks.clear();
	
			failureBranch = null;
			executedStepsCounter = 0;
		}
	}

	protected void parseCurrentProgress(List<String> newReadLines) {
		synchronized(lastReadLines) {
			for (String logLine : newReadLines) {
				parseCurrentProgress(logLine);
	
				// Control the size of list.
				if (lastReadLines.size() == MAX_LINES) {
					lastReadLines.remove(0);
				}
	
				// Refresh cache with last lines.
				lastReadLines.add(logLine);
			}
		}
	}

	/**
	 * The failure-branch marker and the file-copy marker are checked independently, while the task
	 * markers form an else-if chain, so only the first one that matches applies. Status markers
	 * change only the most recently recorded task and are ignored before any task exists.
	 */
	protected void parseCurrentProgress(String logLine) {
		int lineIndex = -1;

		// Get current failure branch, if we are in a branch.
		lineIndex = logLine.indexOf(DeploymentJobHandler.FAILURE_BRANCH_STRING);
		if (lineIndex != -1) {
			// Everything after the marker, trimmed, becomes the branch name for tasks parsed from
			// here on.
			failureBranch = logLine.substring(lineIndex + DeploymentJobHandler.FAILURE_BRANCH_STRING.length()).trim();
		}

		if ((lineIndex = logLine.indexOf("File Transfer, Starting file copy: ")) != -1) {
			// The rest of the line after the marker, trimmed, is the path of the file whose copy
			// is starting.
			transferredFiles.add(new TransferredFile(logLine.substring(lineIndex + "File Transfer, Starting file copy: ".length()).trim()));
		}

		if ((lineIndex = logLine.indexOf(DeploymentJobHandler.EXECUTED_TASK_STRING)) != -1) {
			// The task is tagged with the current failure branch, so getExecutedTask can tell a
			// main-flow task apart from a branch task of the same class.
			executedTasks.add(new ExecutedTask(logLine.substring(lineIndex + DeploymentJobHandler.EXECUTED_TASK_STRING.length()).trim(), failureBranch));
		} else if (logLine.contains(DeploymentJobHandler.CONTINUING_ON_ERROR_SRING)) {
			if (executedTasks.size() > 0) {
				executedTasks.get(executedTasks.size() - 1).setContinuingOnError(true);
			}
		} else if (logLine.contains(DeploymentJobHandler.SKIPPED_TASK_SRING)) {
			if (executedTasks.size() > 0) {
				executedTasks.get(executedTasks.size() - 1).setSkipped(true);
			}
		} else if (logLine.contains(DeploymentJobHandler.HALTED_TASK_STRING)) {
			if (executedTasks.size() > 0) {
				executedTasks.get(executedTasks.size() - 1).setHalted(true);
			}
		} else if (logLine.contains(DeploymentJobHandler.RESUMED_TASK_STRING)) {
			if (executedTasks.size() > 0) {
				executedTasks.get(executedTasks.size() - 1).setHalted(false);
			}
		} else if (logLine.contains(DeploymentJobHandler.TIMEDOUT_TASK_STRING)) {
			if (executedTasks.size() > 0) {
				executedTasks.get(executedTasks.size() - 1).setHalted(false);
			}
		} else if (logLine.contains("Executing Pipeline Step #")) {
			// Only clearProgressParsingValues resets this count.
			executedStepsCounter++;
		}
	}

	/**
	 * Finds the first recorded transfer at or after fromIdx with the same absolute path. Starting
	 * past the previous match keeps repeated copies of one file matched in log order.
	 */
	private TransferredFile getTransferredFile(int fromIdx, File file) {
		TransferredFile transferredFile; 

		if (CollectionUtils.isNotEmpty(transferredFiles)) {
			for (int index = fromIdx; index < transferredFiles.size(); index++) {
				transferredFile = transferredFiles.get(index);

				if (file.getAbsolutePath().equals(transferredFile.getFile().getAbsolutePath())) {
					return transferredFile;
				}
			}
		}
		
		return null;
	}
	
	/**
	 * Returns the file-transfer monitors in the state's order, or an empty list when the state has
	 * no monitors.
	 */
	private List<FileTransferProgressMonitor> getFileTransferProgressMonitorList(JobRequestLazyDataModel.JobState jobState) {
		List<FileTransferProgressMonitor> fileTransferProgressMonitorList = new ArrayList<FileTransferProgressMonitor>();
		
		List<ProgressMonitor> progressMonitorList = jobState.getProgressMonitors();
		
		if (progressMonitorList != null) {
			for (ProgressMonitor progressMonitor: progressMonitorList) {
				if (progressMonitor instanceof FileTransferProgressMonitor) {
					fileTransferProgressMonitorList.add((FileTransferProgressMonitor)progressMonitor);
				}
			}
			return fileTransferProgressMonitorList;
		}
		return fileTransferProgressMonitorList;
	}

	/**
	 * For a pipeline request, replaces the state's monitors with fresh ones from a
	 * PipelineJobHandler and then walks them. Each step's child monitors take progress from their
	 * own jobs, and each step is either marked completed or given the halted, approval or rejected
	 * flag, depending on executedStepsCounter and the parent's status. Failure-pipeline monitors
	 * are updated the same way as a child job.
	 */
	protected void makeProgressPipelineMonitors(JobRequestLazyDataModel.JobState jobState,boolean runningJobs) {
		JobRequest jobRequest = runningJobs ? getJobService().loadManagedRequest(jobState.getJobId()) : getJobService().loadRequest(jobState.getJobId());
		if(jobRequest instanceof PipelineJobRequest) {
			jobState.setProgressMonitors(new PipelineJobHandler((PipelineJobRequest)jobRequest).getProgressMonitors());
		}
		
		// When the request is not a pipeline request, this loop uses the monitor list the state
		// already holds.
		for(int index = 0; index < jobState.getProgressMonitors().size(); index ++) {
			ProgressMonitor monitor = jobState.getProgressMonitors().get(index);
			if(monitor instanceof PipelineProgressMonitor) {
				if(monitor.getType().equals("PIPELINE_STEP")){
					PipelineProgressMonitor stepMonitor = (PipelineProgressMonitor)monitor;
					
					if(CollectionUtils.isNotEmpty(stepMonitor.getChildMonitors())) {
						for(ProgressMonitor childMonitor : stepMonitor.getChildMonitors()) {
							makeJobProgress(childMonitor, runningJobs);
						}
					}
					
					// Java evaluates && before ||, so this reads as (index at or past the current
					// step and job not completed) or the step has children. Example: with counter
					// 3 in a running job, childless steps 0 and 1 are marked completed, while step
					// 2 is the current step and may take a flag below.
					if(index >= executedStepsCounter - 1 && !jobRequest.getStatus().isCompleted() || !CollectionUtils.isEmpty(stepMonitor.getChildMonitors())) {
						// Only the current step, at index counter - 1, takes a flag, and only if
						// it is not yet completed.
						if(!stepMonitor.isCompleted() && index == executedStepsCounter - 1) {
							if(jobRequest.getStatus().isJobHalted()) {
								stepMonitor.setHalted(true);
							}else if(jobRequest.getStatus().isRequestedAndExecuting()) {
								stepMonitor.setApproval(true);
							}else if(jobRequest.getStatus().isRejected()) {
								stepMonitor.setRejected(true);
							}
						}
					}else {
						stepMonitor.completed();
					}
				}else if(monitor.getType().equals("FAILURE_PIPELINE")) {
					makeJobProgress((PipelineProgressMonitor)monitor,runningJobs);
				}
			}
		}
	}
	
	/**
	 * Only pipeline monitors with a job id are updated: the monitor is increased by the job's
	 * progress value and six status flags are copied from its status. A missing job or a null
	 * progress value leaves the monitor untouched, and load errors are logged and swallowed so one
	 * child cannot stop the others.
	 */
	protected void makeJobProgress(ProgressMonitor jobMonitor,boolean runningJobs) {
		Integer jobId = null;
		if(jobMonitor instanceof PipelineProgressMonitor) {
			PipelineProgressMonitor pipelineMonitor = (PipelineProgressMonitor)jobMonitor;
			jobId = pipelineMonitor.getJobId();
			if(jobId != null) {
				try {
					JobRequest jobRequest = runningJobs ? getJobService().loadManagedRequest(jobId) : getJobService().loadRequest(jobId);
					
					
					if ((jobRequest != null) && (jobRequest.getProgressValue() != null)) {
						pipelineMonitor.increase(jobRequest.getProgressValue());
						
						JobStatus status = jobRequest.getStatus();
						
						pipelineMonitor.setHalted(status.isTaskHalted());
						pipelineMonitor.setCancelled(status.isCancelled());
						pipelineMonitor.setBatched(status.isBatched());
						pipelineMonitor.setFailed(status.isFinishedWithError());
						pipelineMonitor.setRejected(status.isRejected());
						pipelineMonitor.setApproval(status.isApprovalRequested());
						
					}
				}catch(Exception e) {
					log.error(e.getMessage(),e);
				}
			}
		}
	}

	/**
	 * Once any task has been executed, every file-transfer monitor is completed. Before that,
	 * monitors are matched to recorded transfers in order: each matched monitor except the last is
	 * completed, and the last is the transfer in progress. That last one is completed as failed if
	 * the job ended in error; otherwise it is advanced by an easing step.
	 */
	protected void makeProgressFileTransferMonitors(JobRequestLazyDataModel.JobState jobState) {
		TransferredFile transferredFile;
		List<FileTransferProgressMonitor> fileTransferMonitors;
		FileTransferProgressMonitor lastTransferredFileMonitor; 
		int lastTransferredFileIndex;
		float value;
		float deltaValue;
		
		if (CollectionUtils.isEmpty(transferredFiles)) {
			return;
		}
		
		fileTransferMonitors = getFileTransferProgressMonitorList(jobState);

		if (CollectionUtils.isNotEmpty(fileTransferMonitors)) {
			if (CollectionUtils.isNotEmpty(executedTasks)) {
				// Tasks have been executed, so all file transfers are done.
				for (FileTransferProgressMonitor fileTransferMonitor: fileTransferMonitors) {
					fileTransferMonitor.completed(true);
				}
			} else {
				lastTransferredFileIndex = -1;
				lastTransferredFileMonitor = null;

				for (FileTransferProgressMonitor fileMonitor: fileTransferMonitors) {
					transferredFile = getTransferredFile(lastTransferredFileIndex + 1, fileMonitor.getFile());

					if (transferredFile != null) {
						lastTransferredFileIndex = transferredFiles.indexOf(transferredFile);

						// Mark previous transferred file.
						if (lastTransferredFileMonitor != null) {
							lastTransferredFileMonitor.completed(true);
						}

						lastTransferredFileMonitor = fileMonitor;
					}
				}

				// Fill the monitors.
				if (lastTransferredFileMonitor != null) {
					if (jobState.getStatus().isFinishedWithError()) {
						lastTransferredFileMonitor.completed(false);
					} else {
						value = lastTransferredFileMonitor.progress();

						// Easing step: below 80 it adds a seventh of what remains, at least 5;
						// e.g. at 30 it adds 10, and at 70 it adds 5 because 30/7 is about 4.3.
						// From 80 on it adds an eleventh of the remaining gap, e.g. at 88 about
						// 1.09, so each refresh closes only part of what is left.
						if (value < 80) {
							deltaValue = (100 - value) / 7;

							if (deltaValue > 5) {
								lastTransferredFileMonitor.increase(deltaValue);
							} else {
								lastTransferredFileMonitor.increase(5f);
							}
						} else {
							deltaValue = (100 - value) / 11;

							lastTransferredFileMonitor.increase(deltaValue);
						}
					}
				}
			}
		}
	}

	/**
	 * Returns the first task at or after fromIdx with the same class name and the same failure
	 * branch, where two nulls count as equal; the start index keeps matches in log order.
	 */
	private ExecutedTask getExecutedTask(int fromIdx, String className, String failureBranch) {
		ExecutedTask executedTask;
		
		if (CollectionUtils.isNotEmpty(executedTasks)) {
			for (int index = fromIdx; index < executedTasks.size(); index++) {
				executedTask = executedTasks.get(index);

				if (executedTask.getClassName().equals(className) && Strings.CS.equals(failureBranch, executedTask.getFailureBranch())) {
					return executedTask;
				}
			}
		}
		
		return null;
	}

	/**
	 * Returns the task monitors in the state's order, or an empty list when the state has no
	 * monitors.
	 */
	private List<TaskProgressMonitor> getTaskProgressMonitorList(JobRequestLazyDataModel.JobState jobState) {
		List<TaskProgressMonitor> taskProgressMonitorList = new ArrayList<TaskProgressMonitor>();
		
		List<ProgressMonitor> progressMonitorList = jobState.getProgressMonitors();
		
		if (progressMonitorList != null) {
			for (ProgressMonitor progressMonitor: progressMonitorList) {
				if (progressMonitor instanceof TaskProgressMonitor) {
					taskProgressMonitorList.add((TaskProgressMonitor)progressMonitor);
				}
			}
			return taskProgressMonitorList;
		}
		return taskProgressMonitorList;
	}

	/**
	 * Runs only when both transfers and tasks have been recorded. It walks the task monitors in
	 * order and matches each to the next recorded task with the same class and branch. Unmatched
	 * monitors between two matches, and the previous matched monitor, are completed as successful
	 * unless a failure-branch task has been seen. A matched monitor copies the task's skipped,
	 * halted and continuing-on-error flags, and the last match is treated as the running task.
	 */
	protected void makeProgressTaskMonitors(JobRequestLazyDataModel.JobState jobState) {
		ExecutedTask executedTask;
		TaskProgressMonitor lastExecutedMonitor;
		TaskProgressMonitor notDetectedMonitor;
		TaskProgressMonitor monitor;
		List<TaskProgressMonitor> taskMonitors;
		int lastExecutedTaskIndex;
		int lastExecutedMonitorIndex;
		boolean hasFailed;
		float value;
		float deltaValue;

		if (CollectionUtils.isEmpty(transferredFiles) || CollectionUtils.isEmpty(executedTasks)) {
			return;
		}

		taskMonitors = getTaskProgressMonitorList(jobState);
		
		if (CollectionUtils.isNotEmpty(taskMonitors)) {
			lastExecutedTaskIndex = -1;
			lastExecutedMonitorIndex = -1;
			lastExecutedMonitor = null;
			hasFailed = false;

			for (int monitorIdx = 0; monitorIdx < taskMonitors.size(); monitorIdx++) {
				monitor = taskMonitors.get(monitorIdx);
				
				String failureBranch = null;
				// A failure-branch monitor carries its branch, so it matches only tasks logged
				// under that branch; other monitors match only tasks with no branch.
				if (monitor instanceof FailureTaskProgressMonitor) {
					failureBranch = ((FailureTaskProgressMonitor)monitor).getBranch();
				}
				executedTask = getExecutedTask(lastExecutedTaskIndex + 1, monitor.getClassName(), failureBranch);

				if (executedTask != null) {
					lastExecutedTaskIndex = executedTasks.indexOf(executedTask);

					// Mark the monitors between the previous and the current executed task.
					if (!executedTask.isFailureBranch() || hasFailed) {
						for (int notDetectedMonitorInx = lastExecutedMonitorIndex + 1; notDetectedMonitorInx < monitorIdx; notDetectedMonitorInx++) {
							notDetectedMonitor = taskMonitors.get(notDetectedMonitorInx);
							notDetectedMonitor.completed(!hasFailed);
						}
					}

					// A task in a failure branch means the job has failed.
					if (executedTask.isFailureBranch()) {
						hasFailed = true;
					}

					// Mark previous task as completed.
					if (lastExecutedMonitor != null) {
						lastExecutedMonitor.completed(!hasFailed);
					}

					monitor.setSkipped(executedTask.isSkipped());
					monitor.setHalted(executedTask.isHalted());		
					monitor.setContinuingOnError(executedTask.isContinuingOnError());

					lastExecutedMonitorIndex = monitorIdx;
					lastExecutedMonitor = monitor;
				}
			}

			// Fill the monitor.
			if (lastExecutedMonitor != null) {
				// The running task is completed when the job completed. On error it is completed
				// with hasFailed, which is true only if a failure-branch task ran. Otherwise it
				// advances by the same easing step as file transfers.
				if (jobState.getStatus().isCompleted()) {
					lastExecutedMonitor.completed(true);
				} else if (jobState.getStatus().isFinishedWithError()) {
					lastExecutedMonitor.completed(hasFailed);
				} else {
					value = lastExecutedMonitor.progress();

					if (value < 80) {
						deltaValue = (100 - value) / 7;

						if (deltaValue > 5) {
							lastExecutedMonitor.increase(deltaValue);
						} else {
							lastExecutedMonitor.increase(5f);
						}
					} else {
						deltaValue = (100 - value) / 11;

						lastExecutedMonitor.increase(deltaValue);
					}
				}
			}
		}
	}

	public void setSelectedJobTaskName(String selectedJobTaskName) {
		this.selectedJobTaskName = selectedJobTaskName;
	}

	public String getSelectedJobTaskName() {
		return selectedJobTaskName;
	}

	public void setSelectedJobTaskLog(String selectedJobTaskLog) {
		this.selectedJobTaskLog = selectedJobTaskLog;
	}

	public String getSelectedJobTaskLog() {
		return selectedJobTaskLog;
	}

	/**
	 * Adds a colour suffix for pipelines: a failure pipeline takes _RED, otherwise a rollback
	 * pipeline takes _BLUE; e.g. a failure pipeline of type T gives T_RED.
	 */
	public String getJobType(JobRequest jobRequest) {
		StringBuilder sb = new StringBuilder();
		sb.append(jobRequest.getJobType());
		
		if(jobRequest instanceof PipelineJobRequest) {
			if(((PipelineJobRequest)jobRequest).isFailure()) {
				sb.append("_RED");
			}else if(((PipelineJobRequest)jobRequest).isRollback()) {
				sb.append("_BLUE");
			}
		}
		
		return sb.toString();
	}

	/**
	 * The job's own submitter may always resume or skip. Anyone else may do so only if the job has
	 * a non-blank authUserName and no auth date yet, and the user belongs to a group whose name
	 * equals that authUserName.
	 */
	public boolean canResumeSkipJob(JobRequest jobRequest) {
		
		UserDetail currentUser = getCurrentUser();
		
		if(!jobRequest.getUserName().equals(currentUser.getUsername())){
			if(StringUtils.isNotBlank(jobRequest.getAuthUserName()) && jobRequest.getAuthDate() == null) {
				for(Group group : currentUser.getGroups()) {
					if(group.getName().equals(jobRequest.getAuthUserName())) {
						return true;
					}
				}
			}else {
				return false;
			}
			return false;
		}else {
			return true;
		}
	}	

	/**
	 * Uses the user's setting when it is non-blank and all digits, e.g. "10" gives 10; otherwise,
	 * or with no current user, 3. isNumeric rejects signs and decimals, so "-5" or "2.5" also give
	 * 3, and a digit string beyond int range makes Integer.valueOf throw.
	 */
	public Integer getAutoRefreshInterval() {
		UserDetail currentUser = getSecurityService().loadCurrentUser();
		Integer autoRefreshInterval = 3;
		if(currentUser != null) {
			if(StringUtils.isNotBlank(currentUser.getAutoRefreshInterval()) && StringUtils.isNumeric(currentUser.getAutoRefreshInterval())) {
				return Integer.valueOf(currentUser.getAutoRefreshInterval());
			}else{
				return autoRefreshInterval;
			}
		}
		return autoRefreshInterval;
	}


	/**
	 * A blank interval setting turns auto-refresh off whatever the user's flag says; with no
	 * current user it is on.
	 */
	public boolean isAutoRefreshEnabled() {
		UserDetail currentUser = getSecurityService().loadCurrentUser();
		if(currentUser != null) {
			if(StringUtils.isBlank(currentUser.getAutoRefreshInterval())) {
				return false;
			}else {
				return currentUser.isAutoRefreshEnabled();
			}
		}
		return true;
	}


	/**
	 * Flips the enabled flag on the user object that loadCurrentUser returns. While the interval
	 * setting is blank, isAutoRefreshEnabled still returns false.
	 */
	public void toggleAutoRefresh(ActionEvent event) {
		UserDetail currentUser = getSecurityService().loadCurrentUser();

		if (currentUser != null) {
			currentUser.setAutoRefreshEnabled(!currentUser.isAutoRefreshEnabled());
		}

	}

	/**
	 * The stop and start controls get opposite styles, so exactly one of them is visible.
	 */
	public String getStopAutoRefreshStyle() {
		return (isAutoRefreshEnabled()) ? "" : "display: none;";
	}

	public String getStartAutoRefreshStyle() {
		return (isAutoRefreshEnabled()) ? "display: none;" : "";
	}

}
