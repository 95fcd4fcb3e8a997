package com.jalvilia.rapiddeploy.service.jobplan;

import static com.jalvilia.rapiddeploy.ServerContextSupport.awaitStatus;
import static com.jalvilia.rapiddeploy.ServerContextSupport.jobId;
import static com.jalvilia.rapiddeploy.ServerContextSupport.ok;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.jalvilia.rapiddeploy.ServerContextSupport;
import com.jalvilia.rapiddeploy.domain.Message;
import com.jalvilia.rapiddeploy.domain.approval.Approval;
import com.jalvilia.rapiddeploy.domain.deploy.Environment;
import com.jalvilia.rapiddeploy.domain.deploy.environment.EnvConfigPendingChange;
import com.jalvilia.rapiddeploy.domain.deploy.environment.EnvConfigPendingChangeType;
import com.jalvilia.rapiddeploy.domain.deploy.environment.PromoteEnvironmentConfig;
import com.jalvilia.rapiddeploy.domain.filter.ChartFilter;
import com.jalvilia.rapiddeploy.domain.job.DeploymentJobRequest;
import com.jalvilia.rapiddeploy.domain.job.JobCron;
import com.jalvilia.rapiddeploy.domain.job.JobRequest;
import com.jalvilia.rapiddeploy.domain.job.JobStatus;
import com.jalvilia.rapiddeploy.domain.job.PipelineJobRequest;
import com.jalvilia.rapiddeploy.domain.jobplan.ApprovalStepAction;
import com.jalvilia.rapiddeploy.domain.jobplan.JobPlan;
import com.jalvilia.rapiddeploy.domain.jobplan.JobPlanData;
import com.jalvilia.rapiddeploy.domain.jobplan.OrchestrationJob;
import com.jalvilia.rapiddeploy.domain.jobplan.Pipeline;
import com.jalvilia.rapiddeploy.domain.jobplan.PipelineStep;
import com.jalvilia.rapiddeploy.domain.jobplan.PromotionJob;
import com.jalvilia.rapiddeploy.domain.jobplan.RestCallStepAction;
import com.jalvilia.rapiddeploy.domain.jobplan.TaskStepAction;
import com.jalvilia.rapiddeploy.domain.jobplan.VariableCheckStepAction;
import com.jalvilia.rapiddeploy.domain.security.UserDetail;
import com.jalvilia.rapiddeploy.domain.task.xjc.MvParam;
import com.jalvilia.rapiddeploy.domain.task.xjc.MvTask;
import com.jalvilia.rapiddeploy.domain.xml.dictionary.DataDictionary;
import com.jalvilia.rapiddeploy.orchestration.tasks.SetJobPlanVariableTask;
import com.jalvilia.rapiddeploy.plugins.transport.remoting.AgentSupport;
import com.jalvilia.rapiddeploy.repository.admin.EnvironmentRepository;
import com.jalvilia.rapiddeploy.repository.admin.ProjectRepository;
import com.jalvilia.rapiddeploy.repository.admin.ServerRepository;
import com.jalvilia.rapiddeploy.repository.job.JobRequestRepository;
import com.jalvilia.rapiddeploy.service.admin.GroupService;
import com.jalvilia.rapiddeploy.service.admin.UserService;
import com.jalvilia.rapiddeploy.service.approval.ApprovalService;
import com.jalvilia.rapiddeploy.service.blackout.BlackoutService;
import com.jalvilia.rapiddeploy.service.deploy.DeploymentPackageService;
import com.jalvilia.rapiddeploy.service.job.JobService;
import com.jalvilia.rapiddeploy.service.job.impl.PipelineJobHandler;
import com.jalvilia.rapiddeploy.service.report.ChartService;
import com.jalvilia.rapiddeploy.service.security.SecurityService;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.MockMvc;

/**
 * Job plans run through the plan service, the job manager and the pipeline handler, with their
 * deployments on the agent of the tests: step order, failed steps, approval decisions, blackout
 * periods and schedules. The project's orchestration sets the job variable deployed=yes.
 */
public class JobPlanTest {

