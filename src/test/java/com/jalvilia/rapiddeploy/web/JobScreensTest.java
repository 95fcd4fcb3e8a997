package com.jalvilia.rapiddeploy.web;

import static com.jalvilia.rapiddeploy.ServerContextSupport.jobId;
import static com.jalvilia.rapiddeploy.ServerContextSupport.ok;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.jalvilia.rapiddeploy.ServerContextSupport;
import com.jalvilia.rapiddeploy.domain.deploy.Environment;
import com.jalvilia.rapiddeploy.domain.job.JobCron;
import com.jalvilia.rapiddeploy.domain.job.JobRequest;
import com.jalvilia.rapiddeploy.domain.job.JobStatus;
import com.jalvilia.rapiddeploy.domain.security.UserDetail;
import com.jalvilia.rapiddeploy.domain.xml.dictionary.DataDictionary;
import com.jalvilia.rapiddeploy.faces.FacesContextStub;
import com.jalvilia.rapiddeploy.plugins.transport.remoting.AgentSupport;
import com.jalvilia.rapiddeploy.repository.admin.EnvironmentRepository;
import com.jalvilia.rapiddeploy.repository.admin.ServerRepository;
import com.jalvilia.rapiddeploy.service.admin.GroupService;
import com.jalvilia.rapiddeploy.service.admin.ProjectService;
import com.jalvilia.rapiddeploy.service.admin.UserService;
import com.jalvilia.rapiddeploy.service.deploy.DeploymentPackageService;
import com.jalvilia.rapiddeploy.service.job.JobService;
import com.jalvilia.rapiddeploy.service.security.SecurityService;
import com.jalvilia.rapiddeploy.utilities.progress.ProgressMonitor;
import com.jalvilia.rapiddeploy.domain.approval.Approval;
import com.jalvilia.rapiddeploy.domain.job.PipelineJobRequest;
import com.jalvilia.rapiddeploy.domain.jobplan.PipelineStep;
import com.jalvilia.rapiddeploy.domain.xml.blackout.BlackoutPeriod;
import com.jalvilia.rapiddeploy.web.managedbean.BlackoutBean;
import com.jalvilia.rapiddeploy.web.managedbean.CalendarBean;
import com.jalvilia.rapiddeploy.web.managedbean.DashboardBean;
import com.jalvilia.rapiddeploy.web.managedbean.approval.ViewApprovalsAdminBean;
import com.jalvilia.rapiddeploy.web.managedbean.diagram.job.OrchestrationJobElement;
import com.jalvilia.rapiddeploy.web.managedbean.diagram.job.PipelineStepElement;
import com.jalvilia.rapiddeploy.web.managedbean.job.JobPlanEditionBean;
import com.jalvilia.rapiddeploy.web.managedbean.job.ViewFutureJobsAdminBean;
import com.jalvilia.rapiddeploy.web.managedbean.job.ViewPreviousJobsAdminBean;
import com.jalvilia.rapiddeploy.web.managedbean.job.ViewRunningJobsAdminBean;
import com.jalvilia.rapiddeploy.web.model.JobRequestLazyDataModel;

import jakarta.faces.application.FacesMessage;
import com.jalvilia.rapiddeploy.domain.deploy.DeploymentComponent;
import com.jalvilia.rapiddeploy.web.managedbean.project.EnvironmentBean;

import jakarta.faces.event.ActionEvent;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.primefaces.behavior.ajax.AjaxBehavior;
import org.primefaces.component.commandbutton.CommandButton;
import org.primefaces.component.schedule.Schedule;
import org.primefaces.event.schedule.ScheduleEntryMoveEvent;
import org.primefaces.model.LazyScheduleModel;
import org.primefaces.model.ScheduleEvent;
import org.primefaces.model.TreeNode;
import org.primefaces.shaded.json.JSONObject;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * The job screens behind the licence gate, each bean called as its view calls it, over the server's context and
 * the agent of the tests: the project "shop" deploys to web01.test.shop (no approval) and web01.prod.shop
 * (environment type PROD, approved by the group "approvers").
 */
public class JobScreensTest {

