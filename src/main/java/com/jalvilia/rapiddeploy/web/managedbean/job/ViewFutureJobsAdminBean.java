/*
 * Backs a view-scoped page of future and pending jobs. The constructor wires five lazy table
 * models and three lazy schedule models, each tied to a job model type. Selecting a job from a
 * table or the calendar goes through setAdditionalObjectParams, which primes the shared
 * ScheduleBean cron and the approval fields. Pipeline and deployment diagrams are built on demand
 * and cached per request id until reset. Rescheduling, cancelling, approving and rejecting call
 * the job or job plan services by request id and hand the returned messages to convertMessages or
 * convertMessagesAndReturn; dragging a calendar entry reuses the same cron and, on success, copies
 * the new dates onto the selected request.
 */
package com.jalvilia.rapiddeploy.web.managedbean.job;

import com.jalvilia.rapiddeploy.domain.Message;
import com.jalvilia.rapiddeploy.domain.approval.Approval;
import com.jalvilia.rapiddeploy.domain.deploy.Project;
import com.jalvilia.rapiddeploy.domain.job.DeploymentJobRequest;
import com.jalvilia.rapiddeploy.domain.job.JobCron;
import com.jalvilia.rapiddeploy.domain.job.JobRequest;
import com.jalvilia.rapiddeploy.domain.job.PipelineJobRequest;
import com.jalvilia.rapiddeploy.domain.jobplan.JobPlanData;
import com.jalvilia.rapiddeploy.domain.jobplan.Pipeline;
import com.jalvilia.rapiddeploy.domain.orchestration.Orchestration;
import com.jalvilia.rapiddeploy.exceptions.ApprovalException;
import com.jalvilia.rapiddeploy.utilities.date.DateHelper;
import com.jalvilia.rapiddeploy.utilities.progress.ProgressMonitor;
import com.jalvilia.rapiddeploy.web.managedbean.ScheduleBean;
import com.jalvilia.rapiddeploy.web.managedbean.diagram.AbstractProgressDiagramManager;
import com.jalvilia.rapiddeploy.web.managedbean.diagram.job.JobPlanDiagramManager;
import com.jalvilia.rapiddeploy.web.managedbean.diagram.orchestration.OrchestrationDiagramManager;
import com.jalvilia.rapiddeploy.web.model.JobRequestLazyDataModel;
import com.jalvilia.rapiddeploy.web.model.JobRequestLazyDataModel.JobModelType;
import com.jalvilia.rapiddeploy.web.model.JobRequestLazyScheduleModel;
import com.jalvilia.rapiddeploy.web.model.RapidDeployScheduleEvent;

import jakarta.faces.context.FacesContext;
import jakarta.faces.event.ActionEvent;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.primefaces.event.SelectEvent;
import org.primefaces.event.ToggleEvent;
import org.primefaces.event.schedule.ScheduleEntryMoveEvent;
import org.primefaces.model.DefaultTreeNode;
import org.primefaces.model.LazyDataModel;
import org.primefaces.model.LazyScheduleModel;
import org.primefaces.model.TreeNode;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Component;

/**
 * Managed bean listing the future (scheduled and pending) jobs
 *
 */
@Component("viewFutureJobsAdminBean")
@Scope(value = "view", proxyMode = ScopedProxyMode.TARGET_CLASS)
public class ViewFutureJobsAdminBean extends AbstractViewJobsAdminBean {
	private static final long serialVersionUID = -6402604369818407102L;
	private static final Log log = LogFactory.getLog(ViewFutureJobsAdminBean.class);

	/**
	 * isPendingHistoryCollapsed casts this model to JobRequestLazyDataModel, so setting any other
	 * LazyDataModel type here would fail with ClassCastException on first read.
	 */
	private LazyDataModel<JobRequest> pendingLazyModel;
	private LazyScheduleModel lazyScheduleModel;
	private LazyScheduleModel pipelineLazyScheduleModel;
	private LazyScheduleModel otherLazyScheduleModel;
	/**
	 * Null means no choice made yet; the first read derives it from the pending model's data, and
	 * after that the stored value wins.
	 */
	private Boolean pendingHistoryCollapsed = null;