	private static final String ORCHESTRATION = "<batchDefinition><tasks>"
			+ "<task name=\"Initialise\" class=\"com.jalvilia.rapiddeploy.orchestration.tasks.InitialisationTask\"/>"
			+ "<task name=\"Mark\" class=\"com.jalvilia.rapiddeploy.orchestration.tasks.SetJobPlanVariableTask\">"
			+ "<parameter name=\"variableName\">deployed</parameter><parameter name=\"variableValue\">yes</parameter></task>"
			+ "</tasks></batchDefinition>";
	private static final List<String> NONE = Collections.emptyList();

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	private static ConfigurableApplicationContext context;
	private static JobPlanService jobPlanService;
	private static JobService jobService;
	private static ApprovalService approvalService;
	private static BlackoutService blackoutService;
	private static DeploymentPackageService packageService;
	private static MockMvc ws;

	@BeforeClass
	public static void startServerAndAgent() throws Exception {
		context = ServerContextSupport.start();
		ws = ServerContextSupport.webServices();
		jobPlanService = context.getBean("jobPlanService", JobPlanService.class);
		jobService = context.getBean("jobService", JobService.class);
		approvalService = context.getBean("approvalService", ApprovalService.class);
		blackoutService = context.getBean("blackoutService", BlackoutService.class);
		packageService = context.getBean(DeploymentPackageService.class);
		ServerContextSupport.login("admin", "admin");
		for (String name : new String[] { "approver", "other" }) {
			UserDetail user = new UserDetail();
			user.setUsername(name);
			user.setPassword("secret");
			ok(context.getBean(UserService.class).createUser(user));
		}
		ok(context.getBean(GroupService.class).createGroup("approvers", null, true, Arrays.asList("approver"), NONE, null, null));
		ok(context.getBean(GroupService.class).createGroup("others", null, true, Arrays.asList("other"), NONE, null, null));

		File root = tmp.newFolder("shop");
		FileUtils.writeStringToFile(new File(root, "orchestration.xml"), ORCHESTRATION, StandardCharsets.UTF_8);
		FileUtils.copyFile(new File(AgentSupport.log4j()), new File(root, "log4j.properties"));
		DataDictionary dictionary = new DataDictionary(new File(root, "data-dictionary.xml").getPath());
		dictionary.addTarget("web01.test.shop");
		dictionary.addTarget("web01.prod.shop");
		dictionary.writeFile();
		ServerContextSupport.insertProject("shop", root, tmp.getRoot());

		ServerContextSupport.insertAgentServer("web01", tmp.newFolder("agent-store"), AgentSupport.start());
		for (String name : new String[] { "test", "prod" }) {
			Environment environment = new Environment();
			environment.setName(name);
			environment.setServer(context.getBean(ServerRepository.class).findByName("web01"));
			context.getBean(EnvironmentRepository.class).insert(environment);
		}
		SecurityService security = context.getBean("securityService", SecurityService.class);
		Integer test = context.getBean(EnvironmentRepository.class).loadEnvironmentByDisplayNameAndServerName("test", "web01").getId();
		Integer prod = context.getBean(EnvironmentRepository.class).loadEnvironmentByDisplayNameAndServerName("prod", "web01").getId();
		ok(security.createEnvType("TEST", false, Arrays.asList(test), NONE, NONE, NONE));
		ok(security.createEnvType("PROD", true, Arrays.asList(prod), NONE, Arrays.asList("approvers"), Arrays.asList("approvers")));
		ok(context.getBean(DeploymentPackageService.class).createDeploymentPackage("shop", null));
	}

	@AfterClass
	public static void stop() throws Exception {
		ServerContextSupport.stop();
	}

	@Before
	public void login() {
		ServerContextSupport.login("admin", "admin");
	}