	private static final String ORCHESTRATION = "<batchDefinition><tasks>"
			+ "<task name=\"Initialise\" class=\"com.jalvilia.rapiddeploy.orchestration.tasks.InitialisationTask\"/>"
			+ "<task name=\"Greet\" class=\"com.jalvilia.rapiddeploy.orchestration.tasks.utils.EchoTask\">"
			+ "<parameter name=\"message\">Greeting from the shop</parameter></task>"
			+ "<task name=\"Run\" class=\"com.jalvilia.rapiddeploy.orchestration.tasks.LocalCommandRunnerTask\">"
			+ "<parameter name=\"scriptAndArgs\">sh,-c,sleep 3 &amp;&amp; echo ran-on-the-agent</parameter></task>"
			+ "</tasks></batchDefinition>";

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	private static ConfigurableApplicationContext context;
	private static JobService jobService;
	private FacesContextStub faces;

	@BeforeClass
	public static void startServerAndAgent() throws Exception {
		context = ServerContextSupport.start();
		jobService = context.getBean("jobService", JobService.class);
		ServerContextSupport.login("admin", "admin");
		UserDetail approver = new UserDetail();
		approver.setUsername("approver");
		approver.setPassword("secret");
		ok(context.getBean(UserService.class).createUser(approver));
		ok(context.getBean(GroupService.class).createGroup("approvers", null, true, List.of("approver"), List.of(), null, null));

		File root = tmp.newFolder("shop");
		FileUtils.writeStringToFile(new File(root, "orchestration.xml"), ORCHESTRATION, StandardCharsets.UTF_8);
		FileUtils.copyFile(new File(AgentSupport.log4j()), new File(root, "log4j.properties"));
		DataDictionary dictionary = new DataDictionary(new File(root, "data-dictionary.xml").getPath());
		dictionary.writeFile();
		ServerContextSupport.insertProject("shop", root, tmp.getRoot());

		ServerContextSupport.insertAgentServer("web01", tmp.newFolder("agent-store"), AgentSupport.start());
		for (String name : new String[] { "test", "prod" }) {
			Environment environment = new Environment();
			environment.setName(name);
			environment.setServer(context.getBean(ServerRepository.class).findByName("web01"));
			context.getBean(EnvironmentRepository.class).insert(environment);
			ok(context.getBean(ProjectService.class).createProjectEnvironment("shop", "web01", name, "shop", null));
		}
		EnvironmentRepository environments = context.getBean(EnvironmentRepository.class);
		SecurityService security = context.getBean("securityService", SecurityService.class);
		ok(security.createEnvType("TEST", false, List.of(environments.loadEnvironmentByDisplayNameAndServerName("test", "web01").getId()),
				List.of(), List.of(), List.of()));
		ok(security.createEnvType("PROD", true, List.of(environments.loadEnvironmentByDisplayNameAndServerName("prod", "web01").getId()),
				List.of(), List.of("approvers"), List.of()));
		ok(context.getBean(DeploymentPackageService.class).createDeploymentPackage("shop", null));
	}

	@AfterClass
	public static void stop() throws Exception {
		ServerContextSupport.stop();
	}

	@Before
	public void startRequest() throws Exception {
		ServerContextSupport.login("admin", "admin");
		faces = new FacesContextStub();
	}

	@After
	public void endRequest() {
		faces.release();
	}