	/**
	 * Created lazily by getScheduleBean; its job cron is shared by the reschedule dialog callbacks
	 * and by onEventMove.
	 */
	private ScheduleBean scheduleBean = null;

	/**
	 * Both maps are keyed by request id so each diagram is built at most once per view until
	 * reset; a build that fails stores nothing and is retried on the next call.
	 */
	private Map<Integer,JobPlanDiagramManager> jobPlanDiagramsMap;
	private Map<Integer,OrchestrationDiagramManager> orchestrationDiagramsMap;
	
	/**
	 * default constructor
	 */
	public ViewFutureJobsAdminBean() {
		// The three schedule models below reuse the deploy, pipeline and other model types of the
		// tables, so calendar and tables show the same partitions of future jobs.
		setLazyPropertyModel(new JobRequestLazyDataModel("view-future-jobs-admin-future-jobs",JobModelType.FUTURE_JOBS));
		setPendingLazyPropertyModel(new JobRequestLazyDataModel("view-future-jobs-admin-pinding-jobs",JobModelType.PENDING_DEPLOY_JOBS));
		setDeployLazyPropertyModel(new JobRequestLazyDataModel("view-future-jobs-admin-deploy-jobs",JobModelType.FUTURE_DEPLOY_JOBS));
		setPipelineLazyPropertyModel(new JobRequestLazyDataModel("view-future-jobs-admin-pipeline-jobs",JobModelType.FUTURE_PIPELINE_JOBS));
		setOtherLazyPropertyModel(new JobRequestLazyDataModel("view-future-jobs-admin-other-jobs",JobModelType.FUTURE_OTHER_JOBS));
		setLazyScheduleModel(new JobRequestLazyScheduleModel(JobModelType.FUTURE_DEPLOY_JOBS));
		setPipelineLazyScheduleModel(new JobRequestLazyScheduleModel(JobModelType.FUTURE_PIPELINE_JOBS));
		setOtherLazyScheduleModel(new JobRequestLazyScheduleModel(JobModelType.FUTURE_OTHER_JOBS));
	}

	@Override
	public String getTitle() {
		return "Future Jobs";
	}

	@Override
	public JobRequest setAdditionalObjectParams(JobRequest selectedProperty, boolean restoredFromSession) {
		if (selectedProperty != null) {
			// Rebuilds the shared cron from the selected request so the dialog and the drag
			// handler start from that job's current schedule.
			getScheduleBean().setJobCron(new JobCron(selectedProperty));

			Approval approval = loadApproval(selectedProperty);
			if (approval != null) {
				setApprovalRequestReason(approval.getRequesterReason());
			} else {
				// With no approval the reason is reset to empty, so the previous selection's
				// reason does not linger.
				setApprovalRequestReason(new String());
			}



			// Cleared on every selection so decision text typed for one job is never sent with
			// another job's approve or reject.
			setApprovalRequestDecision(new String());
		}
		return selectedProperty;
	}

	@Override
	public boolean hasProgressDiagram(JobRequest jobRequest) {
		// Jobs listed here have not run yet, so no progress diagram or monitors are offered.
		return false;
	}

	@Override
	public AbstractProgressDiagramManager getProgressDiagram(JobRequest jobRequest) {
		return null;
	}
	@Override
	public TreeNode<ProgressMonitor> getProgressMonitors(JobRequest jobRequest) {
		// An empty root node rather than null, so a tree bound to it renders with no rows.
		return new DefaultTreeNode();
	}


	
	/**
	 * clears diagrams map
	 */
	@Override
	public void reset(){
		super.reset();
		// Emptying the caches forces diagrams to be rebuilt from fresh request data on the next
		// access.
		getJobPlanDiagramsMap().clear();
		getOrchestrationDiagramsMap().clear();
	}