	@Test
	public void planListedReadAndRunOverRestDeploysThenWaitsAtItsApprovalStepUntilApproved() throws Exception {
		PipelineStep approval = approvalStep();
		approval.addFirstJob(deployStep("test", "LATEST").getFirstJobs().get(0));
		Integer planId = create("release", null, deployStep("test", "LATEST"), variableStep("yes", null), approval, new PipelineStep());
		String admin = ws.perform(post("/user/create/token").contentType(MediaType.TEXT_PLAIN).content("{\"param1\":\"admin\",\"param2\":\"admin\"}"))
				.andReturn().getResponse().getContentAsString();
		assertTrue(ws.perform(get("/deployment/jobPlan/list").header("Authorization", admin).accept(MediaType.APPLICATION_XML)).andExpect(status().isOk())
				.andReturn().getResponse().getContentAsString().contains("<name>release</name>"));
		assertTrue(ws.perform(get("/deployment/jobPlan/" + planId).header("Authorization", admin).accept(MediaType.APPLICATION_XML))
				.andExpect(status().isOk()).andReturn().getResponse().getContentAsString().contains("<approvalAction>"));

		Integer jobId = jobId(ws.perform(put("/deployment/jobPlan/run/" + planId).header("Authorization", admin)).andExpect(status().isOk())
				.andReturn().getResponse().getContentAsString());
		PipelineJobRequest run = (PipelineJobRequest) awaitStatus(jobId, status -> status == JobStatus.REQUESTED_EXECUTING);
		Integer deploymentId = run.getJobData().getPipeline().getSteps().get(0).getFirstJobs().get(0).getJobIds().get(0);
		assertEquals(JobStatus.COMPLETED, jobService.loadRequest(deploymentId).getStatus());
		assertEquals(Arrays.asList("approvers"), approvalService.getPendingApprovalGroups(approvalService.loadApproval(run)));

		ServerContextSupport.login("other", "secret");
		assertTrue(Message.hasAnyError(jobService.approveJob(jobId, "other", "not mine")));
		ServerContextSupport.login("approver", "secret");
		ok(jobService.approveJob(jobId, "approver", "go"));

		run = (PipelineJobRequest) awaitStatus(jobId, JobStatus::isFinished);
		assertEquals(JobStatus.COMPLETED, run.getStatus());
		String log = log(jobId);
		assertEquals(4, StringUtils.countMatches(log, PipelineJobHandler.PIPELINE_STEP_STRING));
		Integer approvedId = run.getJobData().getPipeline().getSteps().get(2).getFirstJobs().get(0).getJobIds().get(0);
		int ended = log.indexOf("Job [" + approvedId + "] ended " + JobStatus.getDisplayText(JobStatus.COMPLETED));
		assertTrue(log, ended > 0 && ended < log.indexOf(PipelineJobHandler.PIPELINE_STEP_STRING + 4));
	}

	@Test
	public void rejectedApprovalEndsTheRun() throws Exception {
		Integer jobId = run(create("rejected", null, approvalStep(), variableStep(null, null)));
		awaitStatus(jobId, status -> status == JobStatus.REQUESTED_EXECUTING);

		ServerContextSupport.login("approver", "secret");
		ok(jobService.rejectJob(jobId, "approver", "not now"));

		assertEquals(JobStatus.REJECTED, jobService.loadRequest(jobId).getStatus());
		assertTrue(approvalService.loadApproval(jobService.loadRequest(jobId)).isRejected());
		assertEquals(1, StringUtils.countMatches(log(jobId), PipelineJobHandler.PIPELINE_STEP_STRING));
	}

	@Test
	public void failedStepStopsThePipelineAndStartsItsFailurePipeline() throws Exception {
		PipelineStep failing = variableStep("yes", null);
		failing.setFailurePipelineName("Failure 1");
		Pipeline failure = new Pipeline();
		failure.setFailure(true);
		failure.addStep(variableStep(null, "yes"));
		Integer jobId = run(create("failing", failure, failing, approvalStep()));

		assertEquals(JobStatus.FAILED, awaitStatus(jobId, JobStatus::isFinished).getStatus());
		assertEquals(1, StringUtils.countMatches(log(jobId), PipelineJobHandler.PIPELINE_STEP_STRING));
		JobRequest failureRun = context.getBean(JobRequestRepository.class).findParentJobs(jobId).iterator().next();
		assertEquals("Failure 1", ((PipelineJobRequest) failureRun).getFailurePipelineName());
		assertEquals(JobStatus.COMPLETED, awaitStatus(failureRun.getId(), JobStatus::isFinished).getStatus());
		assertNull(approvalService.loadApproval(jobService.loadRequest(jobId)));
	}