	@Test
	public void aDeploymentRequestedFromTheTargetShowsOnTheRunningJobsThenOnThePreviousJobsWithItsLog() throws Exception {
		faces.parameters.put("id", "shop");
		faces.parameters.put("pageMode", "EDIT");
		EnvironmentBean targets = open(EnvironmentBean.class, "/secured/administration/project/projectDetail.xhtml");
		CommandButton deploy = new CommandButton();
		deploy.getAttributes().put("node", targets.getNodes().stream()
				.filter(node -> "test".equals(((DeploymentComponent) node).getEnvironmentName())).findFirst().get());
		targets.prepareRunJobActionListener(new ActionEvent(deploy));
		assertEquals("LATEST VERSION", targets.getVersion());
		targets.runJobActionListener(null);
		verify(faces.navigation).handleNavigation(faces.context, null, "/secured/job/view-running-jobs?faces-redirect=true");
		Integer jobId = jobId(faces.allMessages().get(0).getDetail());
		awaitStatus(jobId, status -> status == JobStatus.EXECUTING);
		faces.release();
		faces = new FacesContextStub();

		ViewRunningJobsAdminBean running = open(ViewRunningJobsAdminBean.class, "/secured/job/view-running-jobs.xhtml");
		JobRequest shown = running.getJobRequestLazyDataModel().load(0, 10, Map.of(), Map.of()).stream()
				.filter(job -> job.getId().equals(jobId)).findFirst().get();
		running.selectJobActionListener(shown);
		for (int second = 0; second < 30 && !String.valueOf(running.getSelectedJobLogText()).contains("Greeting from the shop"); second++) {
			Thread.sleep(1000);
			running.updateLogLines();
		}
		assertTrue(running.getSelectedJobLogText(), running.getSelectedJobLogText().contains("Greeting from the shop"));
		assertEquals("Selected Job [" + jobId + "]:", running.getSelectedJobTitle());

		assertEquals(JobStatus.COMPLETED, awaitStatus(jobId, JobStatus::isFinished).getStatus());
		faces.release();
		faces = new FacesContextStub();
		ViewPreviousJobsAdminBean previous = open(ViewPreviousJobsAdminBean.class, "/secured/job/view-previous-jobs.xhtml");
		JobRequestLazyDataModel deployments = (JobRequestLazyDataModel) previous.getDeployLazyPropertyModel();
		JobRequest done = deployments.load(0, 10, Map.of(), Map.of()).stream().filter(job -> job.getId().equals(jobId)).findFirst().get();
		assertEquals(JobStatus.COMPLETED, done.getStatus());
		previous.setSelectedJobRequest(done);
		String log = IOUtils.toString(previous.getDownloadFile().getStream().get(), StandardCharsets.UTF_8);
		assertTrue(log, log.contains("ran-on-the-agent"));
		assertTrue(previous.hasProgressMonitors(done));
		List<ProgressMonitor> tasks = previous.getProgressMonitors(done).getChildren().stream().map(TreeNode::getData)
				.filter(monitor -> monitor.getType().equals("TASK")).collect(Collectors.toList());
		assertEquals(3, tasks.size());
		assertTrue(tasks.stream().allMatch(ProgressMonitor::isCompleted));
		assertFalse(previous.getProgressDiagram(done).getModel().getElements().isEmpty());
		assertTrue(previous.isJobReRunnable(done));
	}

	@Test
	public void aDeploymentWaitingForApprovalIsApprovedFromTheApprovalsScreen() throws Exception {
		Integer jobId = deploy("prod");
		ServerContextSupport.login("approver", "secret");

		ViewFutureJobsAdminBean future = open(ViewFutureJobsAdminBean.class, "/secured/job/view-future-jobs.xhtml");
		JobRequest pending = ((JobRequestLazyDataModel) future.getPendingLazyPropertyModel()).load(0, 10, Map.of(), Map.of()).stream()
				.filter(job -> job.getId().equals(jobId)).findFirst().get();
		assertTrue(future.isUserApprover(pending));
		ViewApprovalsAdminBean requests = open(ViewApprovalsAdminBean.class, "/secured/audit/approval-requests.xhtml");
		assertFalse(requests.canCancelApproval(future.loadApproval(pending)));
		future.setSelectedJobRequest(pending);
		future.setApprovalRequestDecision("go ahead");
		future.approveJobActionListener(null);

		assertEquals(JobStatus.COMPLETED, awaitStatus(jobId, JobStatus::isFinished).getStatus());
		ViewApprovalsAdminBean approvals = open(ViewApprovalsAdminBean.class, "/secured/audit/approval-requests.xhtml");
		Approval approval = approvals.getLazyPropertyModel().load(0, 10, Map.of(), Map.of()).stream()
				.filter(shown -> shown.getId().equals(future.loadApproval(pending).getId())).findFirst().get();
		assertFalse(approval.isWaitingForApproval());
		assertEquals("approver", approval.getApprovalDecisions().get(0).getApproverName());
	}