	/**
	 * extracts and builds the job plan diagram, including failure pipelines (if applicable)
	 */
	public JobPlanDiagramManager getJobPlanDiagram(JobRequest request){
		// Any non-pipeline request yields null. The main pipeline is added first, then each
		// failure pipeline in order; one main plus two failure pipelines gives plan data holding
		// three pipelines. If building throws, the error is logged and null is returned without
		// caching.
		if(request instanceof PipelineJobRequest pipelineJobRequest){
			Map<Integer,JobPlanDiagramManager> diagramManagersMap=getJobPlanDiagramsMap();
			JobPlanDiagramManager diagramManager=diagramManagersMap.get(request.getId());
			if(diagramManager==null){
				try {
					JobPlanData jobPlanData=new JobPlanData();
					jobPlanData.addPipeline(pipelineJobRequest.getJobData().getPipeline());
					if(CollectionUtils.isNotEmpty(pipelineJobRequest.getJobData().getFailurePipelines())){
						for (Pipeline failurePipeline : pipelineJobRequest.getJobData().getFailurePipelines()) {
							jobPlanData.addPipeline(failurePipeline);
						}
					}
					diagramManager=new JobPlanDiagramManager(jobPlanData, false,0.75f);
					diagramManagersMap.put(request.getId(), diagramManager);
				} catch (Exception e) {
					log.error(e.getMessage(),e);
				}
			}
			return diagramManager;
		}
		return null;
	}

	private Map<Integer,JobPlanDiagramManager> getJobPlanDiagramsMap(){
		if(jobPlanDiagramsMap==null){
			jobPlanDiagramsMap=new HashMap<Integer, JobPlanDiagramManager>();
		}
		return jobPlanDiagramsMap;
	}

	/**
	 * extracts and builds the deployment diagram (if applicable)
	 */
	public OrchestrationDiagramManager getOrchestrationDiagram(JobRequest request){
		if(request instanceof DeploymentJobRequest deploymentJobRequest){
			Map<Integer,OrchestrationDiagramManager> diagramManagersMap=getOrchestrationDiagramsMap();
			OrchestrationDiagramManager diagramManager=diagramManagersMap.get(request.getId());
			// A blank project name skips building and returns null, caching nothing. If
			// loadProjectByName returns null nothing is cached either, so the next call tries the
			// load again.
			if(diagramManager==null&&StringUtils.isNotBlank(deploymentJobRequest.getProjectName())){
				try {
					Project loadedProject=getProjectService().loadProjectByName(deploymentJobRequest.getProjectName(), false,false,false);
					if(loadedProject!=null){
						// The loaded project's orchestration is replaced by one holding only this
						// request's batch definition, and its data dictionary by the request's, so
						// the diagram reflects what this request carries.
						Orchestration orchestration=new Orchestration();
						orchestration.setBatchDefinition(deploymentJobRequest.getBatchDefinition());
						loadedProject.setOrchestration(orchestration);
						loadedProject.setDataDictionary(deploymentJobRequest.getDataDictionary());
						diagramManager=new OrchestrationDiagramManager(loadedProject, false, 0.8f);
						diagramManagersMap.put(request.getId(), diagramManager);
					}
				} catch (Exception e) {
					log.error(e.getMessage(),e);
				}
			}
			return diagramManager;
		}
		return null;
	}

	private Map<Integer,OrchestrationDiagramManager> getOrchestrationDiagramsMap(){
		if(orchestrationDiagramsMap==null){
			orchestrationDiagramsMap=new HashMap<Integer, OrchestrationDiagramManager>();
		}
		return orchestrationDiagramsMap;
	}

	/**
	 * @return requested date
	 */
	public String getRequestedDate(){
		// Returns an empty string when nothing is selected or the selection has no request date.
		return getSelectedProperty()!=null&&getSelectedProperty().getRequestDate()!=null
				?new SimpleDateFormat("yyyy/MM/dd HH:mm a").format(getSelectedProperty().getRequestDate())
						:"";
	}