	@Test
	public void stepFailedBeforeAnApprovalStillFailsAContinueOnFailureRun() throws Exception {
		Pipeline pipeline = new Pipeline();
		pipeline.setContinueOnFailure(true);
		pipeline.addStep(variableStep("yes", null));
		pipeline.addStep(approvalStep());
		JobPlanData data = new JobPlanData();
		data.addPipeline(pipeline);
		JobPlan plan = new JobPlan("continuing", null, null, null);
		ok(jobPlanService.createPlan(plan, data));
		Integer jobId = run(plan.getId());
		awaitStatus(jobId, status -> status == JobStatus.REQUESTED_EXECUTING);

		ServerContextSupport.login("approver", "secret");
		ok(jobService.approveJob(jobId, "approver", "go"));

		assertEquals(JobStatus.FAILED, awaitStatus(jobId, JobStatus::isFinished).getStatus());
	}

	@Test
	public void newVersionJobDeploysANewPackageOfTheProjectsFiles() throws Exception {
		List<String> before = packageService.listDeploymentPackageNames("shop", false);

		PipelineJobRequest run = (PipelineJobRequest) awaitStatus(run(create("new", null, deployStep("test", "NEW VERSION"))), JobStatus::isFinished);

		assertEquals(JobStatus.COMPLETED, run.getStatus());
		String version = ((DeploymentJobRequest) jobService.loadRequest(run.getJobData().getPipeline().getSteps().get(0).getFirstJobs().get(0)
				.getJobIds().get(0))).getVersion();
		assertFalse(before.contains(version));
		assertTrue(packageService.listDeploymentPackageNames("shop", false).contains(version));
	}

	@Test
	public void rollbackPipelineDeploysAgainThePackageDeployedBeforeThePlansOne() throws Exception {
		ok(packageService.createDeploymentPackage("shop", null));
		List<String> packages = packageService.listDeploymentPackageNames("shop", false);
		assertEquals(JobStatus.COMPLETED, awaitStatus(jobId(jobService.requestDeployment("shop", "web01", "test", "shop", packages.get(1), true)),
				JobStatus::isFinished).getStatus());
		Pipeline pipeline = new Pipeline();
		pipeline.addStep(deployStep("test", packages.get(0)));
		Pipeline rollback = new Pipeline();
		rollback.addStep(deployStep("test", "ROLLBACK"));
		pipeline.setRollbackPipeline(rollback);
		JobPlanData data = new JobPlanData();
		data.addPipeline(pipeline);
		JobPlan plan = new JobPlan("undone", null, null, null);
		ok(jobPlanService.createPlan(plan, data));
		Integer runId = run(plan.getId());
		assertEquals(JobStatus.COMPLETED, awaitStatus(runId, JobStatus::isFinished).getStatus());

		PipelineJobRequest undo = (PipelineJobRequest) awaitStatus(jobId(jobPlanService.rollbackPipeline(runId)), JobStatus::isFinished);

		assertEquals(JobStatus.COMPLETED, undo.getStatus());
		assertEquals(packages.get(1), ((DeploymentJobRequest) jobService.loadRequest(undo.getJobData().getPipeline().getSteps().get(0)
				.getFirstJobs().get(0).getJobIds().get(0))).getVersion());
	}

	@Test
	public void promotionJobOfTheLatestVersionPromotesTheLatestPackage() throws Exception {
		PromotionJob job = new PromotionJob();
		job.setProjectName("shop");
		job.setVersion("LATEST VERSION");
		PipelineStep step = new PipelineStep();
		step.addFirstJob(job);

		assertEquals(JobStatus.COMPLETED, awaitStatus(run(create("promoted", null, step)), JobStatus::isFinished).getStatus());
	}