	@Test
	public void aBlackoutSavedOnTheCalendarShowsOnIt() {
		faces.viewMap.put("canAddBlackout", true);
		CalendarBean calendar = open(CalendarBean.class, "/secured/job/calendar.xhtml");
		calendar.onAddBlackoutEntry(null);
		BlackoutBean blackout = calendar.getBlackoutBean();
		LocalDateTime start = LocalDateTime.now().plusDays(3).withNano(0);
		blackout.setEntryName("freeze");
		blackout.setStartDate(start);
		blackout.setEndDate(start.plusHours(2));
		blackout.setEnvTypeName("PROD");
		blackout.onSaveEntry(null);
		try {
			LazyScheduleModel model = calendar.getLazyScheduleModel();
			model.loadEvents(start.minusDays(1), start.plusDays(1));
			ScheduleEvent<?> shown = model.getEvents().stream().filter(event -> event.getData() instanceof BlackoutPeriod).findFirst().get();
			assertEquals("freeze", ((BlackoutPeriod) shown.getData()).getName());
			assertEquals(start, shown.getStartDate());
		} finally {
			blackout.onDeleteEntry(null);
		}
		assertEquals(FacesMessage.SEVERITY_INFO, faces.allMessages().stream().map(FacesMessage::getSeverity).max(Comparator.naturalOrder()).get());
	}

	@Test
	public void aScheduledDeploymentMovedOnTheCalendarIsRescheduledByWhoMayRunDeployments() throws Exception {
		JobCron cron = new JobCron();
		cron.setStartsOnDate(Date.from(LocalDateTime.now().plusDays(5).withSecond(0).withNano(0).atZone(ZoneId.systemDefault()).toInstant()));
		Integer jobId = jobId(jobService.scheduleDeployment("shop", "web01", "test", "shop", null, cron, true));
		try {
			CalendarBean calendar = open(CalendarBean.class, "/secured/job/calendar.xhtml");
			LazyScheduleModel model = calendar.getLazyScheduleModel();
			model.loadEvents(LocalDateTime.now(), LocalDateTime.now().plusDays(10));
			ScheduleEvent<?> scheduled = model.getEvents().stream()
					.filter(event -> event.getData() instanceof JobRequest && ((JobRequest) event.getData()).getId().equals(jobId)).findFirst().get();
			ScheduleEntryMoveEvent moved = new ScheduleEntryMoveEvent(new Schedule(), new AjaxBehavior(), scheduled, 0, 0, 1, 0);

			calendar.onEventMove(moved);
			assertEquals("User is not allowed for this operation.", faces.allMessages().get(0).getDetail());
			assertEquals(cron.getStartsOnDate(), jobService.loadRequest(jobId).getScheduledDate());

			faces.viewMap.put("canRescheduleJob", true);
			scheduled.setStartDate(scheduled.getStartDate().plusDays(1));
			scheduled.setEndDate(scheduled.getEndDate().plusDays(1));
			calendar.onEventMove(moved);
			Date movedDate = new Date(cron.getStartsOnDate().getTime() + 86400000L);
			assertEquals(movedDate, jobService.loadRequest(jobId).getScheduledDate());
			assertEquals(movedDate, calendar.getSelectedJobRequest().getScheduledDate());
			verify(faces.context).validationFailed();
		} finally {
			ok(jobService.cancelJob("admin", jobId));
		}
	}

	@Test
	public void theDashboardChartsCountTheJobsThatRan() throws Exception {
		awaitStatus(deploy("test"), JobStatus::isFinished);
		DashboardBean dashboard = open(DashboardBean.class, "/secured/dashboard.xhtml");

		dashboard.updateAllTimeJobsPercentageChart(null);
		dashboard.updateDeployerOfTheWeekText(null);
		dashboard.updateTop10ProjectJobsChart(null);

		JSONObject byStatus = new JSONObject(dashboard.getAllTimeJobsPercentageModel()).getJSONObject("data");
		int completed = byStatus.getJSONArray("labels").toList().indexOf("Completed");
		assertTrue(byStatus.getJSONArray("datasets").getJSONObject(0).getJSONArray("data").getLong(completed) >= 1);
		assertEquals("admin", dashboard.getDeployerOfTheWeek());
		assertTrue(dashboard.getTop10ProjectJobsModel(), new JSONObject(dashboard.getTop10ProjectJobsModel()).getJSONObject("data")
				.getJSONArray("labels").toList().contains("1 [shop]"));
	}

