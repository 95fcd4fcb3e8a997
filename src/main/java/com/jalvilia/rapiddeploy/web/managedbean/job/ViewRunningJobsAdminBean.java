/*
 * Backs the running-jobs admin page, which follows one selected job. On the my-running-jobs path
 * init narrows the lazy model to the current user; it then selects the first row and reads its
 * log. updateLogLines is the polling step: it tails the log from lastLoggedPosition, feeds new
 * lines to the inherited progress parser and rebuilds the progress monitors held in the job state.
 * The selected-job getters read that state from the lazy model and drop the selection once the
 * model has no state for the job. Switching to another job resets the parse state and the log
 * position together under the lastReadLines lock.
 */
package com.jalvilia.rapiddeploy.web.managedbean.job;

import com.jalvilia.rapiddeploy.domain.job.DeploymentJobRequest;
import com.jalvilia.rapiddeploy.domain.job.JobRequest;
import com.jalvilia.rapiddeploy.domain.job.JobStatus;
import com.jalvilia.rapiddeploy.domain.job.PipelineJobRequest;
import com.jalvilia.rapiddeploy.faces.FacesUtils;
import com.jalvilia.rapiddeploy.utilities.io.FileServices;
import com.jalvilia.rapiddeploy.utilities.os.OsUtils;
import com.jalvilia.rapiddeploy.utilities.progress.ProgressMonitor;
import com.jalvilia.rapiddeploy.web.managedbean.diagram.AbstractProgressDiagramManager;
import com.jalvilia.rapiddeploy.web.managedbean.diagram.job.PipelineProgressDiagramManager;
import com.jalvilia.rapiddeploy.web.model.JobRequestLazyDataModel;

import jakarta.faces.event.ActionEvent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.primefaces.event.ToggleEvent;
import org.primefaces.model.DefaultTreeNode;
import org.primefaces.model.FilterMeta;
import org.primefaces.model.TreeNode;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Component;

@Component("viewRunningJobsAdminBean")
@Scope(value = "view", proxyMode = ScopedProxyMode.TARGET_CLASS)
public class ViewRunningJobsAdminBean extends AbstractViewJobsAdminBean
{
	private static final long serialVersionUID = -6402604369818407102L;

	private static final Log log = LogFactory.getLog(ViewRunningJobsAdminBean.class);
	
	/**
	 * Offset into the selected job's log where the next tail starts. It is reset to 0 along with
	 * the parse state, so a newly selected job is read from the beginning.
	 */
	private long lastLoggedPosition = 0;
	/**
	 * Collapsed state of the job log panel. jobLogToggleListener flips it, and it can also be set
	 * directly.
	 */
	private boolean jobLogCollapsed = true;
	
	public ViewRunningJobsAdminBean()
	{
		setLazyPropertyModel(new JobRequestLazyDataModel("view-running-jobs-admin-running-jobs", JobRequestLazyDataModel.JobModelType.RUNNING_JOBS));
	}
	
	@Override
	protected void init()
	{
		super.init();
		
		// On the my-running-jobs path, rows are filtered to the current user. Otherwise any filter
		// is removed, so all running jobs show.
		if (FacesUtils.getRequestPathInfo().contains("view-my-running-jobs"))
		{
			getJobRequestLazyDataModel().getFilterBy().add(FilterMeta.builder().field("userName").filterValue(getCurrentUsername()).build());
		}
		else
		{
			getJobRequestLazyDataModel().getFilterBy().clear();
		}
		
		// Initial log update
		
		List<JobRequest> jobRequests = getJobRequestLazyDataModel().load(0, 1, new HashMap<>(), new HashMap<>());
		
		// Only the first row is loaded (offset 0, page size 1, empty sort and filter maps). If any
		// job is running it becomes the selection, and its log is read at once.
		if ((jobRequests != null) && !jobRequests.isEmpty())
		{
			setSelectedJobRequest(jobRequests.get(0));
			
			updateLogLines();
		}
	}
	
	@Override
	public String getTitle()
	{
		return "Running Jobs";
	}
	
	@Override
	public JobRequest setAdditionalObjectParams(JobRequest selectedProperty, boolean restoredFromSession)
	{
		// Parse state is cleared unless the new selection has the same id as the current one.
		// Reselecting the same job keeps the progress built so far, while any other change,
		// including to or from null, starts over.
		if ((selectedProperty == null) || (getSelectedProperty() == null) || (getSelectedProperty().getId() == null)
				|| !getSelectedProperty().getId().equals(selectedProperty.getId()))
		{
			clearProgressParsingValues();
		}

		return selectedProperty;
	}
	
	@Override
	protected void clearProgressParsingValues()
	{
		// getSelectedJobLogText holds the same lock while it copies the lines, so a reset and a
		// copy cannot interleave. The position is zeroed inside the lock along with the lines.
		synchronized (getLastReadLines())
		{
			super.clearProgressParsingValues();
			
			lastLoggedPosition = 0;
		}
	}
	
