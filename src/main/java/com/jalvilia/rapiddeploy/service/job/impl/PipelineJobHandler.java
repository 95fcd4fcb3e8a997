package com.jalvilia.rapiddeploy.service.job.impl;

import com.jalvilia.rapiddeploy.domain.Message;
import com.jalvilia.rapiddeploy.domain.deploy.OsType;
import com.jalvilia.rapiddeploy.domain.deploy.Server;
import com.jalvilia.rapiddeploy.domain.deploy.pojo.DeploymentPackage;
import com.jalvilia.rapiddeploy.domain.file.FileInfo;
import com.jalvilia.rapiddeploy.domain.job.JobData;
import com.jalvilia.rapiddeploy.domain.job.JobRequest;
import com.jalvilia.rapiddeploy.domain.job.JobStatus;
import com.jalvilia.rapiddeploy.domain.job.JobTransferObject;
import com.jalvilia.rapiddeploy.domain.job.JobVariable;
import com.jalvilia.rapiddeploy.domain.job.PipelineJobRequest;
import com.jalvilia.rapiddeploy.domain.jobplan.AbstractJob;
import com.jalvilia.rapiddeploy.domain.jobplan.AbstractStepAction;
import com.jalvilia.rapiddeploy.domain.jobplan.ApprovalStepAction;
import com.jalvilia.rapiddeploy.domain.jobplan.CommandRunStepAction;
import com.jalvilia.rapiddeploy.domain.jobplan.DeployAgentStepAction;
import com.jalvilia.rapiddeploy.domain.jobplan.DeployJavaStepAction;
import com.jalvilia.rapiddeploy.domain.jobplan.FileCheckStepAction;
import com.jalvilia.rapiddeploy.domain.jobplan.JobPlanExecStepAction;
import com.jalvilia.rapiddeploy.domain.jobplan.JobPlanExecutionPolicy;
import com.jalvilia.rapiddeploy.domain.jobplan.ManualStepAction;
import com.jalvilia.rapiddeploy.domain.jobplan.OrchestrationJob;
import com.jalvilia.rapiddeploy.domain.jobplan.Pipeline;
import com.jalvilia.rapiddeploy.domain.jobplan.PipelineStep;
import com.jalvilia.rapiddeploy.domain.jobplan.RestCallStepAction;
import com.jalvilia.rapiddeploy.domain.jobplan.RestServiceParam;
import com.jalvilia.rapiddeploy.domain.jobplan.ServerRestartStepAction;
import com.jalvilia.rapiddeploy.domain.jobplan.TaskStepAction;
import com.jalvilia.rapiddeploy.domain.jobplan.VariableCheckStepAction;
import com.jalvilia.rapiddeploy.domain.log.MessageListLog;
import com.jalvilia.rapiddeploy.domain.plugin.IPluginPipelineStep;
import com.jalvilia.rapiddeploy.domain.plugin.IPluginTransport;
import com.jalvilia.rapiddeploy.domain.security.UserDetail;
import com.jalvilia.rapiddeploy.domain.task.xjc.MvParam;
import com.jalvilia.rapiddeploy.domain.task.xjc.MvTask;
import com.jalvilia.rapiddeploy.exceptions.ApprovalException;
import com.jalvilia.rapiddeploy.exceptions.ProgressLockedException;
import com.jalvilia.rapiddeploy.exceptions.RapidDeployException;
import com.jalvilia.rapiddeploy.plugins.transport.remoting.server.JobRunner;
import com.jalvilia.rapiddeploy.repository.admin.ServerRepository;
import com.jalvilia.rapiddeploy.repository.job.JobRequestRepository;
import com.jalvilia.rapiddeploy.repository.security.UserDetailRepository;
import com.jalvilia.rapiddeploy.service.approval.ApprovalService;
import com.jalvilia.rapiddeploy.service.deploy.DeploymentPackageService;
import com.jalvilia.rapiddeploy.service.deploy.subjects.SubjectDeploymentLifeCycle;
import com.jalvilia.rapiddeploy.service.job.JobCommand;
import com.jalvilia.rapiddeploy.service.job.JobHandler;
import com.jalvilia.rapiddeploy.service.job.JobManager;
import com.jalvilia.rapiddeploy.service.job.JobService;
import com.jalvilia.rapiddeploy.service.jobplan.JobPlanService;
import com.jalvilia.rapiddeploy.service.plugin.hostname.ServerHostnameHelper;
import com.jalvilia.rapiddeploy.service.plugin.transport.TransportHandlerFactory;
import com.jalvilia.rapiddeploy.utilities.io.FileServices;
import com.jalvilia.rapiddeploy.utilities.os.OsUtils;
import com.jalvilia.rapiddeploy.utilities.progress.PipelineProgressMonitor;
import com.jalvilia.rapiddeploy.utilities.progress.ProgressMonitor;
import com.jalvilia.rapiddeploy.utilities.spring.AppContext;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.text.StringEscapeUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.concurrent.DelegatingSecurityContextExecutorService;
import org.springframework.security.core.context.SecurityContextHolder;