	@Test
	public void restCallToAClosedPortTriesAgainThenFailsItsStepAndStartsItsFailurePipeline() throws Exception {
		int port;
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		RestCallStepAction action = new RestCallStepAction();
		action.setRestServiceUrl("http://127.0.0.1:" + port + "/health");
		action.setRestHttpMethod("GET");
		action.setRequestContentType("text/plain");
		action.setNumberOfTries(2);
		action.setPollingInterval(0);
		action.setPollingIntervalMode("seconds");
		PipelineStep rest = new PipelineStep();
		rest.setAction(action);
		rest.setFailurePipelineName("Failure 1");
		Pipeline failure = new Pipeline();
		failure.setFailure(true);
		failure.addStep(variableStep(null, null));

		Integer jobId = run(create("unreachable", failure, rest));

		assertEquals(JobStatus.FAILED, awaitStatus(jobId, JobStatus::isFinished).getStatus());
		assertEquals(2, StringUtils.countMatches(log(jobId), "REST call [" + action.getRestServiceUrl() + "] failed"));
		assertEquals(1, context.getBean(JobRequestRepository.class).findParentJobs(jobId).size());
	}

	@Test
	public void taskStepRunsItsTaskOnTheServerWithTheRunsJobVariables() throws Exception {
		MvTask task = new MvTask();
		task.setName("Mark");
		task.setClazz(SetJobPlanVariableTask.class.getName());
		for (String[] value : new String[][] { { "variableName", "deployed" }, { "variableValue", "yes" } }) {
			MvParam param = new MvParam();
			param.setName(value[0]);
			param.setValue(value[1]);
			task.getParameter().add(param);
		}
		TaskStepAction action = new TaskStepAction();
		action.setTask(task);
		PipelineStep step = new PipelineStep();
		step.setAction(action);

		Integer jobId = run(create("task", null, step, variableStep("yes", null)));

		assertEquals(JobStatus.COMPLETED, awaitStatus(jobId, JobStatus::isFinished).getStatus());
	}

	@Test
	public void deploymentToAnEnvironmentTypeWithApproversWaitsForThem() throws Exception {
		Integer jobId = deploy("prod");
		Integer rejectedId = deploy("prod");
		JobRequest job = jobService.loadRequest(jobId);
		assertEquals(JobStatus.REQUESTED, job.getStatus());
		Approval approval = approvalService.loadApproval(job);
		assertEquals(Arrays.asList("approvers"), approvalService.getPendingApprovalGroups(approval));
		assertFalse(approvalService.isUserDeploymentApprover(context.getBean(UserService.class).loadUserDetailByUsername("other", false), job));
		assertTrue(approvalService.isUserDeploymentApprover(context.getBean(UserService.class).loadUserDetailByUsername("approver", false), job));

		ServerContextSupport.login("approver", "secret");
		ok(jobService.approveJob(jobId, "approver", "fine"));

		assertEquals(JobStatus.COMPLETED, awaitStatus(jobId, JobStatus::isFinished).getStatus());
		assertFalse(approvalService.loadApproval(job).isWaitingForApproval());
		ok(jobService.rejectJob(rejectedId, "approver", "not this one"));
		ServerContextSupport.login("admin", "admin");
		Integer planId = create("gated", null, approvalStep());
		Integer approvedRun = run(planId);
		Integer rejectedRun = run(planId);
		awaitStatus(approvedRun, status -> status == JobStatus.REQUESTED_EXECUTING);
		awaitStatus(rejectedRun, status -> status == JobStatus.REQUESTED_EXECUTING);
		ServerContextSupport.login("approver", "secret");
		ok(jobService.approveJob(approvedRun, "approver", "fine"));
		ok(jobService.rejectJob(rejectedRun, "approver", "not this one"));
		assertEquals(JobStatus.COMPLETED, awaitStatus(approvedRun, JobStatus::isFinished).getStatus());
		ChartFilter prod = new ChartFilter();
		prod.getEnvTypeNames().add("PROD");
		ChartService charts = context.getBean("chartService", ChartService.class);
		assertEquals(1L, charts.getCountOfApprovedJobs(null, prod));
		assertEquals(1L, charts.getCountOfRejectedJobs(null, prod));
		assertEquals("deployments and plan runs", 2L, charts.getCountOfApprovedJobs(null, new ChartFilter()));
		assertEquals("deployments and plan runs", 2L, charts.getCountOfRejectedJobs(null, new ChartFilter()));
		for (ChartFilter filter : Arrays.asList(prod, new ChartFilter())) {
			long approved = charts.getCountOfApprovedJobs(null, filter);
			assertEquals("hourly", approved, charts.getHourlyApprovedCountOfJobs(null, filter).stream().mapToLong(Map.Entry::getValue).sum());
			assertEquals("daily", approved, charts.getDailyApprovedCountOfJobs(null, filter).stream().mapToLong(Map.Entry::getValue).sum());
			assertEquals("monthly", approved, charts.getMonthlyApprovedCountOfJobs(null, filter).stream().mapToLong(Map.Entry::getValue).sum());
		}
	}

