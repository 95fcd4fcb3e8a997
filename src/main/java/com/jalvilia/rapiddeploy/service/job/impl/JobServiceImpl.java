package com.jalvilia.rapiddeploy.service.job.impl;

import com.jalvilia.rapiddeploy.domain.Message;
import com.jalvilia.rapiddeploy.domain.Severity;
import com.jalvilia.rapiddeploy.domain.approval.Approval;
import com.jalvilia.rapiddeploy.domain.common.PluginRegistry;
import com.jalvilia.rapiddeploy.domain.control.OperationType;
import com.jalvilia.rapiddeploy.domain.deploy.Environment;
import com.jalvilia.rapiddeploy.domain.deploy.Project;
import com.jalvilia.rapiddeploy.domain.deploy.Server;
import com.jalvilia.rapiddeploy.domain.deploy.pojo.DeploymentPackage;
import com.jalvilia.rapiddeploy.domain.deploy.pojo.EnvironmentProperty;
import com.jalvilia.rapiddeploy.domain.job.DeploymentJobRequest;
import com.jalvilia.rapiddeploy.domain.job.JobCron;
import com.jalvilia.rapiddeploy.domain.job.JobData;
import com.jalvilia.rapiddeploy.domain.job.JobRequest;
import com.jalvilia.rapiddeploy.domain.job.JobStatus;
import com.jalvilia.rapiddeploy.domain.job.PipelineJobRequest;
import com.jalvilia.rapiddeploy.domain.job.PluginJobRequest;
import com.jalvilia.rapiddeploy.domain.job.PromoteJobRequest;
import com.jalvilia.rapiddeploy.domain.orchestration.BatchDefinition;
import com.jalvilia.rapiddeploy.domain.security.UserDetail;
import com.jalvilia.rapiddeploy.domain.security.xml.EnvType;
import com.jalvilia.rapiddeploy.domain.security.xml.Permissions;
import com.jalvilia.rapiddeploy.domain.transport.TransportCredentials;
import com.jalvilia.rapiddeploy.domain.xml.blackout.BlackoutPeriod;
import com.jalvilia.rapiddeploy.domain.xml.dictionary.DataDictionary;
import com.jalvilia.rapiddeploy.domain.xml.dictionary.DictionaryEntry;
import com.jalvilia.rapiddeploy.domain.xml.dictionary.EntryType;
import com.jalvilia.rapiddeploy.exceptions.ApprovalException;
import com.jalvilia.rapiddeploy.repository.JpaSelectHelper;
import com.jalvilia.rapiddeploy.repository.admin.EnvironmentRepository;
import com.jalvilia.rapiddeploy.repository.admin.ProjectRepository;
import com.jalvilia.rapiddeploy.repository.admin.ServerRepository;
import com.jalvilia.rapiddeploy.repository.job.JobRequestRepository;
import com.jalvilia.rapiddeploy.service.AbstractService;
import com.jalvilia.rapiddeploy.service.approval.ApprovalService;
import com.jalvilia.rapiddeploy.service.artifactrepository.ArtifactRepositoryHandlerFactory;
import com.jalvilia.rapiddeploy.service.blackout.BlackoutService;
import com.jalvilia.rapiddeploy.service.deploy.impl.DeploymentPackageServiceImpl;
import com.jalvilia.rapiddeploy.service.job.JobManager;
import com.jalvilia.rapiddeploy.service.job.JobService;
import com.jalvilia.rapiddeploy.service.plugin.hostname.ServerHostnameHelper;
import com.jalvilia.rapiddeploy.service.plugin.projectfiles.ProjectFilesHelper;
import com.jalvilia.rapiddeploy.utilities.io.FileServices;
import com.jalvilia.rapiddeploy.utilities.io.RapidDeployFileServices;
import com.jalvilia.rapiddeploy.utilities.maven.MavenUtils;
import com.jalvilia.rapiddeploy.utilities.os.OsUtils;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.swing.SortOrder;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Requests, lists and controls the jobs of the server. A deployment request becomes a stored job
 * request of the target (server host, installation, configuration) with the project's orchestration
 * and dictionary; a blackout period that covers its date keeps it out. It waits for approval (asked
 * of the approver groups) when the installation's environment type asks for one, for
 * its date when scheduled, for a user when run by hand, else it goes to the job manager, which runs
 * it. Running jobs are read from the job manager, the others from the database.
 */
@Named("jobService")
public class JobServiceImpl extends AbstractService implements JobService {

	private static final Log log = LogFactory.getLog(JobServiceImpl.class);

	private static final String DEPLOYMENT_REQUEST = "Deployment Job Request";
	private static final String LATEST_PACKAGE = "LATEST";
	private static final long WAIT_MILLIS = 1000;

