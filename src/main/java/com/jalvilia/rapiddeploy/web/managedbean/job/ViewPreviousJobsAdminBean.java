/*
 * Backs the admin page for previous jobs. Four lazy data models split the rows into all,
 * deployment, pipeline and other jobs. Action listeners rerun, roll back or retry the selected job
 * through the job service or job plan service, and forward to the running-jobs page when that
 * succeeds. A finished job's progress tree is rebuilt by replaying its log file through the
 * inherited progress parser, then cached per job id until reset. getProgressDiagram uses that
 * cache to decide whether the diagram still needs its job state attached, and fetchJobTaskLog cuts
 * one task's section out of the log.
 */
package com.jalvilia.rapiddeploy.web.managedbean.job;

import com.jalvilia.rapiddeploy.domain.Message;
import com.jalvilia.rapiddeploy.domain.job.DeploymentJobRequest;
import com.jalvilia.rapiddeploy.domain.job.JobRequest;
import com.jalvilia.rapiddeploy.domain.job.PipelineJobRequest;
import com.jalvilia.rapiddeploy.utilities.progress.ProgressMonitor;
import com.jalvilia.rapiddeploy.web.managedbean.diagram.AbstractProgressDiagramManager;
import com.jalvilia.rapiddeploy.web.model.JobRequestLazyDataModel;

import jakarta.faces.event.ActionEvent;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.primefaces.model.DefaultTreeNode;
import org.primefaces.model.TreeNode;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Component;

@Component("viewPreviousJobsAdminBean")
@Scope(value = "view", proxyMode = ScopedProxyMode.TARGET_CLASS)
public class ViewPreviousJobsAdminBean extends AbstractViewJobsAdminBean
{
	private static final long serialVersionUID = -6402604369818407102L;

	private static final Log log = LogFactory.getLog(ViewPreviousJobsAdminBean.class);
	
	/**
	 * Cache of built progress trees keyed by job id. Entries are added only by getProgressMonitors
	 * and removed only by reset, so a cached job's log is not reparsed until reset runs.
	 */
	private Map<Integer, TreeNode<ProgressMonitor>> treeNodesMap = new HashMap<>();
	
	public ViewPreviousJobsAdminBean()
	{
		// Each model is keyed by its own string and limited to one job category.
		// getProgressDiagram and getProgressMonitors later cast the deploy and pipeline models
		// back to JobRequestLazyDataModel to look up job state.
		setLazyPropertyModel(new JobRequestLazyDataModel("view-previous-jobs-admin-previous-jobs", JobRequestLazyDataModel.JobModelType.PREVIOUS_JOBS));
		setDeployLazyPropertyModel(new JobRequestLazyDataModel("view-previous-jobs-admin-deploy-jobs", JobRequestLazyDataModel.JobModelType.PREVIOUS_DEPLOY_JOBS));
		setPipelineLazyPropertyModel(new JobRequestLazyDataModel("view-previous-jobs-admin-pipeline-jobs", JobRequestLazyDataModel.JobModelType.PREVIOUS_PIPELINE_JOBS));
		setOtherLazyPropertyModel(new JobRequestLazyDataModel("view-previous-jobs-admin-other-jobs", JobRequestLazyDataModel.JobModelType.PREVIOUS_OTHER_JOBS));
	}
	
	@Override
	protected void init()
	{
		super.init();
	}
	
	@Override
	public void reset()
	{
		super.reset();
		
		// Dropping the cached trees makes the next getProgressMonitors call reread each job's log
		// file.
		treeNodesMap.clear();
	}
	
	@Override
	public String getTitle()
	{
		return "Previous Jobs";
	}
	
	@Override
	public JobRequest setAdditionalObjectParams(JobRequest selectedProperty, boolean restoredFromSession)
	{
		// Returned unchanged; nothing extra is attached when a previous job is selected.
		return selectedProperty;
	}

	/**
	 * Dispatches on the selected job's type. Deployments go to the job service, which reports
	 * through a message list and signals success by returning a new request. Pipelines go to the
	 * job plan service, whose result convertMessagesAndReturn turns into messages and a flag. Any
	 * other type, or a null selection, leaves forwardToRunning false, so nothing happens.
	 * Exceptions are logged and shown as an error message instead of reaching the page.
	 */
	public void rerunJobActionListener(ActionEvent actionEvent)
	{
		log.debug("rerunJobActionListener");
		
		try
		{
			boolean forwardToRunning = false;
			JobRequest jobRequest = getSelectedJobRequest();
			
			if (jobRequest instanceof DeploymentJobRequest)
			{
				List<Message> msgs = new ArrayList<>();
				// Messages are collected whether or not a new request comes back, so
				// convertMessages runs before the null check.
				JobRequest newJobRequest = getJobService().rerunDeployment(msgs, jobRequest.getId());
				convertMessages(msgs);
				forwardToRunning = (newJobRequest != null);
			}
			else if (jobRequest instanceof PipelineJobRequest)
			{
				forwardToRunning = convertMessagesAndReturn(getJobPlanService().rerunPipeline(jobRequest.getId()));
			}

			if (forwardToRunning)
			{
				forward(null, "/secured/job/view-running-jobs", true);
			}
		}
		catch (Exception e)
		{
			log.error("Request failed", e);
			
			addErrorMessage("Request failed", e.getMessage());
		}
	}
	