	public float getSelectedJobProgressValue()
	{
		if (getSelectedJobRequest() != null)
		{
			JobRequestLazyDataModel.JobState jobState = getJobRequestLazyDataModel().getJobState(getSelectedJobRequest());
			
			if (jobState != null)
			{
				return jobState.getProgressValue();
			}
		}
		
		return 0;
	}
	
	/**
	 * A null status, from no selection or missing state, is passed to getProgressColour as it is.
	 * Missing state also clears the selection.
	 */
	public String getSelectedJobProgressColour()
	{
		JobStatus status = null;

		if (getSelectedJobRequest() != null)
		{
			JobRequestLazyDataModel.JobState jobState = getJobRequestLazyDataModel().getJobState(getSelectedJobRequest());
			
			if (jobState != null)
			{
				status = jobState.getStatus();
			}
			else
			{
				setSelectedJobRequest(null);
			}
		}
		
		return getProgressColour(status);
	}
	
	/**
	 * As in getSelectedJobId and getSelectedJobProgressColour, state missing from the model clears
	 * the selection, so later calls report no job.
	 */
	public String getSelectedJobTitle()
	{
		if (getSelectedJobRequest() != null)
		{
			JobRequestLazyDataModel.JobState jobState = getJobRequestLazyDataModel().getJobState(getSelectedJobRequest());
			
			if (jobState != null)
			{
				return "Selected Job [" + jobState.getJobId() + "]:";
			}
			
			setSelectedJobRequest(null);
		}
		
		return "No Job Selected.";
	}
	
	public Integer getSelectedJobId()
	{
		if (getSelectedJobRequest() != null)
		{
			JobRequestLazyDataModel.JobState jobState = getJobRequestLazyDataModel().getJobState(getSelectedJobRequest());
			
			if (jobState != null)
			{
				return getSelectedJobRequest().getId();
			}
			
			setSelectedJobRequest(null);
		}
		
		return null;
	}

	/**
	 * Joins the lines read so far with the platform separator and trims the result. Returns null
	 * with no selection, no state or no log file, or after any error.
	 */
	public String getSelectedJobLogText()
	{
		if (getSelectedJobRequest() != null)
		{
			try
			{
				JobRequestLazyDataModel.JobState jobState = getJobRequestLazyDataModel().getJobState(getSelectedJobRequest());
				
				if ((jobState == null) || (jobState.getLogfile() == null))
				{
					return null;
				}
				
				StringBuilder buffer = new StringBuilder();
				
				synchronized (getLastReadLines())
				{
					for (String line : getLastReadLines())
					{
						buffer.append(line).append(OsUtils.getLineSep());
					}
				}
				
				return buffer.toString().trim();
			}
			catch (Throwable e)
			{
				log.error(e.getMessage(), e);
			}
		}

		return null;
	}
	
	/**
	 * Builds a new tree on every call from the job state's current monitors, with no caching, so
	 * each poll shows the latest progress.
	 */
	public TreeNode<ProgressMonitor> getSelectedProgressMonitors()
	{
		if (getSelectedJobRequest() != null)
		{
			try
			{
				JobRequestLazyDataModel.JobState jobState = getJobRequestLazyDataModel().getJobState(getSelectedJobRequest());
				
				if (jobState != null)
				{
					TreeNode<ProgressMonitor> root = new DefaultTreeNode<>();

					for (ProgressMonitor progressMonitor : jobState.getProgressMonitors())
					{
						createProgressMonitorNode(progressMonitor, root);
					}
					
					return root;
				}
			}
			catch (Throwable e)
			{
				log.error(e.getMessage(), e);
			}
		}
		
		return new DefaultTreeNode<>();
	}
	
	/**
	 * Same recursion as in the previous-jobs bean: the monitor type becomes the node type and
	 * every node is expanded.
	 */
	private void createProgressMonitorNode(ProgressMonitor progressMonitor, TreeNode<ProgressMonitor> parentNode)
	{
		TreeNode<ProgressMonitor> node = new DefaultTreeNode<>(progressMonitor.getType(), progressMonitor, parentNode);
		node.setExpanded(true);
		
		for (ProgressMonitor childMonitor : progressMonitor.getChildMonitors())
		{
			createProgressMonitorNode(childMonitor, node);
		}
	}
	
	public boolean hasProgressDiagram()
	{
		if (getSelectedJobRequest() != null)
		{
			JobRequestLazyDataModel.JobState jobState = getJobRequestLazyDataModel().getJobState(getSelectedJobRequest());
			
			if ((jobState != null) && (jobState.getProgressDiagram() != null))
			{
				return true;
			}
			
			return false;
		}
		
		return false;
	}
	