	@Inject
	private JobRequestRepository jobRequestRepository;

	@Inject
	private ProjectRepository projectRepository;

	@Inject
	private ServerRepository serverRepository;

	@Inject
	private EnvironmentRepository environmentRepository;

	@Inject
	private JobManager jobManager;

	@Inject
	private ApprovalService approvalService;

	@Inject
	private BlackoutService blackoutService;

	@Override
	public List<Message> requestDeployment(String projectName, String serverName, String environmentName, String applicationName,
			String packageName, boolean latestConfig) {
		List<Message> msgs = new ArrayList<Message>();
		for (String hostname : ServerHostnameHelper.getHostnames(serverRepository.findByName(serverName), false)) {
			requestDeployment(projectName, serverName, hostname, environmentName, applicationName, packageName, null, false, false, null, false,
					true, latestConfig, null, null, null, msgs, false);
		}
		return msgs;
	}

	@Override
	public List<Message> requestDeployment(String projectName, String serverName, String hostname, String environmentName,
			String applicationName, String packageName, Integer parentJobId, boolean continueOnFailure, boolean manualExecution,
			Integer manualTimeout, boolean continueOnTimeout, boolean allowFailedPackage, boolean latestConfig,
			List<EnvironmentProperty> dataDictionaryProperties, TransportCredentials transportCredentials, String note, List<Message> msgs,
			boolean returnLogFile) {
		deploy(projectName, serverName, hostname, environmentName, applicationName, packageName, parentJobId, continueOnFailure,
				manualExecution, manualTimeout, continueOnTimeout, allowFailedPackage, latestConfig, dataDictionaryProperties,
				transportCredentials, note, msgs, returnLogFile);
		return msgs;
	}

	/**
	 * The new deployment job, or null when refused (the reasons are added to msgs).
	 */
	private DeploymentJobRequest deploy(String projectName, String serverName, String hostname, String environmentName,
			String applicationName, String packageName, Integer parentJobId, boolean continueOnFailure, boolean manualExecution,
			Integer manualTimeout, boolean continueOnTimeout, boolean allowFailedPackage, boolean latestConfig,
			List<EnvironmentProperty> dataDictionaryProperties, TransportCredentials transportCredentials, String note, List<Message> msgs,
			boolean returnLogFile) {
		DeploymentJobRequest request = createDeploymentRequest(projectName, serverName, hostname, environmentName, applicationName,
				packageName, allowFailedPackage, latestConfig, dataDictionaryProperties, msgs);
		if (request == null) {
			return null;
		}
		request.setParentJobId(parentJobId);
		request.setContinueOnFailure(continueOnFailure);
		request.setManualExecution(manualExecution);
		request.setManualTimeout(manualTimeout);
		request.setContinueOnTimeout(continueOnTimeout);
		request.setNote(note);
		request.setTransportCredentials(transportCredentials);
		if (isBlackedOut(request, new Date(), msgs)) {
			return null;
		}
		if (isApprovalRequired(request)) {
			request.setStatus(JobStatus.REQUESTED);
		} else {
			request.setStatus(manualExecution ? JobStatus.JOB_HALTED : JobStatus.QUEUED);
		}
		store(request, msgs);
		if (request.getStatus() == JobStatus.QUEUED) {
			jobManager.submit(request);
			if (returnLogFile) {
				addLog(msgs, waitForEnd(request.getId()));
			}
		}
		return request;
	}

	@Override
	public List<Message> scheduleDeployment(String projectName, String serverName, String environmentName, String applicationName,
			String packageName, JobCron jobCron, boolean latestConfig) {
		List<Message> msgs = new ArrayList<Message>();
		for (String hostname : ServerHostnameHelper.getHostnames(serverRepository.findByName(serverName), false)) {
			DeploymentJobRequest request = createDeploymentRequest(projectName, serverName, hostname, environmentName, applicationName,
					packageName, true, latestConfig, null, msgs);
			if (request != null && !isBlackedOut(request, jobCron.getStartsOnDate(), msgs)) {
				setSchedule(request, jobCron);
				request.setStatus(isApprovalRequired(request) ? JobStatus.REQUESTED_SCHEDULED : JobStatus.SCHEDULED);
				store(request, msgs);
			}
		}
		return msgs;
	}