	/**
	 * Same dispatch as rerunJobActionListener, using the rollback operations of each service.
	 */
	public void rollbackJobActionListener(ActionEvent actionEvent)
	{
		log.debug("rollbackJobActionListener");
		
		try
		{
			boolean forwardToRunning = false;
			JobRequest jobRequest = getSelectedJobRequest();
			
			if (jobRequest instanceof DeploymentJobRequest)
			{
				List<Message> msgs = new ArrayList<>();
				JobRequest newJobRequest = null;
				newJobRequest = getJobService().rollbackJob(msgs, jobRequest.getId(), false);
				convertMessages(msgs);
				forwardToRunning = (newJobRequest != null);
			}
			else if (jobRequest instanceof PipelineJobRequest)
			{
				forwardToRunning = convertMessagesAndReturn(getJobPlanService().rollbackPipeline(jobRequest.getId()));
			}

			if (forwardToRunning)
			{
				forward(null, "/secured/job/view-running-jobs", true);
			}
		}
		catch (Exception e)
		{
			log.error("Request failed", e);
			
			addErrorMessage("Request failed", e.getMessage());
		}
	}
	
	public void retryJobActionListener(ActionEvent actionEvent)
	{
		try
		{
			JobRequest jobRequest = getSelectedJobRequest();
			
			// The null check short-circuits, so no service call is made without a selection. The
			// id goes to retryPipeline whatever the job's type.
			if ((jobRequest != null) && convertMessagesAndReturn(getJobPlanService().retryPipeline(jobRequest.getId())))
			{
				forward(null, "/secured/job/view-running-jobs", true);
			}
		}
		catch (Exception e)
		{
			log.error("Request failed", e);
			
			addErrorMessage("Request failed", e.getMessage());
		}
	}
	
	/**
	 * This check and the two below share one shape: pick the service by job type, pass null and
	 * true through, and answer false for any other type or for null, since instanceof is false for
	 * null.
	 */
	public boolean isJobReRunnable(JobRequest jobRequest)
	{
		if (jobRequest instanceof DeploymentJobRequest)
		{
			return getJobService().isJobReRunnable(null, jobRequest, true);
		}
		else if (jobRequest instanceof PipelineJobRequest)
		{
			return getJobPlanService().isJobReRunnable(null, jobRequest, true);
		}
		
		return false;
	}
	
	public boolean isJobRollbackable(JobRequest jobRequest)
	{
		if (jobRequest instanceof DeploymentJobRequest)
		{
			return getJobService().isJobRollbackable(null, jobRequest, true);
		}
		else if (jobRequest instanceof PipelineJobRequest)
		{
			return getJobPlanService().isJobRollbackable(null, jobRequest, true);
		}
		
		return false;
	}
	
	/**
	 * Only pipeline jobs are checked; deployment jobs fall through to false.
	 */
	public boolean isJobRetriable(JobRequest jobRequest)
	{
		if (jobRequest instanceof PipelineJobRequest)
		{
			return getJobPlanService().isJobRetriable(null, jobRequest, true);
		}
		
		return false;
	}
	
	/**
	 * Looks up the job's state in whichever model matches its type. On the first request for a
	 * job, getProgressMonitors builds and caches its tree from the log, and then the diagram is
	 * given the job state. Later calls find the cached id and return the diagram as it is. Returns
	 * null for a null job, an unknown type, a missing state or a state without a diagram.
	 */
	@Override
	public AbstractProgressDiagramManager getProgressDiagram(JobRequest jobRequest)
	{
		if (jobRequest != null)
		{
			JobRequestLazyDataModel.JobState jobState = null;

			if ((jobRequest instanceof DeploymentJobRequest) && (getDeployLazyPropertyModel() != null))
			{
				jobState = ((JobRequestLazyDataModel) getDeployLazyPropertyModel()).getJobState(jobRequest);
			}
			if ((jobRequest instanceof PipelineJobRequest) && (getPipelineLazyPropertyModel() != null))
			{
				jobState = ((JobRequestLazyDataModel) getPipelineLazyPropertyModel()).getJobState(jobRequest);
			}
			
			if ((jobState != null) && (jobState.getProgressDiagram() != null))
			{
				if (!treeNodesMap.containsKey(jobRequest.getId()))
				{
					TreeNode<ProgressMonitor> root = getProgressMonitors(jobRequest);
					
					if (root != null)
					{
						jobState.getProgressDiagram().setJobState(jobState);
					}
				}
				
				return jobState.getProgressDiagram();
			}
		}
		
		return null;
	}
	
