package com.jalvilia.rapiddeploy.service.job;

import com.jalvilia.rapiddeploy.domain.Message;
import com.jalvilia.rapiddeploy.domain.common.PluginRegistry;
import com.jalvilia.rapiddeploy.domain.control.OperationType;
import com.jalvilia.rapiddeploy.domain.deploy.pojo.EnvironmentProperty;
import com.jalvilia.rapiddeploy.domain.job.DeploymentJobRequest;
import com.jalvilia.rapiddeploy.domain.job.JobCron;
import com.jalvilia.rapiddeploy.domain.job.JobRequest;
import com.jalvilia.rapiddeploy.domain.security.UserDetail;
import com.jalvilia.rapiddeploy.domain.transport.TransportCredentials;

import java.io.InputStream;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import javax.swing.SortOrder;

public interface JobService {

	List<Message> requestDeployment(String projectName, String serverName, String environmentName, String applicationName,
			String packageName, boolean latestConfig);

	/**
	 * Adds its messages to msgs and returns them. The job flags follow the job plan's job options
	 * (continue on failure, manual execution with its timeout, continue on timeout).
	 */
	List<Message> requestDeployment(String projectName, String serverName, String hostname, String environmentName,
			String applicationName, String packageName, Integer parentJobId, boolean continueOnFailure,
			boolean manualExecution, Integer manualTimeout, boolean continueOnTimeout, boolean allowFailedPackage,
			boolean latestConfig, List<EnvironmentProperty> dataDictionaryProperties,
			TransportCredentials transportCredentials, String note, List<Message> msgs, boolean returnLogFile);

	List<Message> scheduleDeployment(String projectName, String serverName, String environmentName, String applicationName,
			String packageName, JobCron jobCron, boolean latestConfig);

	List<Message> requestPackagePromotion(String projectName, String packageName);

	/** Installs the plugin on this server: an uploaded plugin file, or one downloaded from its repository. */
	List<Message> requestPluginInstallation(String hostname, UserDetail user, PluginRegistry plugin, OperationType operationType);

	List<Message> rescheduleJob(Integer jobId, JobCron jobCron);

	List<Message> approveJob(Integer jobId, String username, String reason);

	List<Message> rejectJob(Integer jobId, String username, String reason);

	List<Message> cancelJob(String username, Integer jobId);

	List<Message> resumeJob(Integer jobId);

	List<Message> skipJob(Integer jobId);

	/** Returns the new job request, or null when refused (the reasons are added to msgs). */
	JobRequest rerunDeployment(List<Message> msgs, Integer jobId);

	/** Returns the new job request, or null when refused (the reasons are added to msgs). */
	JobRequest rollbackJob(List<Message> msgs, Integer jobId, boolean quiet);

	/** messages may be null. */
	boolean isJobReRunnable(List<Message> messages, JobRequest jobRequest, boolean quiet);

	/**
	 * The package that the rollback of the target's last finished deployment deploys again, or null
	 * (the reason is added to msgs).
	 */
	String findRollbackVersion(List<Message> msgs, String projectName, String serverName, String hostname, String environmentName,
			String applicationName);

	/** messages may be null. */
	boolean isJobRollbackable(List<Message> messages, JobRequest jobRequest, boolean quiet);

	boolean hasCurrentUserHaltedJobs();

	JobRequest loadRequest(Integer jobId);

	/** The request as the job manager holds it while it runs. */
	JobRequest loadManagedRequest(Integer jobId);

	List<Message> displayJobDetails(Integer jobId);

	InputStream retrieveJobLogStream(List<Message> msgs, Integer jobId);

	Collection<JobRequest> listAllCurrentJobs();

	Collection<JobRequest> listCurrentRunningJobs();

	Collection<JobRequest> listCurrentHaltedJobs();

	Collection<JobRequest> listAllScheduledJobs();

	Collection<JobRequest> listAllDeploymentScheduledJobs();

	Collection<JobRequest> listAllPipelineScheduledJobs();

	Collection<JobRequest> listAllOtherScheduledJobs();

	Collection<JobRequest> listAllLatestDeployedTargetJobs();

	Collection<JobRequest> listDeploymentJobsForTargetsVisualization(String projectName);

	Collection<JobRequest> listCurrentJobs(String projectName, String serverName, String environmentName, String applicationName);

	Collection<JobRequest> listPreviousJobs(String projectName, String serverName, String environmentName, String applicationName);

	Collection<JobRequest> listByCriteria(DeploymentJobRequest criteria);

	List<JobRequest> retrieveByLazyDataModelParams(int first, int pageSize, String sortField, SortOrder sortOrder,
			Map<String, Object> filters, String keyField, String joinClause, String whereClause, Map<String, Object> whereParams);

	Long countAllByLazyDataModelParams(Map<String, Object> filters, String keyField, String joinClause, String whereClause,
			Map<String, Object> whereParams);

	JobRequest fetchEntry(Integer id);
}