/**
 * Runs the pipeline of a job plan run, step by step, as the user who asked for the run. A step
 * runs its action (checked first by its step plugin; a task step runs its task on this server),
 * then its chains of jobs side by side (the jobs of a chain one after the other);
 * the deployments and plans it starts are child jobs of the run. A failed step starts its failure
 * pipeline and stops the run unless the pipeline goes on after failures; a step that waits (for
 * an approval, or for a user to carry on) stops the run, which is submitted again to go on with
 * that step's jobs. Each step writes "Executing Pipeline Step #n" to the run's log, which is how far
 * the run has gone.
 */
public class PipelineJobHandler implements JobHandler<PipelineJobRequest>, JobCommand {

	private static final Log log = LogFactory.getLog(PipelineJobHandler.class);

	public static final String PIPELINE_STEP_STRING = "Executing Pipeline Step #";
	private static final String LATEST_VERSION = "LATEST VERSION";
	private static final String NEW_VERSION = "NEW VERSION";
	private static final String ROLLBACK = "ROLLBACK";

	private static final long POLL_MILLIS = 1000;

	private enum Outcome {
		DONE, SKIPPED, FAILED, WAITS_APPROVAL, WAITS_USER
	}

	private final PipelineJobRequest jobRequest;
	private final ProgressMonitor progressMonitor = new ProgressMonitor();
	private final List<SubjectDeploymentLifeCycle> subscribers = new CopyOnWriteArrayList<>();
	private final Set<Integer> childJobIds = new HashSet<>();
	private volatile boolean cancelled;
	private File logFile;

	public PipelineJobHandler(PipelineJobRequest jobRequest) {
		this.jobRequest = jobRequest;
	}

	public PipelineJobRequest getJobRequest() {
		return jobRequest;
	}

	/**
	 * A PIPELINE_STEP monitor per step, with a JOB monitor per job run for it, then a
	 * FAILURE_PIPELINE monitor per failure pipeline the run started.
	 */
	@Override
	public List<ProgressMonitor> getProgressMonitors() {
		List<ProgressMonitor> monitors = new ArrayList<>();
		Pipeline pipeline = jobRequest.getJobData() != null ? jobRequest.getJobData().getPipeline() : null;
		if (pipeline == null) {
			return monitors;
		}
		for (PipelineStep step : pipeline.getSteps()) {
			PipelineProgressMonitor stepMonitor = new PipelineProgressMonitor("PIPELINE_STEP", null);
			stepMonitor.setSkipped(step.isSkipped());
			for (AbstractJob job : step.getAllJobs()) {
				for (Integer jobId : job.getJobIds()) {
					stepMonitor.getChildMonitors().add(new PipelineProgressMonitor("JOB", jobId));
				}
			}
			monitors.add(stepMonitor);
		}
		if (jobRequest.getId() != null && AppContext.get() != null) {
			for (JobRequest child : getJobRequestRepository().findParentJobs(jobRequest.getId())) {
				if (child instanceof PipelineJobRequest && ((PipelineJobRequest) child).getFailurePipelineName() != null) {
					monitors.add(new PipelineProgressMonitor("FAILURE_PIPELINE", child.getId()));
				}
			}
		}
		return monitors;
	}

	/**
	 * A new run of the pipeline, with the failure pipelines among the given ones that it or its
	 * rollback pipeline refers to, as the current user asks for it.
	 */
	public static PipelineJobRequest createRequest(String jobPlanId, String jobPlanName, Pipeline pipeline, Collection<Pipeline> failurePipelines,
			String userName, String note, Integer parentJobId) {
		PipelineJobRequest request = new PipelineJobRequest();
		request.setJobPlanId(jobPlanId);
		request.setJobPlanName(jobPlanName);
		request.setFailurePipelineName(pipeline.isFailure() ? pipeline.getFailureName() : null);
		request.setUserName(userName);
		request.setNote(note);
		request.setParentJobId(parentJobId);
		request.setRequestDate(new Date());
		JobData jobData = new JobData();
		jobData.setPipeline(pipeline);
		Set<String> names = new HashSet<>(pipeline.findAllFailurePipelineNames());
		if (pipeline.hasRollbackPipeline()) {
			names.addAll(pipeline.getRollbackPipeline().findAllFailurePipelineNames());
		}
		for (Pipeline failurePipeline : failurePipelines) {
			if (failurePipeline.isFailure() && names.contains(failurePipeline.getFailureName())) {
				jobData.getFailurePipelines().add(failurePipeline);
			}
		}
		request.setJobData(jobData);
		return request;
	}