	@Override
	public TreeNode<ProgressMonitor> getProgressMonitors(JobRequest jobRequest)
	{
		if (jobRequest != null)
		{
			try
			{
				// A cache hit returns the tree built earlier and skips the log read.
				TreeNode<ProgressMonitor> root = treeNodesMap.get(jobRequest.getId());
				
				if (root == null)
				{
					root = new DefaultTreeNode<>();
					JobRequestLazyDataModel.JobState jobState = null;

					if ((jobRequest instanceof DeploymentJobRequest) && (getDeployLazyPropertyModel() != null))
					{
						jobState = ((JobRequestLazyDataModel) getDeployLazyPropertyModel()).getJobState(jobRequest);
					}
					if ((jobRequest instanceof PipelineJobRequest) && (getPipelineLazyPropertyModel() != null))
					{
						jobState = ((JobRequestLazyDataModel) getPipelineLazyPropertyModel()).getJobState(jobRequest);
					}
					
					if (jobState != null)
					{
						// Deployment logs are replayed line by line, and the file-transfer and
						// task monitors are rebuilt after every line from the parsed state at that
						// point.
						if ((jobRequest instanceof DeploymentJobRequest) && StringUtils.isNotBlank(jobRequest.getLogfile()) && (new File(jobRequest.getLogfile()).canRead()))
						{
							BufferedReader reader = new BufferedReader(new FileReader(new File(jobRequest.getLogfile())));

							try
							{
								String line = null;

								while ((line = reader.readLine()) != null)
								{
									parseCurrentProgress(line);
									makeProgressFileTransferMonitors(jobState);
									makeProgressTaskMonitors(jobState);
								}
							}
							finally
							{
								// Parsing state is inherited and shared, so it is cleared even on
								// failure, before another job's log is parsed.
								clearProgressParsingValues();
								
								IOUtils.closeQuietly(reader);
							}
						}
						
						// Pipeline logs are parsed completely first, and the pipeline monitors are
						// built once at the end, with false where the running-jobs bean passes
						// true.
						if ((jobRequest instanceof PipelineJobRequest) && StringUtils.isNotBlank(jobRequest.getLogfile()) && (new File(jobRequest.getLogfile()).canRead()))
						{
							BufferedReader reader = new BufferedReader(new FileReader(new File(jobRequest.getLogfile())));

							try
							{
								String line = null;

								while ((line = reader.readLine()) != null)
								{
									parseCurrentProgress(line);
								}

								makeProgressPipelineMonitors(jobState, false);
							}
							finally
							{
								clearProgressParsingValues();
								
								IOUtils.closeQuietly(reader);
							}
						}
						
						// Monitors from the job state become children of a new empty root. If no
						// state was found, the empty root is still cached.
						for (ProgressMonitor progressMonitor : jobState.getProgressMonitors())
						{
							createProgressMonitorNode(progressMonitor, root);
						}
					}
					
					treeNodesMap.put(jobRequest.getId(), root);
				}
				
				return root;
			}
			catch (Throwable e)
			{
				log.error(e.getMessage(), e);
			}
		}
		
		return new DefaultTreeNode<>();
	}
	
	/**
	 * Recursively mirrors the monitor hierarchy as tree nodes, using the monitor type as the node
	 * type and expanding every node.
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
	
	/**
	 * Reads the job and task name from attributes on the component that fired the event. The
	 * previous values are cleared first, so a failed or empty lookup shows blanks.
	 */
	public void fetchJobTaskLog(ActionEvent event)
	{
		if (log.isDebugEnabled())
		{
			log.debug("fetchJobTaskLog");
		}
		
		setSelectedJobTaskName("");
		setSelectedJobTaskLog("");
		
		try
		{
			final String taskName = (String) event.getComponent().getAttributes().get("taskName");
			final JobRequest jobRequest = (JobRequest) event.getComponent().getAttributes().get("jobRequest");
			
			if (StringUtils.isNotBlank(taskName) && (jobRequest != null))
			{
				setSelectedJobTaskName(taskName);
				
				if (StringUtils.isNotBlank(jobRequest.getLogfile()) && (new File(jobRequest.getLogfile()).canRead()))
				{
					BufferedReader reader = new BufferedReader(new FileReader(new File(jobRequest.getLogfile())));

					StringBuilder taskLog = new StringBuilder();
					
					try
					{
						String lastLine = null;
						String line = null;
						boolean	found = false;
						
						while ((line = reader.readLine()) != null)
						{
							// A line ending with "Task: <name>" starts the section, and the line
							// before it, kept in lastLine, is added as a header. Example: lines A,
							// B, "... Task: deploy", C, "... Job Task [Completed]." give B, the
							// task line, C and the completed line. Without a completion line the
							// section runs to the end of the file.
							if (line.endsWith("Task: " + taskName))
							{
								found = true;
								taskLog.append(lastLine).append("\n");
							}

							if (found)
							{
								taskLog.append(line).append("\n");
								
								if (line.endsWith("Job Task [Completed]."))
								{
									break;
								}
							}
							else
							{
								lastLine = line;
							}
						}
					}
					finally
					{
						clearProgressParsingValues();
						
						IOUtils.closeQuietly(reader);
						
						// Set in finally, so whatever was collected before an error is still
						// shown.
						setSelectedJobTaskLog(taskLog.toString());
					}
				}
			}
		}
		catch (Throwable e)
		{
			log.error(e.getMessage(), e);
		}
	}
}