	@Test
	public void configurationChangeWaitsForItsApproversThenIsNoLongerPending() throws Exception {
		EnvConfigPendingChange change = new EnvConfigPendingChange();
		change.setProject(context.getBean(ProjectRepository.class).findByName("shop"));
		change.setEnvironment(context.getBean(EnvironmentRepository.class).loadEnvironmentByDisplayNameAndServerName("prod", "web01"));
		change.setRequestDate(new Date());
		change.setEnvConfigPendingChangeType(EnvConfigPendingChangeType.PROMOTE);
		change.setEnvironmentConfiguration("<promote/>");

		assertEquals(1, approvalService.requestApproval(change, "admin").size());

		EnvConfigPendingChange pending = approvalService.findPendingChangesByProjectName("shop").get(0);
		assertFalse(approvalService.isUserConfigurationChangeApprover(context.getBean(UserService.class).loadUserDetailByUsername("other", false), pending));
		UserDetail approver = context.getBean(UserService.class).loadUserDetailByUsername("approver", false);
		assertTrue(approvalService.isUserConfigurationChangeApprover(approver, pending));
		PromoteEnvironmentConfig promotion = new PromoteEnvironmentConfig();
		promotion.setProjectName("shop");
		ok(approvalService.approve("approver", pending, promotion, "fine"));
		assertTrue(approvalService.findPendingChangesByProjectName("shop").isEmpty());
	}

	@Test
	public void blackoutPeriodsKeepDeploymentsOfTheirEnvironmentTypeOut() throws Exception {
		Date now = new Date();
		JobCron daily = new JobCron();
		daily.setRepeatType(1);
		ok(blackoutService.saveEntry("freeze", new Date(now.getTime() - 3600000), new Date(now.getTime() + 3600000), daily.getCronValue(), null,
				null, "TEST", true));
		ok(blackoutService.saveEntry("paused", new Date(now.getTime() - 3600000), new Date(now.getTime() + 3600000), null, null, null, "PROD",
				false));
		try {
			assertEquals(3, blackoutService.retrieveAllPeriods(now, new Date(now.getTime() + 2 * 86400000L), true).size());
			assertEquals(4, blackoutService.retrieveAllPeriods(now, new Date(now.getTime() + 2 * 86400000L), false).size());
			assertTrue(blackoutService.validatebyName("freeze"));

			List<Message> refused = jobService.requestDeployment("shop", "web01", "test", "shop", null, true);
			assertTrue(String.valueOf(refused), Message.hasAnyError(refused) && refused.get(0).getDetail().contains("[freeze]"));
			assertNull(blackoutService.findBlackoutPeriod("shop", "PROD", now));
			assertNull(blackoutService.findBlackoutPeriod("shop", "TEST", new Date(now.getTime() + 2 * 3600000)));
		} finally {
			ok(blackoutService.deleteEntry("freeze"));
			ok(blackoutService.deleteEntry("paused"));
		}
	}