	@Override
	public void init() {
		if (StringUtils.isBlank(jobRequest.getLogfile())) {
			jobRequest.setLogfile(OsUtils.getMvHome() + File.separator + "logs" + File.separator + "jobplan-"
					+ StringUtils.defaultString(jobRequest.getJobPlanId()) + "-" + jobRequest.getId() + ".log");
		}
		logFile = new File(jobRequest.getLogfile());
		logFile.getParentFile().mkdirs();
	}

	@Override
	public void begin() {
		Thread thread = new Thread(this::run, "PipelineRunner-JOBID_" + jobRequest.getId());
		thread.setDaemon(true);
		thread.start();
	}

	@Override
	public void cancel() {
		cancelled = true;
		progressMonitor.lock();
	}

	@Override
	public File logFile() {
		return logFile;
	}

	/**
	 * A run goes on after a wait by being submitted again, not through its command.
	 */
	@Override
	public void resume() {
	}

	@Override
	public void addSubscriber(SubjectDeploymentLifeCycle subscriber) {
		subscribers.add(subscriber);
	}

	@Override
	public ProgressMonitor progressMonitor() {
		return progressMonitor;
	}

	/**
	 * Runs the steps not run yet and tells the subscribers how the run ends for now.
	 */
	void run() {
		JobStatus status = JobStatus.FAILED;
		try {
			SecurityContextHolder.getContext().setAuthentication(authenticate());
			status = runSteps();
		} catch (ProgressLockedException e) {
			status = JobStatus.CANCELLED;
		} catch (Throwable e) {
			log.error("Pipeline job [" + jobRequest.getId() + "] failed: " + e.getMessage(), e);
			write("Pipeline FAILED: " + e);
		} finally {
			if (cancelled) {
				status = JobStatus.CANCELLED;
				for (Integer childJobId : childJobIds) {
					getJobService().cancelJob(jobRequest.getUserName(), childJobId);
				}
			}
			write("Pipeline job [" + jobRequest.getId() + "] " + JobStatus.getDisplayText(status) + ".");
			save();
			SecurityContextHolder.clearContext();
			for (SubjectDeploymentLifeCycle subscriber : subscribers) {
				subscriber.executionFinished(status);
			}
		}
	}

	private UsernamePasswordAuthenticationToken authenticate() {
		UserDetail user = AppContext.get().getBean(UserDetailRepository.class).loadUserDetailByUsername(jobRequest.getUserName(), true);
		return new UsernamePasswordAuthenticationToken(user, null, user.getAuthorities());
	}

	private JobStatus runSteps() throws Exception {
		Pipeline pipeline = jobRequest.getJobData().getPipeline();
		List<PipelineStep> steps = pipeline.getSteps();
		int executed = countExecutedSteps();
		if (executed == 0) {
			waitForEarlierRuns(pipeline);
		}
		// a run goes on after a wait with the jobs of the step that waited
		int first = Math.max(executed - 1, 0);
		progressMonitor.increase(100f * first / Math.max(1, steps.size()));
		// a step that failed before a wait still makes the run fail
		boolean failed = executed > 0 && Pattern.compile("Pipeline Step #\\d+ FAILED\\.").matcher(FileServices.readFileAsString(logFile)).find();
		for (int index = first; index < steps.size(); index++) {
			PipelineStep step = steps.get(index);
			boolean waited = index < executed;
			if (!waited) {
				write(PIPELINE_STEP_STRING + (index + 1) + describe(step.getAction()));
			}
			Outcome outcome = step.isSkipped() ? Outcome.SKIPPED : waited ? Outcome.DONE : runAction(step.getAction());
			if (outcome == Outcome.DONE) {
				outcome = runJobs(step);
			}
			switch (outcome) {
			case WAITS_APPROVAL:
				return JobStatus.REQUESTED_EXECUTING;
			case WAITS_USER:
				return JobStatus.JOB_HALTED;
			case SKIPPED:
				step.setSkipped(true);
				write("Pipeline Step #" + (index + 1) + "...SKIPPED");
				break;
			case FAILED:
				write("Pipeline Step #" + (index + 1) + " FAILED.");
				if (step.hasFailurePipeline()) {
					startFailurePipeline(step.getFailurePipelineName());
				}
				failed = true;
				if (!pipeline.isContinueOnFailure()) {
					return JobStatus.FAILED;
				}
				break;
			default:
				break;
			}
			save();
			progressMonitor.increase(100f / steps.size());
		}
		progressMonitor.completed();
		return failed ? JobStatus.FAILED : JobStatus.COMPLETED;
	}