	/**
	 * The vertical layout is chosen only when the diagram is a PipelineProgressDiagramManager.
	 */
	public boolean isVerticalProgressLayout()
	{
		if (getSelectedJobRequest() != null)
		{
			JobRequestLazyDataModel.JobState jobState = getJobRequestLazyDataModel().getJobState(getSelectedJobRequest());
			
			if ((jobState != null) && (jobState.getProgressDiagram() instanceof PipelineProgressDiagramManager))
			{
				return true;
			}
			
			return false;
		}
		
		return false;
	}
	
	public AbstractProgressDiagramManager getSelectedProgressDiagram()
	{
		if (getSelectedJobRequest() != null)
		{
			JobRequestLazyDataModel.JobState jobState = getJobRequestLazyDataModel().getJobState(getSelectedJobRequest());
			
			if ((jobState != null) && (jobState.getProgressDiagram() != null))
			{
				return jobState.getProgressDiagram();
			}
		}
		
		return null;
	}
	
	public boolean hasProgressMonitors()
	{
		if (getSelectedJobRequest() != null)
		{
			JobRequestLazyDataModel.JobState jobState = getJobRequestLazyDataModel().getJobState(getSelectedJobRequest());
			
			if ((jobState != null) && (jobState.getProgressMonitors() != null) && !jobState.getProgressMonitors().isEmpty())
			{
				return true;
			}
			
			return false;
		}
		
		return false;
	}
	
	/**
	 * FileServices.tail appends the lines after lastLoggedPosition to newReadLines, and its return
	 * value is added to the position, so successive polls read only new output.
	 */
	public void updateLogLines()
	{
		if (log.isDebugEnabled())
		{
			log.debug("updateLogLines");
		}
		
		if (getSelectedJobRequest() != null)
		{
			JobRequestLazyDataModel.JobState jobState = getJobRequestLazyDataModel().getJobState(getSelectedJobRequest());
			
			if ((jobState != null) && (jobState.getLogfile() != null))
			{
				List<String> newReadLines = new ArrayList<>();
				
				lastLoggedPosition += FileServices.tail(jobState.getLogfile(), lastLoggedPosition, newReadLines);

				boolean hasNewLines = CollectionUtils.isNotEmpty(newReadLines);
				
				if (hasNewLines)
				{
					parseCurrentProgress(newReadLines);
				}
				
				// For deployments, file-transfer monitors are rebuilt on every poll. Task monitors
				// are rebuilt only when lines arrived or the job has finished, so the final state
				// is still built when no new output comes. Pipeline monitors are rebuilt on every
				// poll, with true passed.
				if (getSelectedJobRequest() instanceof DeploymentJobRequest)
				{
					makeProgressFileTransferMonitors(jobState);
					if (hasNewLines || jobState.getStatus().isFinished())
					{
						makeProgressTaskMonitors(jobState);
					}
				}
				if (getSelectedJobRequest() instanceof PipelineJobRequest)
				{
					makeProgressPipelineMonitors(jobState, true);
				}
			}
		}
	}

	/**
	 * Selects the job and reads its log at once instead of waiting for the next poll.
	 */
	public void selectJobActionListener(JobRequest jobRequest)
	{
		setSelectedProperty(jobRequest);
		updateLogLines();
	}

	/**
	 * Resume and skip act on the selected job through the job service and show its messages. With
	 * no selection they do nothing.
	 */
	public void resumeJobActionListener(ActionEvent event)
	{
		JobRequest jobRequest = getSelectedJobRequest();
		
		if (jobRequest != null)
		{
			convertMessages(getJobService().resumeJob(jobRequest.getId()));
		}
	}
	
	public void skipJobActionListener(ActionEvent event)
	{
		JobRequest jobRequest = getSelectedJobRequest();
		
		if (jobRequest != null)
		{
			convertMessages(getJobService().skipJob(jobRequest.getId()));
		}
	}
	
	public void setJobLogCollapsed(boolean jobLogCollapsed)
	{
		this.jobLogCollapsed = jobLogCollapsed;
	}

	public boolean isJobLogCollapsed()
	{
		return jobLogCollapsed;
	}
	
	public void jobLogToggleListener(ToggleEvent event)
	{
		// Flips the flag without reading the event, so it stays in step with the panel only if
		// every toggle reaches this listener.
		jobLogCollapsed = !jobLogCollapsed;
	}

	/**
	 * Returns no diagram whatever the argument; for the selected job, getSelectedProgressDiagram
	 * and getSelectedProgressMonitors supply the diagram and the monitors.
	 */
	@Override
	public AbstractProgressDiagramManager getProgressDiagram(JobRequest jobRequest)
	{
		return null;
	}

	@Override
	public TreeNode<ProgressMonitor> getProgressMonitors(JobRequest jobRequest)
	{
		return new DefaultTreeNode<>();
	}

}