	/**
	 * A new deployment request of the package on the target, or null with the reasons in msgs. A
	 * blank or LATEST package name takes the project's latest package. The job's dictionary is the
	 * project's (latestConfig) or the package's, with the given properties as the target's values; its
	 * orchestration is the package's.
	 */
	private DeploymentJobRequest createDeploymentRequest(String projectName, String serverName, String hostname, String environmentName,
			String applicationName, String packageName, boolean allowFailedPackage, boolean latestConfig,
			List<EnvironmentProperty> dataDictionaryProperties, List<Message> msgs) {
		UserDetail user = loadCurrentUser();
		Project project = projectRepository.findByName(projectName);
		Environment environment = environmentRepository.loadEnvironmentByDisplayNameAndServerName(environmentName, serverName, true);
		if (environment == null) {
			msgs.add(new Message(Severity.ERROR, DEPLOYMENT_REQUEST, "Installation [" + environmentName + "] of server [" + serverName
					+ "] does not exist."));
			return null;
		}
		if (!isAuthorized(user, projectName, environment.getEnvTypeName(), Permissions.JOB_RUN_DEPLOYMENT.getId())) {
			msgs.add(new Message(Severity.ERROR, DEPLOYMENT_REQUEST, "User [" + (user != null ? user.getUsername() : null)
					+ "] may not run deployments of project [" + projectName + "] on installation [" + environmentName + "]."));
			return null;
		}
		DeploymentPackage deploymentPackage = findPackage(project, packageName, msgs);
		if (deploymentPackage == null) {
			return null;
		}
		String nodeName = JobRequest.createNodeName(serverName, hostname);
		if (!allowFailedPackage && hasFailedLastTime(projectName, serverName, hostname, environmentName, applicationName, deploymentPackage)) {
			msgs.add(new Message(Severity.ERROR, DEPLOYMENT_REQUEST, "Job Package has failed last execution time: package ["
					+ deploymentPackage.getPackagename() + "] failed its last deployment to [" + nodeName + "." + environmentName + "."
					+ applicationName + "]."));
			return null;
		}
		String target = ProjectFilesHelper.constructTargetName(serverName, environmentName, applicationName);
		DataDictionary dictionary = latestConfig ? ProjectFilesHelper.loadDictionaryQuietly(project)
				: DeploymentPackageServiceImpl.readPackageDictionary(project, deploymentPackage);
		if (dataDictionaryProperties != null) {
			for (EnvironmentProperty property : dataDictionaryProperties) {
				DictionaryEntry entry = dictionary.getEntry(property.getKey());
				if (entry == null) {
					entry = new DictionaryEntry(property.getKey(), null, EntryType.STRING, false, null);
					dictionary.getEntries().add(entry);
				}
				entry.setValue(property.getValue(), target);
			}
		}
		JobData jobData = new JobData();
		jobData.setDataDictionary(dictionary);
		try {
			jobData.setBatchDefinition(BatchDefinition.newInstance(DeploymentPackageServiceImpl.readPackageOrchestration(project, deploymentPackage)));
		} catch (IOException e) {
			msgs.add(new Message(Severity.ERROR, DEPLOYMENT_REQUEST, "The orchestration of project [" + projectName + "] cannot be read: "
					+ e.getMessage(), e));
			return null;
		}
		DeploymentJobRequest request = new DeploymentJobRequest();
		request.setProjectName(projectName);
		request.setNodeName(nodeName);
		request.setEnvironmentName(environmentName);
		request.setApplicationName(applicationName);
		request.setVersion(deploymentPackage.getPackagename());
		request.setJobPackageName(deploymentPackage.getPackageFileName());
		request.setEnvTypeName(environment.getEnvTypeName());
		request.setUserName(user != null ? user.getUsername() : null);
		request.setRequestDate(new Date());
		request.setJobData(jobData);
		return request;
	}

	private DeploymentPackage findPackage(Project project, String packageName, List<Message> msgs) {
		List<DeploymentPackage> packages = DeploymentPackageServiceImpl.packages(ArtifactRepositoryHandlerFactory.getArtifactRepositoryType(project), false);
		for (DeploymentPackage deploymentPackage : packages) {
			if (StringUtils.isBlank(packageName) || LATEST_PACKAGE.equalsIgnoreCase(packageName)
					|| deploymentPackage.getPackagename().equals(packageName) || deploymentPackage.getPackageFileName().equals(packageName)) {
				return deploymentPackage;
			}
		}
		msgs.add(new Message(Severity.ERROR, DEPLOYMENT_REQUEST, StringUtils.isBlank(packageName) || LATEST_PACKAGE.equalsIgnoreCase(packageName)
				? "Project [" + project.getName() + "] has no deployment package." : "Deployment package [" + packageName + "] of project ["
						+ project.getName() + "] does not exist."));
		return null;
	}