	@Test
	public void aJobPlanMadeInThePlanEditorWithTwoStepsRuns() throws Exception {
		faces.parameters.put("projectName", "shop");
		faces.parameters.put("targetName", "web01.test.shop");
		JobPlanEditionBean editor = open(JobPlanEditionBean.class, "/secured/job/new-job-plan.xhtml");
		select(editor, PipelineStepElement.class);
		editor.onAddPipelineStep(null);
		select(editor, PipelineStepElement.class, 1);
		editor.onAddOrchestrationJob(null);
		select(editor, OrchestrationJobElement.class, 1);
		editor.onEditElement(event("jobDlgWidget", "jobDialog_widget", "jobTabWidget", "jobEditionTab_widget"));
		editor.getJobForm().setProject("shop");
		editor.getJobForm().setTarget("web01.test.shop");
		editor.getJobForm().onApplyJobEdition(null);
		editor.getSelectedJobPlan().setName("release");
		editor.onSaveJobPlan(event());
		assertEquals(List.of(), faces.allMessages().stream().filter(message -> message.getSeverity() == FacesMessage.SEVERITY_ERROR)
				.map(FacesMessage::getDetail).collect(Collectors.toList()));
		Integer planId = editor.getSelectedJobPlan().getId();
		verify(faces.navigation).handleNavigation(faces.context, null, "/secured/job/job-plan-details.xhtml?id=" + planId + "&faces-redirect=true");

		faces.release();
		faces = new FacesContextStub();
		faces.parameters.put("id", planId.toString());
		JobPlanEditionBean details = open(JobPlanEditionBean.class, "/secured/job/job-plan-details.xhtml");
		assertEquals(2, details.getDiagram().getModel().getElements().stream().filter(e -> e.getData() instanceof PipelineStepElement).count());
		details.onValidateJobPlan(event("confDlgWidget", "runJobPlanDialog_widget"));
		details.setRunJobPlanNote("from the editor");
		details.onRunJobPlan(null);

		verify(faces.navigation).handleNavigation(faces.context, null, "/secured/job/view-running-jobs?faces-redirect=true");
		Integer jobId = jobId(faces.allMessages().get(0).getDetail());
		assertEquals(JobStatus.COMPLETED, awaitStatus(jobId, JobStatus::isFinished).getStatus());
		PipelineJobRequest run = (PipelineJobRequest) jobService.loadRequest(jobId);
		for (PipelineStep step : run.getJobData().getPipeline().getSteps()) {
			assertEquals(JobStatus.COMPLETED, jobService.loadRequest(step.getAllJobs().get(0).getJobIds().get(0)).getStatus());
		}
		assertEquals(2, run.getJobData().getPipeline().getSteps().size());
		ViewPreviousJobsAdminBean previous = open(ViewPreviousJobsAdminBean.class, "/secured/job/view-previous-jobs.xhtml");
		assertTrue(previous.hasProgressMonitors(run));
		assertEquals(List.of(100f, 100f), previous.getProgressMonitors(run).getChildren().stream().map(monitor -> monitor.getData().progress())
				.collect(Collectors.toList()));
		assertFalse(previous.getProgressDiagram(run).getModel().getElements().isEmpty());
	}

	private void select(JobPlanEditionBean editor, Class<?> elementClass) {
		select(editor, elementClass, 0);
	}

	private void select(JobPlanEditionBean editor, Class<?> elementClass, int index) {
		faces.parameters.put("elementId", "jobPlanForm:diagram-" + editor.getDiagram().getModel().getElements().stream()
				.filter(element -> elementClass.isInstance(element.getData())).skip(index).findFirst().get().getId());
		editor.onElementClick(null);
	}

	private static ActionEvent event(String... attributes) {
		CommandButton button = new CommandButton();
		for (int i = 0; i < attributes.length; i += 2) {
			button.getAttributes().put(attributes[i], attributes[i + 1]);
		}
		return new ActionEvent(button);
	}

	private <T> T open(Class<T> beanClass, String view) {
		when(faces.external.getRequestPathInfo()).thenReturn(view);
		return context.getAutowireCapableBeanFactory().createBean(beanClass);
	}

	private static Integer deploy(String environment) {
		return jobId(jobService.requestDeployment("shop", "web01", environment, "shop", null, true));
	}

	private static JobRequest awaitStatus(Integer jobId, Predicate<JobStatus> reached) throws InterruptedException {
		ServerContextSupport.awaitStatus(jobId, reached);
		return jobService.loadRequest(jobId);
	}
}