	/**
	 * The steps an earlier part of this run began: the step markers in the run's log.
	 */
	private int countExecutedSteps() throws IOException {
		if (!logFile.isFile()) {
			return 0;
		}
		return StringUtils.countMatches(FileServices.readFileAsString(logFile), PIPELINE_STEP_STRING);
	}

	/**
	 * Runs of a sequential plan wait for the runs of the plan that were asked for before.
	 */
	private void waitForEarlierRuns(Pipeline pipeline) throws InterruptedException {
		if (pipeline.getJobPlan() == null || pipeline.getJobPlan().getExecutionPolicy() != JobPlanExecutionPolicy.Sequential) {
			return;
		}
		boolean waited = false;
		while (hasEarlierRun()) {
			if (!waited) {
				write("Waiting for the earlier runs of job plan [" + jobRequest.getJobPlanName() + "] to finish.");
				waited = true;
			}
			pause();
		}
	}

	private boolean hasEarlierRun() {
		for (JobRequest other : getJobRequestRepository().findAllByStatus(JobStatus.getAllForQueuedJobs())) {
			if (other instanceof PipelineJobRequest && other.getId() < jobRequest.getId()
					&& Objects.equals(((PipelineJobRequest) other).getJobPlanId(), jobRequest.getJobPlanId())) {
				return true;
			}
		}
		return false;
	}

	private String describe(AbstractStepAction action) {
		IPluginPipelineStep plugin = findPlugin(action);
		return plugin != null ? " - " + plugin.getShortInfo(action).replace('\n', ' ') : "";
	}

	private IPluginPipelineStep findPlugin(AbstractStepAction action) {
		if (action != null) {
			for (IPluginPipelineStep plugin : getJobPlanService().getAllStepPlugins()) {
				if (plugin.isPluginType(action)) {
					return plugin;
				}
			}
		}
		return null;
	}

	private Outcome runAction(AbstractStepAction action) throws Exception {
		if (action == null) {
			return Outcome.DONE;
		}
		IPluginPipelineStep plugin = findPlugin(action);
		if (plugin != null) {
			List<Message> msgs = plugin.validateAction(action);
			if (Message.hasAnyError(msgs)) {
				write(msgs);
				return Outcome.FAILED;
			}
		}
		if (action instanceof ApprovalStepAction) {
			return requestApproval((ApprovalStepAction) action);
		} else if (action instanceof ManualStepAction) {
			ManualStepAction manual = (ManualStepAction) action;
			write("Waiting for a member of group [" + manual.getSecurityGroup() + "] to carry on: " + StringUtils.defaultString(manual.getNotificationMessage()));
			return Outcome.WAITS_USER;
		} else if (action instanceof VariableCheckStepAction) {
			return checkVariable((VariableCheckStepAction) action);
		} else if (action instanceof CommandRunStepAction) {
			return runCommand((CommandRunStepAction) action);
		} else if (action instanceof DeployAgentStepAction) {
			DeployAgentStepAction deployAgent = (DeployAgentStepAction) action;
			for (String hostname : getHostnames(deployAgent.getServerName())) {
				if (!succeeded(getTransport(deployAgent.getServerName()).deployAgent(hostname))
						|| deployAgent.isStartAgent() && !succeeded(getTransport(deployAgent.getServerName()).startAgent(hostname))) {
					return Outcome.FAILED;
				}
			}
			return Outcome.DONE;
		} else if (action instanceof DeployJavaStepAction) {
			String serverName = ((DeployJavaStepAction) action).getServerName();
			for (String hostname : getHostnames(serverName)) {
				if (!succeeded(getTransport(serverName).deployJava(hostname))) {
					return Outcome.FAILED;
				}
			}
			return Outcome.DONE;
		} else if (action instanceof ServerRestartStepAction) {
			return restartServer((ServerRestartStepAction) action);
		} else if (action instanceof FileCheckStepAction) {
			return checkFile((FileCheckStepAction) action);
		} else if (action instanceof RestCallStepAction) {
			return callRest((RestCallStepAction) action);
		} else if (action instanceof JobPlanExecStepAction) {
			return runJobPlan((JobPlanExecStepAction) action);
		} else if (action instanceof TaskStepAction) {
			return runTask(((TaskStepAction) action).getTask());
		}
		write("Step action [" + action.getClass().getSimpleName() + "] cannot run on this server.");
		return Outcome.FAILED;
	}

	private Outcome requestApproval(ApprovalStepAction action) {
		try {
			getApprovalService().requestApproval(jobRequest, action);
		} catch (ApprovalException e) {
			write(e.getMessage());
			return Outcome.FAILED;
		}
		write("Waiting for approval [" + action.getRequestName() + "] of group [" + action.getSecurityGroupName() + "].");
		return Outcome.WAITS_APPROVAL;
	}