	public ScheduleBean getScheduleBean() {
		if(scheduleBean==null){
			// An anonymous subclass, so its dialog callbacks can reach this bean's selected
			// request, services and current user.
			scheduleBean=new ScheduleBean() {

				private static final long serialVersionUID = 187992794442701221L;

				@Override
				public void onAcceptSchedule(ActionEvent event) {
					if(log.isDebugEnabled()){
						log.debug("onAcceptSchedule");
					}
					JobRequest jobRequest=getSelectedJobRequest();
					if(jobRequest!=null){
						List<Message> msgs;
						// Pipeline requests are rescheduled through the job plan service, all
						// others through the job service, both by id with the dialog's current
						// cron.
						if(jobRequest instanceof PipelineJobRequest){
							msgs=getJobPlanService().reschedulePipeline(jobRequest.getId(), getJobCron());
						} else {
							msgs=getJobService().rescheduleJob(jobRequest.getId(), getJobCron());
						}
						// A false result marks the JSF validation as failed so the page can tell
						// the request was not accepted.
						if(!convertMessagesAndReturn(msgs)){
							FacesContext.getCurrentInstance().validationFailed();
						}
					}
				}

				@Override
				public void onCancelSchedule(ActionEvent event) {
					if(log.isDebugEnabled()){
						log.debug("onCancelSchedule");
					}

					JobRequest jobRequest=getSelectedJobRequest();
					if(jobRequest!=null){
						// The cancellation is recorded under the current username; a false result
						// flags validation failure as above.
						if(!convertMessagesAndReturn(getJobService().cancelJob(getCurrentUsername(), jobRequest.getId()))){
							FacesContext.getCurrentInstance().validationFailed();
						}
					}
				}
			};
		}
		return scheduleBean;
	}

	/**
	 * checks if current user is an approver of given request
	 * @param jobRequest
	 * @return true if current user is an approver of given request
	 */
	public boolean isUserApprover(JobRequest jobRequest){
		try {
			// A null request returns false without calling the service; an ApprovalException is
			// logged and also treated as not an approver.
			return jobRequest!=null&&getApprovalService().isUserDeploymentApprover(getCurrentUser(), jobRequest);
		} catch (ApprovalException e) {
			log.error(e.getMessage(),e);
		}
		return false;
	}

	/**
	 * calls approve job
	 */
	public void approveJobActionListener(ActionEvent event){
		JobRequest jobRequest=getSelectedJobRequest();
		if(jobRequest!=null){
			// The decision text typed by the user is sent with the approval under the current
			// username; nothing happens when no job is selected.
			convertMessages(getJobService().approveJob(jobRequest.getId(), getCurrentUsername(), getApprovalRequestDecision()));
		}
	}
	/**
	 * calls reject job
	 */
	public void rejectJobActionListener(ActionEvent event){
		JobRequest jobRequest=getSelectedJobRequest();
		if(jobRequest!=null){
			// Same as approval, but rejects the selected job with the user's decision text.
			convertMessages(getJobService().rejectJob(jobRequest.getId(), getCurrentUsername(), getApprovalRequestDecision()));
		}
	}	

	public LazyDataModel<JobRequest> getPendingLazyPropertyModel() {
		return pendingLazyModel;
	}
	public void setPendingLazyPropertyModel(LazyDataModel<JobRequest> pendingLazyModel) {
		this.pendingLazyModel = pendingLazyModel;
	}

	public LazyScheduleModel getLazyScheduleModel() {
		return lazyScheduleModel;
	}
	public void setLazyScheduleModel(LazyScheduleModel lazyScheduleModel) {
		this.lazyScheduleModel = lazyScheduleModel;
	}	

	public LazyScheduleModel getOtherLazyScheduleModel() {
		return otherLazyScheduleModel;
	}

	public LazyScheduleModel getPipelineLazyScheduleModel() {
		return pipelineLazyScheduleModel;
	}

	public void setPipelineLazyScheduleModel(
			LazyScheduleModel pipelineLazyScheduleModel) {
		this.pipelineLazyScheduleModel = pipelineLazyScheduleModel;
	}

	public void setOtherLazyScheduleModel(LazyScheduleModel otherLazyScheduleModel) {
		this.otherLazyScheduleModel = otherLazyScheduleModel;
	}