	/**
	 * Whether the last finished deployment of this package to the target failed.
	 */
	private boolean hasFailedLastTime(String projectName, String serverName, String hostname, String environmentName,
			String applicationName, DeploymentPackage deploymentPackage) {
		DeploymentJobRequest last = null;
		for (JobRequest job : jobRequestRepository.findAllDeploymentsByStatus(projectName, serverName, hostname, environmentName,
				applicationName, JobStatus.getAllForPreviousJobs())) {
			DeploymentJobRequest deployment = (DeploymentJobRequest) job;
			if (deploymentPackage.getPackagename().equals(deployment.getVersion()) && (last == null || deployment.getId() > last.getId())) {
				last = deployment;
			}
		}
		return last != null && last.getStatus() == JobStatus.FAILED;
	}

	private boolean isApprovalRequired(DeploymentJobRequest request) {
		for (EnvType envType : securityRepository.findEnvTypes()) {
			if (envType.getName().equals(request.getEnvTypeName())) {
				return envType.isRequiresDeploymentApproval();
			}
		}
		return false;
	}

	/**
	 * A deployment is kept out of a blackout period that covers its date.
	 */
	private boolean isBlackedOut(DeploymentJobRequest request, Date date, List<Message> msgs) {
		BlackoutPeriod period = blackoutService.findBlackoutPeriod(request.getProjectName(), request.getEnvTypeName(), date);
		if (period != null) {
			msgs.add(new Message(Severity.ERROR, DEPLOYMENT_REQUEST, "Deployments of project [" + request.getProjectName() + "] to ["
					+ request.getDescription() + "] are blacked out by [" + period.getName() + "] until " + period.getEndDate() + "."));
		}
		return period != null;
	}

	private static String describeWait(JobRequest request) {
		switch (request.getStatus()) {
			case REQUESTED:
			case REQUESTED_SCHEDULED:
				return "waits for approval";
			case SCHEDULED:
				return "scheduled for " + request.getScheduledDate();
			case JOB_HALTED:
				return "waits to be run by hand";
			default:
				return "requested";
		}
	}

	private static void setSchedule(JobRequest request, JobCron jobCron) {
		request.setScheduledDate(jobCron.getStartsOnDate());
		request.setCronValue(jobCron.getCronValue());
		request.setCronEndDate(jobCron.getEndsOnDate());
	}

	/**
	 * Inserts the request, then gives it its own log file (the project's job log name with the job id).
	 */
	private void store(DeploymentJobRequest request, List<Message> msgs) {
		jobRequestRepository.insert(request);
		Project project = projectRepository.findByName(request.getProjectName());
		Server server = serverRepository.findByName(JobRequest.getServerDisplayName(request));
		request.setLogfile(StringUtils.removeEnd(ProjectFilesHelper.constructJobLogFilePath(project, server, getGlobalConfig()), ".log") + "-"
				+ request.getId() + ".log");
		jobRequestRepository.save(request, false);
		msgs.add(new Message(Severity.INFO, DEPLOYMENT_REQUEST, "Job [" + request.getId() + "] " + describeWait(request) + ": "
				+ request.getDescription()));
		if (request.getStatus().isApprovalRequested()) {
			try {
				approvalService.requestApproval(request, null);
			} catch (ApprovalException e) {
				msgs.add(new Message(Severity.WARNING, DEPLOYMENT_REQUEST, e.getMessage()));
			}
		}
	}