	private Outcome checkVariable(VariableCheckStepAction action) {
		String value = null;
		for (JobVariable variable : jobRequest.getJobData().getVariables()) {
			if (variable.getName().equals(action.getVariableName())) {
				value = variable.getValue();
			}
		}
		write("Job variable [" + action.getVariableName() + "] is [" + value + "].");
		if (action.getSkipValue() != null && action.getSkipValue().equals(value)) {
			return Outcome.SKIPPED;
		}
		if (action.getErrorValue() != null && action.getErrorValue().equals(value)
				|| action.getSuccessValue() != null && !action.getSuccessValue().equals(value)) {
			return Outcome.FAILED;
		}
		return Outcome.DONE;
	}

	private Outcome runCommand(CommandRunStepAction action) throws Exception {
		Outcome outcome = Outcome.DONE;
		for (String hostname : getHostnames(action.getServerName())) {
			List<Message> msgs = new ArrayList<>();
			String output = getTransport(action.getServerName()).executeCommandOnTarget(hostname, msgs, action.getCommandAndArgs());
			write(msgs);
			write(StringUtils.defaultString(output));
			outcome = matchResponse(StringUtils.defaultString(output), action.getSuccessString(), action.getErrorString(), action.getSkipString());
			if (outcome != Outcome.DONE || Message.hasAnyError(msgs)) {
				return Message.hasAnyError(msgs) ? Outcome.FAILED : outcome;
			}
		}
		return outcome;
	}

	/**
	 * Skip and error texts found in the response decide first; a success text must be found.
	 */
	private static Outcome matchResponse(String response, String success, String error, String skip) {
		if (StringUtils.isNotEmpty(skip) && response.contains(skip)) {
			return Outcome.SKIPPED;
		}
		if (StringUtils.isNotEmpty(error) && response.contains(error) || StringUtils.isNotEmpty(success) && !response.contains(success)) {
			return Outcome.FAILED;
		}
		return Outcome.DONE;
	}

	private Outcome restartServer(ServerRestartStepAction action) throws Exception {
		Server server = AppContext.get().getBean(ServerRepository.class).findByName(action.getServerName());
		String command = server != null && OsType.WINDOWS.toString().equalsIgnoreCase(server.getProduct()) ? "shutdown /r /t 0" : "shutdown -r now";
		for (String hostname : getHostnames(action.getServerName())) {
			List<Message> msgs = new ArrayList<>();
			getTransport(action.getServerName()).executeCommandOnTarget(hostname, msgs, command);
			write(msgs);
			if (action.getPortNumber() == null || action.getPortNumber() <= 0) {
				continue;
			}
			long end = System.currentTimeMillis() + 1000L * (action.getCheckServerUpTimeout() == null ? 0 : action.getCheckServerUpTimeout());
			while (isListening(hostname, action.getPortNumber()) && System.currentTimeMillis() <= end) {
				pause();
			}
			while (!isListening(hostname, action.getPortNumber())) {
				if (System.currentTimeMillis() > end) {
					write("Server [" + hostname + "] does not listen on port [" + action.getPortNumber() + "].");
					return Outcome.FAILED;
				}
				pause();
			}
		}
		return Outcome.DONE;
	}