	@Test
	public void scheduledPlanRunsAtItsDateAndRepeats() throws Exception {
		Integer planId = create("nightly", null, variableStep(null, null));
		JobCron daily = new JobCron();
		daily.setStartsOnDate(new Date(System.currentTimeMillis() + 2000));
		daily.setRepeatType(1);

		Integer jobId = jobId(jobPlanService.scheduleJobPlan(planId, jobPlanService.fetchJobPlanData(jobPlanService.loadPlanById(planId), true),
				"nightly", daily));

		assertEquals(JobStatus.SCHEDULED, jobService.loadRequest(jobId).getStatus());
		assertEquals(JobStatus.COMPLETED, awaitStatus(jobId, JobStatus::isFinished).getStatus());
		assertTrue(jobService.loadRequest(jobId).getStartDate().after(daily.getStartsOnDate()));
		JobRequest next = jobService.listAllPipelineScheduledJobs().stream().filter(job -> "nightly".equals(((PipelineJobRequest) job).getJobPlanName()))
				.findFirst().get();
		Date tomorrow = daily.getEvents(daily.getStartsOnDate(), new Date(daily.getStartsOnDate().getTime() + 2 * 86400000L), 1, 0).get(0).getStartDate();
		assertEquals(tomorrow, next.getScheduledDate());
		assertTrue(tomorrow.getTime() - daily.getStartsOnDate().getTime() > 82800000L);
		ok(jobService.cancelJob("admin", next.getId()));
	}

	@Test
	public void plansAreTheirOwnersAndTravelAsZip() throws Exception {
		Integer planId = create("shared", null, variableStep(null, null));
		JobPlan plan = jobPlanService.loadPlanById(planId);
		plan.setSecurityName("approvers");
		jobPlanService.updatePlan(plan);
		assertTrue(Message.hasAnyError(jobPlanService.createPlan(new JobPlan("shared", null, null, null), new JobPlanData())));

		ServerContextSupport.login("other", "secret");
		assertNull(jobPlanService.findMyPlanByName("shared"));
		ServerContextSupport.login("approver", "secret");
		assertEquals(planId, jobPlanService.findMyPlanByName("shared").getId());

		ServerContextSupport.login("admin", "admin");
		byte[] zip = jobPlanService.exportJobPlan(planId).readAllBytes();
		ok(jobPlanService.deletePlan(plan));
		ok(jobPlanService.importJobPlan(new ByteArrayInputStream(zip)));
		JobPlan imported = jobPlanService.findMyPlanByName("shared");
		assertEquals("approvers", imported.getSecurityName());
		assertEquals(1, jobPlanService.fetchJobPlanData(imported, false).getPipelines().get(0).getSteps().size());
	}

	private static Integer create(String name, Pipeline failurePipeline, PipelineStep... steps) {
		Pipeline pipeline = new Pipeline();
		for (PipelineStep step : steps) {
			pipeline.addStep(step);
		}
		JobPlanData data = new JobPlanData();
		data.addPipeline(pipeline);
		if (failurePipeline != null) {
			data.addPipeline(failurePipeline);
		}
		JobPlan plan = new JobPlan(name, null, null, null);
		ok(jobPlanService.createPlan(plan, data));
		return plan.getId();
	}

	private static PipelineStep deployStep(String environment, String version) {
		OrchestrationJob job = new OrchestrationJob();
		job.setProjectName("shop");
		job.setTargetName("web01." + environment + ".shop");
		job.setVersion(version);
		PipelineStep step = new PipelineStep();
		step.addFirstJob(job);
		return step;
	}

	private static PipelineStep variableStep(String successValue, String errorValue) {
		VariableCheckStepAction action = new VariableCheckStepAction();
		action.setVariableName("deployed");
		action.setSuccessValue(successValue);
		action.setErrorValue(errorValue);
		PipelineStep step = new PipelineStep();
		step.setAction(action);
		return step;
	}

	private static PipelineStep approvalStep() {
		ApprovalStepAction action = new ApprovalStepAction();
		action.setRequestName("Go live");
		action.setSecurityGroupName("approvers");
		PipelineStep step = new PipelineStep();
		step.setAction(action);
		return step;
	}

	private static Integer run(Integer planId) {
		return jobId(jobPlanService.runJobPlan(planId, "a test run", null));
	}

	private static Integer deploy(String environment) {
		return jobId(jobService.requestDeployment("shop", "web01", environment, "shop", null, true));
	}

	private static String log(Integer jobId) throws Exception {
		return FileUtils.readFileToString(new File(jobService.loadRequest(jobId).getLogfile()), StandardCharsets.UTF_8);
	}
}