	public void setPendingHistoryCollapsed(boolean pendingHistoryCollapsed) {
		this.pendingHistoryCollapsed = pendingHistoryCollapsed;
	}

	/**
	 * @return true if the pending jobs panel is collapsed (collapsed by default when there are no pending jobs)
	 */
	public boolean isPendingHistoryCollapsed(){
		if(pendingHistoryCollapsed==null){
			// Collapsed by default only when the pending model has no data: hasData false gives
			// collapsed true, hasData true gives expanded.
			pendingHistoryCollapsed=!((JobRequestLazyDataModel) getPendingLazyPropertyModel()).hasData();
		}
		return BooleanUtils.isTrue(pendingHistoryCollapsed);
	}

	/**
	 * toggles the collapsed state of the pending jobs panel
	 * @param event
	 */
	public void pendingHistoryToggleListener(ToggleEvent event){
		if(log.isDebugEnabled()){
			log.debug("pendingHistoryToggleListener");
		}
		// Flips the stored state; on the first toggle the default is derived first, so an empty
		// pending list becomes expanded.
		setPendingHistoryCollapsed(!isPendingHistoryCollapsed());
	}


	public void onEventSelect(SelectEvent<RapidDeployScheduleEvent<JobRequest>> selectEvent) {
		if(log.isDebugEnabled()){
			log.debug("onEventSelect");
		}
		// A null event, null payload or payload without data leaves the current selection
		// unchanged.
		if(selectEvent!=null&&selectEvent.getObject()!=null){
			RapidDeployScheduleEvent<JobRequest> event=selectEvent.getObject();
			if(event.getData()!=null){
				setSelectedProperty(event.getData());
			}
		}
	}

	/**
	 * executed when the user moves an entry within the schedule
	 */
	public void onEventMove(ScheduleEntryMoveEvent moveEvent) {
		if(log.isDebugEnabled()){
			log.debug("onMoveEntry");
		}
		// Zero day and minute deltas mean the entry was dropped where it started, so nothing is
		// rescheduled; a day delta of 1 with minute delta 0 proceeds.
		if(moveEvent!=null&&(moveEvent.getDayDelta()!=0||moveEvent.getMinuteDelta()!=0)){
			if(moveEvent.getScheduleEvent()instanceof RapidDeployScheduleEvent){
				RapidDeployScheduleEvent<?> event=(RapidDeployScheduleEvent<?>) moveEvent.getScheduleEvent();
				if(event.getData()instanceof JobRequest){
					// Selecting the moved job first makes the reschedule and the date updates
					// below act on it rather than on an earlier selection.
					setSelectedProperty((JobRequest) event.getData());
					JobCron jobCron=getScheduleBean().getJobCron();
					// The start date always follows the drop; the end date moves only when the
					// cron already had one, so open-ended schedules stay open-ended.
					jobCron.setStartsOnDate(DateHelper.toDate(event.getStartDate(true)));
					if(jobCron.getEndsOnDate()!=null){
						jobCron.setEndsOnDate(DateHelper.toDate(event.getEndDate(true)));
					}
					List<Message> msgs;
					if(getSelectedJobRequest() instanceof PipelineJobRequest){
						msgs=getJobPlanService().reschedulePipeline(getSelectedJobRequest().getId(), jobCron);
					} else {
						msgs=getJobService().rescheduleJob(getSelectedProperty().getId(), jobCron);
					}
					if(convertMessagesAndReturn(msgs)){
						// The in-memory request's dates are updated only after the service accepts
						// the reschedule; on failure they stay as they were and validation is
						// flagged failed.
						getSelectedJobRequest().setScheduledDate(DateHelper.toDate(event.getStartDate(true)));
						if(jobCron.getEndsOnDate()!=null){
							getSelectedJobRequest().setCronEndDate(DateHelper.toDate(event.getEndDate(true)));
						}
					} else {
						FacesContext.getCurrentInstance().validationFailed();
					}
				}

			}
		}
	}	
}