	private static boolean isListening(String hostname, int port) {
		try (Socket socket = new Socket()) {
			socket.connect(new InetSocketAddress(hostname, port), (int) POLL_MILLIS);
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Polls the file until it changes (in what the action checks) from how it was at the first
	 * poll, at most the number of tries.
	 */
	private Outcome checkFile(FileCheckStepAction action) throws Exception {
		List<String> hostnames = getHostnames(action.getServerName());
		IPluginTransport transport = getTransport(action.getServerName());
		List<FileInfo> firsts = new ArrayList<>();
		for (String hostname : hostnames) {
			firsts.add(transport.retrieveFileInformation(hostname, action.getFullPath(), action.isCheckSizeChange(), action.isCheckDateChange(),
					action.isCheckContentChange()));
		}
		for (int tries = 0; tries < action.getNumberOfTries(); tries++) {
			sleep(action.getPollingInterval(), action.getPollingIntervalMode());
			boolean changed = true;
			for (int index = 0; index < hostnames.size(); index++) {
				FileInfo now = transport.retrieveFileInformation(hostnames.get(index), action.getFullPath(), action.isCheckSizeChange(),
						action.isCheckDateChange(), action.isCheckContentChange());
				FileInfo first = firsts.get(index);
				changed &= now.isExist() && (!first.isExist() || action.isCheckSizeChange() && !Objects.equals(first.getSize(), now.getSize())
						|| action.isCheckDateChange() && !Objects.equals(first.getLastChanged(), now.getLastChanged())
						|| action.isCheckContentChange() && !Objects.equals(first.getCheckSum(), now.getCheckSum()));
			}
			if (changed) {
				write("File [" + action.getFullPath() + "] changed.");
				return Outcome.DONE;
			}
		}
		write("File [" + action.getFullPath() + "] did not change.");
		return Outcome.FAILED;
	}

	/**
	 * Calls the service until its response holds the expected, failure or skip text, at most the
	 * number of tries.
	 */
	private Outcome callRest(RestCallStepAction action) throws Exception {
		StringBuilder query = new StringBuilder();
		for (RestServiceParam param : action.getQueryParams()) {
			query.append(query.length() == 0 ? "?" : "&").append(encode(param.getKey())).append('=').append(encode(param.getValue()));
		}
		StringBuilder form = new StringBuilder();
		for (RestServiceParam param : action.getPostParams()) {
			form.append(form.length() == 0 ? "" : "&").append(encode(param.getKey())).append('=').append(encode(param.getValue()));
		}
		HttpRequest.Builder builder = HttpRequest.newBuilder(URI.create(action.getRestServiceUrl() + query))
				.method(StringUtils.defaultIfBlank(action.getRestHttpMethod(), "GET").toUpperCase(),
						form.length() == 0 ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(form.toString()));
		if (StringUtils.isNotBlank(action.getRequestContentType())) {
			builder.header("Content-Type", action.getRequestContentType());
		}
		for (RestServiceParam param : action.getHeaderParams()) {
			builder.header(param.getKey(), param.getValue());
		}
		int tries = action.getNumberOfTries() == null || action.getNumberOfTries() < 1 ? 1 : action.getNumberOfTries();
		for (int count = 1; ; count++) {
			HttpResponse<String> response;
			try {
				response = HttpClient.newHttpClient().send(builder.build(), HttpResponse.BodyHandlers.ofString());
			} catch (IOException e) {
				write("REST call [" + action.getRestServiceUrl() + "] failed: " + e);
				if (count >= tries) {
					return Outcome.FAILED;
				}
				sleep(action.getPollingInterval(), action.getPollingIntervalMode());
				continue;
			}
			write("REST call [" + action.getRestServiceUrl() + "] answered " + response.statusCode() + ": " + response.body());
			String body = StringUtils.defaultString(response.body());
			if (StringUtils.isNotEmpty(action.getExpectedSkipResponse()) && body.contains(action.getExpectedSkipResponse())) {
				return Outcome.SKIPPED;
			}
			if (StringUtils.isNotEmpty(action.getExpectedFailureResponse()) && body.contains(action.getExpectedFailureResponse())) {
				return Outcome.FAILED;
			}
			if (StringUtils.isEmpty(action.getExpectedResponse()) ? response.statusCode() < 400 : body.contains(action.getExpectedResponse())) {
				return Outcome.DONE;
			}
			if (count >= tries) {
				return Outcome.FAILED;
			}
			sleep(action.getPollingInterval(), action.getPollingIntervalMode());
		}
	}

	private static String encode(String value) {
		return URLEncoder.encode(StringUtils.defaultString(value), StandardCharsets.UTF_8);
	}

	private Outcome runJobPlan(JobPlanExecStepAction action) throws Exception {
		List<Integer> runIds;
		synchronized (childJobIds) {
			Set<Integer> before = findChildJobIds();
			List<Message> msgs = getJobPlanService().runJobPlan(action.getJobPlanId(), jobRequest.getNote(), String.valueOf(jobRequest.getId()));
			write(msgs);
			runIds = newChildJobIds(before);
			if (Message.hasAnyError(msgs) || runIds.isEmpty()) {
				return Outcome.FAILED;
			}
		}
		if (action.isAsyncExecution()) {
			return Outcome.DONE;
		}
		boolean completed = true;
		for (Integer runId : runIds) {
			completed &= waitForJob(runId) == JobStatus.COMPLETED;
		}
		return completed ? Outcome.DONE : Outcome.FAILED;
	}

	/**
	 * Runs the task on this server as an orchestration of its own; the run's job variables go in
	 * and come back.
	 */
	private Outcome runTask(MvTask task) throws Exception {
		StringBuilder xml = new StringBuilder("<batchDefinition><tasks><task name=\"").append(StringEscapeUtils.escapeXml10(task.getName()))
				.append("\" class=\"").append(StringEscapeUtils.escapeXml10(task.getClazz())).append("\">");
		for (MvParam param : task.getParameter()) {
			xml.append("<parameter name=\"").append(StringEscapeUtils.escapeXml10(param.getName())).append("\">")
					.append(StringEscapeUtils.escapeXml10(param.getValue())).append("</parameter>");
		}
		xml.append("</task></tasks></batchDefinition>");
		File definition = File.createTempFile("pipeline-task", ".xml");
		File jobData = File.createTempFile("pipeline-task", ".data");
		try {
			FileServices.setContents(definition, xml.toString());
			JobTransferObject transfer = new JobTransferObject();
			transfer.setJobVariables(new ArrayList<>(jobRequest.getJobData().getVariables()));
			FileServices.writeObject(jobData, transfer);
			int rc = new JobRunner("pipeline-" + jobRequest.getId(), null).main(new String[] { "definition=" + definition, "log4j=none",
					"name=pipeline-" + jobRequest.getId(), "job-data=" + jobData });
			addVariables(new ArrayList<>(((JobTransferObject) FileServices.readObject(jobData)).getJobVariables()));
			write("Task [" + task.getName() + "] ended with return code " + rc + ".");
			return rc == 0 ? Outcome.DONE : Outcome.FAILED;
		} finally {
			FileServices.delete(definition);
			FileServices.delete(jobData);
		}
	}

	/**
	 * Runs the chains of the step side by side; the step fails when a chain stopped at a failed job.
	 */
	private Outcome runJobs(PipelineStep step) throws Exception {
		if (step.getFirstJobs().isEmpty()) {
			return Outcome.DONE;
		}
		ExecutorService executor = new DelegatingSecurityContextExecutorService(Executors.newFixedThreadPool(step.getFirstJobs().size()),
				SecurityContextHolder.getContext());
		try {
			List<Future<Boolean>> chains = new ArrayList<>();
			for (AbstractJob first : step.getFirstJobs()) {
				chains.add(executor.submit(() -> runChain(first)));
			}
			boolean completed = true;
			for (Future<Boolean> chain : chains) {
				completed &= chain.get();
			}
			return completed ? Outcome.DONE : Outcome.FAILED;
		} finally {
			executor.shutdownNow();
		}
	}

	private boolean runChain(AbstractJob first) throws Exception {
		for (AbstractJob job = first; job != null; job = job.getNextJob()) {
			if (!runJob(job)) {
				if (job.hasFailurePipeline()) {
					startFailurePipeline(job.getFailurePipelineName());
				}
				if (!job.isContinueOnFailure()) {
					return false;
				}
				write("Job of project [" + job.getProjectName() + "] failed...CONTINUING ON ERROR.");
			}
		}
		return true;
	}

	/**
	 * Asks for the deployment of the job on each host of its server (or the promotion of its
	 * package), then waits for the deployments to end; their job variables become the run's.
	 */
	private boolean runJob(AbstractJob job) throws Exception {
		if (!(job instanceof OrchestrationJob)) {
			List<Message> msgs = getJobService().requestPackagePromotion(job.getProjectName(), LATEST_VERSION.equals(job.getVersion()) ? null : job.getVersion());
			write(msgs);
			return !Message.hasAnyError(msgs);
		}
		OrchestrationJob orchestrationJob = (OrchestrationJob) job;
		List<Integer> jobIds;
		List<Message> msgs = new ArrayList<>();
		// the plan editor's choices: the project's latest package, a new package of its current
		// files, or (per host) the package that a rollback of the target's last deployment deploys
		String version = LATEST_VERSION.equals(job.getVersion()) ? null : job.getVersion();
		if (NEW_VERSION.equals(version)) {
			DeploymentPackage created = getDeploymentPackageService().createNewDeploymentPackage(job.getProjectName(),
					(UserDetail) SecurityContextHolder.getContext().getAuthentication().getPrincipal(),
					new MessageListLog("New Package Creation", msgs), true);
			if (created == null) {
				write(msgs);
				return false;
			}
			version = created.getPackagename();
		}
		synchronized (childJobIds) {
			Set<Integer> before = findChildJobIds();
			for (String hostname : getHostnames(orchestrationJob.getServerName())) {
				String hostVersion = !ROLLBACK.equals(version) ? version : getJobService().findRollbackVersion(msgs, job.getProjectName(),
						orchestrationJob.getServerName(), hostname, orchestrationJob.getEnvironmentName(), orchestrationJob.getApplicationName());
				if (hostVersion == null && version != null) {
					continue;
				}
				getJobService().requestDeployment(job.getProjectName(), orchestrationJob.getServerName(), hostname,
						orchestrationJob.getEnvironmentName(), orchestrationJob.getApplicationName(), hostVersion, jobRequest.getId(),
						job.isContinueOnFailure(), job.isManualExecution(), job.getManualTimeout(), job.isContinueOnTimeout(), false, false,
						orchestrationJob.getLateProperties(), orchestrationJob.getCredentials(),
						StringUtils.defaultIfBlank(job.getNote(), jobRequest.getNote()), msgs, false);
			}
			write(msgs);
			jobIds = newChildJobIds(before);
			job.getJobIds().addAll(jobIds);
			save();
			if (Message.hasAnyError(msgs) || jobIds.isEmpty()) {
				return false;
			}
		}
		boolean completed = true;
		for (Integer jobId : jobIds) {
			completed &= waitForJob(jobId) == JobStatus.COMPLETED;
			JobRequest child = getJobRequestRepository().findById(jobId);
			if (child.getJobData() != null) {
				addVariables(child.getJobData().getVariables());
			}
		}
		return completed;
	}

	private synchronized void addVariables(List<JobVariable> variables) {
		List<JobVariable> runVariables = jobRequest.getJobData().getVariables();
		for (JobVariable variable : variables) {
			runVariables.removeIf(known -> known.getName().equals(variable.getName()));
			runVariables.add(variable);
		}
	}

	private Set<Integer> findChildJobIds() {
		Set<Integer> ids = new HashSet<>();
		for (JobRequest child : getJobRequestRepository().findParentJobs(jobRequest.getId())) {
			ids.add(child.getId());
		}
		return ids;
	}

	private List<Integer> newChildJobIds(Set<Integer> before) {
		List<Integer> ids = new ArrayList<>(findChildJobIds());
		ids.removeAll(before);
		ids.sort(null);
		childJobIds.addAll(ids);
		return ids;
	}

	private JobStatus waitForJob(Integer jobId) throws InterruptedException {
		JobStatus status;
		while (!(status = getJobRequestRepository().findJobStatus(jobId)).isFinished()) {
			if (cancelled) {
				throw new ProgressLockedException("Pipeline job [" + jobRequest.getId() + "] cancelled.");
			}
			pause();
		}
		write("Job [" + jobId + "] ended " + JobStatus.getDisplayText(status) + ".");
		return status;
	}

	private void startFailurePipeline(String failurePipelineName) {
		for (Pipeline failurePipeline : jobRequest.getJobData().getFailurePipelines()) {
			if (failurePipeline.getFailureName().equals(failurePipelineName)) {
				PipelineJobRequest request = createRequest(jobRequest.getJobPlanId(), jobRequest.getJobPlanName(), failurePipeline,
						jobRequest.getJobData().getFailurePipelines(), jobRequest.getUserName(), jobRequest.getNote(), jobRequest.getId());
				request.setStatus(JobStatus.QUEUED);
				getJobRequestRepository().insert(request);
				AppContext.get().getBean(JobManager.class).submit(request);
				write("Failure pipeline [" + failurePipelineName + "] started as job [" + request.getId() + "].");
				return;
			}
		}
		write("Failure pipeline [" + failurePipelineName + "] not found.");
	}

	private List<String> getHostnames(String serverName) {
		Server server = AppContext.get().getBean(ServerRepository.class).findByName(serverName);
		if (server == null) {
			throw new RapidDeployException("Server [" + serverName + "] not found.");
		}
		return ServerHostnameHelper.getHostnames(server, false);
	}

	private IPluginTransport getTransport(String serverName) {
		return TransportHandlerFactory.getTransportImpl(AppContext.get().getBean(ServerRepository.class).findByName(serverName));
	}

	private boolean succeeded(List<Message> msgs) {
		write(msgs);
		return !Message.hasAnyError(msgs);
	}

	private static void sleep(Integer interval, String mode) throws InterruptedException {
		TimeUnit unit = "days".equals(mode) ? TimeUnit.DAYS : "hours".equals(mode) ? TimeUnit.HOURS : "minutes".equals(mode) ? TimeUnit.MINUTES
				: TimeUnit.SECONDS;
		unit.sleep(interval == null ? 0 : interval);
	}

	private void pause() throws InterruptedException {
		progressMonitor.increase(0);
		Thread.sleep(POLL_MILLIS);
	}

	private synchronized void save() {
		getJobRequestRepository().save(jobRequest, false);
	}

	private void write(List<Message> msgs) {
		for (Message msg : msgs) {
			write(msg.getSeverity() + " " + msg.getSummary() + ": " + msg.getDetail());
		}
	}

	private synchronized void write(String text) {
		try {
			FileServices.addContents(logFile, new SimpleDateFormat("yyyy-MM-dd HH:mm:ss ").format(new Date()) + text + "\n");
		} catch (IOException e) {
			log.warn("Pipeline job [" + jobRequest.getId() + "] log not written: " + e.getMessage());
		}
	}

	private static JobRequestRepository getJobRequestRepository() {
		return AppContext.get().getBean(JobRequestRepository.class);
	}

	private static JobService getJobService() {
		return AppContext.get().getBean("jobService", JobService.class);
	}

	private static JobPlanService getJobPlanService() {
		return AppContext.get().getBean("jobPlanService", JobPlanService.class);
	}

	private static DeploymentPackageService getDeploymentPackageService() {
		return AppContext.get().getBean("deploymentPackageService", DeploymentPackageService.class);
	}

	private static ApprovalService getApprovalService() {
		return AppContext.get().getBean("approvalService", ApprovalService.class);
	}
}