	private JobRequest waitForEnd(Integer jobId) {
		try {
			while (jobManager.getJobRequest(jobId) != null) {
				Thread.sleep(WAIT_MILLIS);
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		return jobRequestRepository.findById(jobId);
	}

	private void addLog(List<Message> msgs, JobRequest request) {
		try {
			msgs.add(new Message(Severity.INFO, "Job [" + request.getId() + "] " + request.getStatus(),
					FileUtils.readFileToString(new File(request.getLogfile()), StandardCharsets.UTF_8)));
		} catch (IOException e) {
			msgs.add(new Message(Severity.WARNING, "Job [" + request.getId() + "] " + request.getStatus(), "No job log: " + e.getMessage()));
		}
	}

	@Override
	public List<Message> requestPackagePromotion(String projectName, String packageName) {
		List<Message> msgs = new ArrayList<Message>();
		Project project = projectRepository.findByName(projectName);
		DeploymentPackage deploymentPackage = findPackage(project, packageName, msgs);
		if (deploymentPackage == null) {
			return msgs;
		}
		PromoteJobRequest request = new PromoteJobRequest();
		request.setProjectName(projectName);
		request.setVersion(deploymentPackage.getPackagename());
		request.setJobPackageName(deploymentPackage.getPackageFileName());
		runHere(request, msgs, () -> ArtifactRepositoryHandlerFactory.getArtifactRepositoryType(project).promoteArchive(deploymentPackage));
		return msgs;
	}

	/**
	 * Installs the plugin jar into the server's lib folder: the uploaded file, or the artifact (the
	 * plugin's description holds its coordinates) downloaded with the user's credentials from the
	 * repository at the plugin's URL.
	 */
	@Override
	public List<Message> requestPluginInstallation(String hostname, UserDetail user, PluginRegistry plugin, OperationType operationType) {
		List<Message> msgs = new ArrayList<Message>();
		PluginJobRequest request = new PluginJobRequest();
		request.setHostName(hostname);
		request.setPluginName(plugin.getName());
		request.setPluginVersion(String.valueOf(plugin.getVersion()));
		request.setOperationType(operationType.name());
		request.setUserName(user.getUsername());
		runHere(request, msgs, () -> {
			File source = new File(plugin.getFileName() != null ? plugin.getFileName() : "");
			if (operationType != OperationType.upload) {
				MavenUtils maven = new MavenUtils(OsUtils.getTmpDir(), plugin.getUrl());
				maven.setRemoteRepositoryAuthentication(user.getUsername(), user.getPassword());
				source = new File(maven.resolve(plugin.getDescription(), String.valueOf(plugin.getVersion())));
			}
			FileServices.copy(source, new File(RapidDeployFileServices.LIB_DIR_PROP, source.getName()));
		});
		return msgs;
	}

	private interface Work {
		void run() throws Exception;
	}

	/**
	 * Runs a short job on the calling thread, storing it with its outcome.
	 */
	private void runHere(JobRequest request, List<Message> msgs, Work work) {
		if (request.getUserName() == null) {
			UserDetail user = loadCurrentUser();
			request.setUserName(user != null ? user.getUsername() : null);
		}
		request.setRequestDate(new Date());
		request.setStartDate(request.getRequestDate());
		request.setStatus(JobStatus.EXECUTING);
		jobRequestRepository.insert(request);
		try {
			work.run();
			request.setStatus(JobStatus.COMPLETED);
			msgs.add(new Message(Severity.INFO, request.getJobType(), "Job [" + request.getId() + "] completed: " + request.getDescription()));
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			request.setStatus(JobStatus.FAILED);
			msgs.add(new Message(Severity.ERROR, request.getJobType(), "Job [" + request.getId() + "] failed: " + e.getMessage(), e));
		}
		request.setEndDate(new Date());
		jobRequestRepository.save(request, false);
	}

	@Override
	public List<Message> rescheduleJob(Integer jobId, JobCron jobCron) {
		List<Message> msgs = new ArrayList<Message>();
		JobRequest request = loadRequest(jobId);
		if (request.getStatus() != JobStatus.SCHEDULED && request.getStatus() != JobStatus.REQUESTED_SCHEDULED) {
			msgs.add(new Message(Severity.ERROR, "Reschedule Job", "Job [" + jobId + "] is not scheduled."));
			return msgs;
		}
		setSchedule(request, jobCron);
		jobRequestRepository.save(request);
		msgs.add(new Message(Severity.INFO, "Reschedule Job", "Job [" + jobId + "] scheduled for " + request.getScheduledDate() + "."));
		return msgs;
	}

	@Override
	public List<Message> approveJob(Integer jobId, String username, String reason) {
		return decide(jobId, username, reason, true);
	}

	@Override
	public List<Message> rejectJob(Integer jobId, String username, String reason) {
		return decide(jobId, username, reason, false);
	}

	/**
	 * The user's decision is recorded on the job's approval. A job that every approver group
	 * approved is queued (a scheduled one waits for its date, a pipeline waiting at an approval step
	 * goes on with that step's jobs), a rejected one ends REJECTED.
	 */
	private List<Message> decide(Integer jobId, String username, String reason, boolean approved) {
		List<Message> msgs = new ArrayList<Message>();
		String title = approved ? "Approve Job" : "Reject Job";
		JobRequest request = loadRequest(jobId);
		if (!request.getStatus().isApprovalRequested()) {
			msgs.add(new Message(Severity.ERROR, title, "Job [" + jobId + "] does not wait for approval."));
			return msgs;
		}
		msgs.addAll(approvalService.decide(username, request, reason, approved));
		Approval approval = approvalService.loadApproval(request);
		if (Message.hasAnyError(msgs) || approval.isWaitingForApproval()) {
			return msgs;
		}
		request.setAuthDate(new Date());
		if (approval.isRejected()) {
			request.setStatus(JobStatus.REJECTED);
			request.setEndDate(new Date());
		} else {
			request.setAuthUserName(username);
			request.setStatus(request.getStatus() == JobStatus.REQUESTED_SCHEDULED ? JobStatus.SCHEDULED : JobStatus.QUEUED);
			request.setEndDate(null);
		}
		jobRequestRepository.save(request);
		msgs.add(new Message(Severity.INFO, title, "Job [" + jobId + "] " + (approved ? "approved" : "rejected") + " by [" + username + "]"
				+ (StringUtils.isNotBlank(reason) ? ": " + reason : ".")));
		if (request.getStatus() == JobStatus.QUEUED) {
			jobManager.submit(request);
		}
		return msgs;
	}

	@Override
	public List<Message> cancelJob(String username, Integer jobId) {
		List<Message> msgs = new ArrayList<Message>();
		JobRequest request = loadManagedRequest(jobId);
		if (request.getStatus().isFinished()) {
			msgs.add(new Message(Severity.ERROR, "Cancel Job", "Job [" + jobId + "] has already ended " + request.getStatus() + "."));
			return msgs;
		}
		if (!jobManager.cancel(jobId)) {
			request.setStatus(JobStatus.CANCELLED);
			request.setEndDate(new Date());
			jobRequestRepository.save(request);
		}
		msgs.add(new Message(Severity.INFO, "Cancel Job", "Job [" + jobId + "] cancelled by [" + username + "]."));
		return msgs;
	}

	/**
	 * A halted task goes on; a job waiting to be run by hand starts.
	 */
	@Override
	public List<Message> resumeJob(Integer jobId) {
		List<Message> msgs = new ArrayList<Message>();
		JobRequest request = loadManagedRequest(jobId);
		if (request.getStatus() == JobStatus.TASK_HALTED && jobManager.resume(jobId)) {
			msgs.add(new Message(Severity.INFO, "Resume Job", "Job [" + jobId + "] resumed."));
		} else if (request.getStatus() == JobStatus.JOB_HALTED) {
			request.setStatus(JobStatus.QUEUED);
			jobRequestRepository.save(request);
			jobManager.submit(request);
			msgs.add(new Message(Severity.INFO, "Resume Job", "Job [" + jobId + "] started."));
		} else {
			msgs.add(new Message(Severity.ERROR, "Resume Job", "Job [" + jobId + "] is not halted."));
		}
		return msgs;
	}

	/**
	 * A job waiting to be run by hand ends without running, as done.
	 */
	@Override
	public List<Message> skipJob(Integer jobId) {
		List<Message> msgs = new ArrayList<Message>();
		JobRequest request = loadRequest(jobId);
		if (request.getStatus() != JobStatus.JOB_HALTED) {
			msgs.add(new Message(Severity.ERROR, "Skip Job", "Job [" + jobId + "] does not wait to be run by hand."));
			return msgs;
		}
		request.setStatus(JobStatus.COMPLETED);
		request.setEndDate(new Date());
		jobRequestRepository.save(request);
		msgs.add(new Message(Severity.INFO, "Skip Job", "Job [" + jobId + "] skipped."));
		return msgs;
	}

	@Override
	public JobRequest rerunDeployment(List<Message> msgs, Integer jobId) {
		JobRequest request = loadRequest(jobId);
		if (!isJobReRunnable(msgs, request, false)) {
			return null;
		}
		DeploymentJobRequest deployment = (DeploymentJobRequest) request;
		return redeploy(deployment, deployment.getVersion(), msgs);
	}

	@Override
	public JobRequest rollbackJob(List<Message> msgs, Integer jobId, boolean quiet) {
		JobRequest request = loadRequest(jobId);
		if (!isJobRollbackable(msgs, request, quiet)) {
			return null;
		}
		DeploymentJobRequest deployment = (DeploymentJobRequest) request;
		return redeploy(deployment, findPreviousVersion(deployment).getVersion(), msgs);
	}

	@Override
	public String findRollbackVersion(List<Message> msgs, String projectName, String serverName, String hostname, String environmentName,
			String applicationName) {
		JobRequest last = null;
		for (JobRequest job : jobRequestRepository.findAllDeploymentsByStatus(projectName, serverName, hostname, environmentName,
				applicationName, JobStatus.getAllForPreviousJobs())) {
			if (last == null || job.getId() > last.getId()) {
				last = job;
			}
		}
		if (last == null) {
			msgs.add(new Message(Severity.ERROR, "Rollback Job", "Project [" + projectName + "] has no finished deployment to ["
					+ JobRequest.createNodeName(serverName, hostname) + "." + environmentName + "." + applicationName + "] to roll back."));
			return null;
		}
		return isJobRollbackable(msgs, last, false) ? findPreviousVersion((DeploymentJobRequest) last).getVersion() : null;
	}

	private JobRequest redeploy(DeploymentJobRequest deployment, String version, List<Message> msgs) {
		return deploy(deployment.getProjectName(), JobRequest.getServerDisplayName(deployment), deployment.getServerHostName(),
				deployment.getEnvironmentName(), deployment.getApplicationName(), version, deployment.getParentJobId(), false, false, null,
				false, true, true, null, null, deployment.getNote(), msgs, false);
	}

	/**
	 * A finished deployment can be run again.
	 */
	@Override
	public boolean isJobReRunnable(List<Message> messages, JobRequest jobRequest, boolean quiet) {
		boolean rerunnable = jobRequest instanceof DeploymentJobRequest && jobRequest.getStatus().isFinished();
		if (!rerunnable && !quiet && messages != null) {
			messages.add(new Message(Severity.ERROR, "Rerun Job", "Job [" + jobRequest.getId() + "] is not a finished deployment."));
		}
		return rerunnable;
	}

	/**
	 * A finished deployment can be rolled back when an earlier deployment of another package to the
	 * same target completed: that package is deployed again.
	 */
	@Override
	public boolean isJobRollbackable(List<Message> messages, JobRequest jobRequest, boolean quiet) {
		boolean rollbackable = isJobReRunnable(null, jobRequest, true) && findPreviousVersion((DeploymentJobRequest) jobRequest) != null;
		if (!rollbackable && !quiet && messages != null) {
			messages.add(new Message(Severity.ERROR, "Rollback Job", "Job [" + jobRequest.getId()
					+ "] has no earlier completed deployment of another package to its target."));
		}
		return rollbackable;
	}

	private DeploymentJobRequest findPreviousVersion(DeploymentJobRequest deployment) {
		DeploymentJobRequest previous = null;
		for (JobRequest job : jobRequestRepository.findAllDeploymentsByStatus(deployment.getProjectName(),
				JobRequest.getServerDisplayName(deployment), deployment.getServerHostName(), deployment.getEnvironmentName(),
				deployment.getApplicationName(), JobStatus.COMPLETED)) {
			DeploymentJobRequest candidate = (DeploymentJobRequest) job;
			if (candidate.getId() < deployment.getId() && !StringUtils.equals(candidate.getVersion(), deployment.getVersion())
					&& (previous == null || candidate.getId() > previous.getId())) {
				previous = candidate;
			}
		}
		return previous;
	}

	@Override
	public boolean hasCurrentUserHaltedJobs() {
		UserDetail user = loadCurrentUser();
		for (JobRequest request : listCurrentHaltedJobs()) {
			if (user != null && user.getUsername().equals(request.getUserName())) {
				return true;
			}
		}
		return false;
	}

	@Override
	public JobRequest loadRequest(Integer jobId) {
		return jobRequestRepository.findById(jobId);
	}

	@Override
	public JobRequest loadManagedRequest(Integer jobId) {
		JobRequest request = jobManager.getJobRequest(jobId);
		return request != null ? request : loadRequest(jobId);
	}

	/**
	 * The job's description, status (as "Job Status: NAME"), dates, user and log file.
	 */
	@Override
	public List<Message> displayJobDetails(Integer jobId) {
		List<Message> msgs = new ArrayList<Message>();
		JobRequest request = loadManagedRequest(jobId);
		msgs.add(new Message(Severity.INFO, "Job [" + jobId + "] " + request.getJobType(), request.getDescription()));
		msgs.add(new Message(Severity.INFO, "Job Status: " + request.getStatus().name(), JobStatus.getDisplayText(request.getStatus())));
		msgs.add(new Message(Severity.INFO, "Requested", request.getRequestDate() + " by " + request.getUserName()));
		if (request.getScheduledDate() != null) {
			msgs.add(new Message(Severity.INFO, "Scheduled", String.valueOf(request.getScheduledDate())));
		}
		if (request.getStartDate() != null) {
			msgs.add(new Message(Severity.INFO, "Started", String.valueOf(request.getStartDate())));
		}
		if (request.getEndDate() != null) {
			msgs.add(new Message(Severity.INFO, "Ended", String.valueOf(request.getEndDate())));
		}
		if (request.getLogfile() != null) {
			msgs.add(new Message(Severity.INFO, "Log File", request.getLogfile()));
		}
		return msgs;
	}

	@Override
	public InputStream retrieveJobLogStream(List<Message> msgs, Integer jobId) {
		JobRequest request = loadManagedRequest(jobId);
		if (StringUtils.isBlank(request.getLogfile()) || !new File(request.getLogfile()).isFile()) {
			msgs.add(new Message(Severity.WARNING, "Job Log", "Job [" + jobId + "] has no log yet."));
			return null;
		}
		try {
			return new FileInputStream(request.getLogfile());
		} catch (IOException e) {
			msgs.add(new Message(Severity.ERROR, "Job Log", "The log of job [" + jobId + "] cannot be read: " + e.getMessage(), e));
			return null;
		}
	}

	@Override
	public Collection<JobRequest> listAllCurrentJobs() {
		return sorted(jobRequestRepository.findAllByStatus(JobStatus.getAllForQueuedJobs()));
	}

	@Override
	public Collection<JobRequest> listCurrentRunningJobs() {
		return sorted(jobRequestRepository.findAllByStatus(JobStatus.STARTING, JobStatus.EXECUTING, JobStatus.REQUESTED_EXECUTING));
	}

	@Override
	public Collection<JobRequest> listCurrentHaltedJobs() {
		return sorted(jobRequestRepository.findAllByStatus(JobStatus.TASK_HALTED, JobStatus.JOB_HALTED));
	}

	@Override
	public Collection<JobRequest> listAllScheduledJobs() {
		return sorted(jobRequestRepository.findAllScheduledJobs());
	}

	@Override
	public Collection<JobRequest> listAllDeploymentScheduledJobs() {
		List<JobRequest> jobs = new ArrayList<JobRequest>();
		for (JobRequest request : listAllScheduledJobs()) {
			if (request instanceof DeploymentJobRequest) {
				jobs.add(request);
			}
		}
		return jobs;
	}

	@Override
	public Collection<JobRequest> listAllPipelineScheduledJobs() {
		List<JobRequest> jobs = new ArrayList<JobRequest>();
		for (JobRequest request : listAllScheduledJobs()) {
			if (request instanceof PipelineJobRequest) {
				jobs.add(request);
			}
		}
		return jobs;
	}

	@Override
	public Collection<JobRequest> listAllOtherScheduledJobs() {
		List<JobRequest> jobs = new ArrayList<JobRequest>();
		for (JobRequest request : listAllScheduledJobs()) {
			if (!(request instanceof DeploymentJobRequest) && !(request instanceof PipelineJobRequest)) {
				jobs.add(request);
			}
		}
		return jobs;
	}

	@Override
	public Collection<JobRequest> listAllLatestDeployedTargetJobs() {
		return jobRequestRepository.listAllLatestDeployedTargetJobs(JobStatus.COMPLETED);
	}

	@Override
	public Collection<JobRequest> listDeploymentJobsForTargetsVisualization(String projectName) {
		return jobRequestRepository.listLatestDeployedTargetJobsByProject(projectName, JobStatus.COMPLETED);
	}

	@Override
	public Collection<JobRequest> listCurrentJobs(String projectName, String serverName, String environmentName, String applicationName) {
		return listDeployments(projectName, serverName, environmentName, applicationName, JobStatus.getAllForQueuedJobs());
	}

	@Override
	public Collection<JobRequest> listPreviousJobs(String projectName, String serverName, String environmentName, String applicationName) {
		return listDeployments(projectName, serverName, environmentName, applicationName, JobStatus.getAllForPreviousJobs());
	}

	/**
	 * The deployments of the project (of the server, installation and configuration when given) in
	 * the statuses, newest first.
	 */
	private List<JobRequest> listDeployments(String projectName, String serverName, String environmentName, String applicationName,
			JobStatus... statuses) {
		List<JobRequest> jobs = new ArrayList<JobRequest>();
		for (JobRequest request : jobRequestRepository.findAllDeploymentsByStatus(projectName, null, null, environmentName, applicationName,
				statuses)) {
			if (StringUtils.isBlank(serverName) || serverName.equals(JobRequest.getServerDisplayName(request))) {
				jobs.add(request);
			}
		}
		return sorted(jobs);
	}

	@Override
	public Collection<JobRequest> listByCriteria(DeploymentJobRequest criteria) {
		return jobRequestRepository.listByCriteria(criteria, new JpaSelectHelper());
	}

	@Override
	public List<JobRequest> retrieveByLazyDataModelParams(int first, int pageSize, String sortField, SortOrder sortOrder,
			Map<String, Object> filters, String keyField, String joinClause, String whereClause, Map<String, Object> whereParams) {
		return jobRequestRepository.findByPrimeFacesLazyDataModelParameters(first, pageSize, sortField, sortOrder, filters, keyField,
				joinClause, whereClause, whereParams);
	}

	@Override
	public Long countAllByLazyDataModelParams(Map<String, Object> filters, String keyField, String joinClause, String whereClause,
			Map<String, Object> whereParams) {
		return jobRequestRepository.countAllByPrimeFacesLazyDataModelParameters(filters, keyField, joinClause, whereClause, whereParams);
	}

	@Override
	public JobRequest fetchEntry(Integer id) {
		return jobRequestRepository.findById(id);
	}

	private static List<JobRequest> sorted(Collection<JobRequest> requests) {
		List<JobRequest> list = new ArrayList<JobRequest>(requests);
		list.sort(Comparator.comparing(JobRequest::getId).reversed());
		return list;
	}
}
