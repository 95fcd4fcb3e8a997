package com.jalvilia.rapiddeploy.web;

import static com.jalvilia.rapiddeploy.ServerContextSupport.jobId;
import static com.jalvilia.rapiddeploy.ServerContextSupport.ok;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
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
import com.jalvilia.rapiddeploy.domain.approval.ApprovalDecision;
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
import com.jalvilia.rapiddeploy.domain.deploy.Project;
import com.jalvilia.rapiddeploy.domain.deploy.pojo.SelectableNode;
import com.jalvilia.rapiddeploy.domain.deploy.environment.EnvConfigPendingChange;
import com.jalvilia.rapiddeploy.domain.jobplan.JobPlan;
import com.jalvilia.rapiddeploy.domain.jobplan.JobPlanData;
import com.jalvilia.rapiddeploy.domain.jobplan.OrchestrationJob;
import com.jalvilia.rapiddeploy.domain.jobplan.Pipeline;
import com.jalvilia.rapiddeploy.domain.xml.blackout.BlackoutEntry;
import com.jalvilia.rapiddeploy.domain.xml.dictionary.DictionaryEntry;
import com.jalvilia.rapiddeploy.domain.xml.dictionary.EntryType;
import com.jalvilia.rapiddeploy.service.approval.ApprovalService;
import com.jalvilia.rapiddeploy.service.jobplan.JobPlanService;
import com.jalvilia.rapiddeploy.service.plugin.projectfiles.ProjectFilesHelper;
import com.jalvilia.rapiddeploy.utilities.date.DateHelper;
import com.jalvilia.rapiddeploy.web.managedbean.AgentStatusBean;
import com.jalvilia.rapiddeploy.plugins.transport.remoting.client.ServerDiscoveryClient;
import com.jalvilia.rapiddeploy.web.managedbean.admin.JobPlanAdminBean;
import com.jalvilia.rapiddeploy.web.managedbean.admin.ProjectAdminBean;
import com.jalvilia.rapiddeploy.web.managedbean.diagram.orchestration.OrchestrationElement;
import com.jalvilia.rapiddeploy.web.managedbean.job.BlackoutAdminBean;
import com.jalvilia.rapiddeploy.web.managedbean.print.ChartNodeItem;
import com.jalvilia.rapiddeploy.web.managedbean.print.ChartTO;
import com.jalvilia.rapiddeploy.web.managedbean.print.ChartsPrintingBean;
import com.jalvilia.rapiddeploy.web.managedbean.print.JobPlanPrintingBean;
import com.jalvilia.rapiddeploy.web.managedbean.print.JobPlanTO;
import com.jalvilia.rapiddeploy.web.managedbean.print.OperationsViewPrintingBean;
import com.jalvilia.rapiddeploy.web.managedbean.print.OperationsViewTO;
import com.jalvilia.rapiddeploy.web.managedbean.print.OrchestrationPrintingBean;
import com.jalvilia.rapiddeploy.web.managedbean.print.OrchestrationTO;
import com.jalvilia.rapiddeploy.web.managedbean.user.JobPlanBean;
import com.jalvilia.rapiddeploy.web.managedbean.user.OperationsViewBean;
import com.jalvilia.rapiddeploy.web.managedbean.workflow.EnvConfigPendingChangeBean;
import com.jalvilia.rapiddeploy.web.model.RapidDeployScheduleEvent;

import jakarta.faces.FactoryFinder;
import jakarta.faces.application.FacesMessage;
import com.jalvilia.rapiddeploy.domain.deploy.DeploymentComponent;
import com.jalvilia.rapiddeploy.web.managedbean.project.EnvironmentBean;

import jakarta.faces.event.ActionEvent;

import java.io.ByteArrayInputStream;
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

import javax.management.ObjectName;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.jboss.remoting.InvokerLocator;
import org.jboss.remoting.network.NetworkNotification;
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
import org.primefaces.event.SelectEvent;
import org.primefaces.event.schedule.ScheduleEntryMoveEvent;
import org.primefaces.model.LazyDataModel;
import org.primefaces.model.LazyScheduleModel;
import org.primefaces.model.ScheduleEvent;
import org.primefaces.model.StreamedContent;
import org.primefaces.model.TreeNode;
import org.primefaces.model.file.UploadedFile;
import org.primefaces.shaded.json.JSONArray;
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
		for (String name : new String[] { "approver", "requester" }) {
			UserDetail user = new UserDetail();
			user.setUsername(name);
			user.setPassword("secret");
			ok(context.getBean(UserService.class).createUser(user));
			ok(context.getBean(GroupService.class).createGroup(name + "s", null, true, List.of(name), List.of(), null, null));
		}

		File root = tmp.newFolder("shop");
		FileUtils.writeStringToFile(new File(root, "orchestration.xml"), ORCHESTRATION, StandardCharsets.UTF_8);
		FileUtils.copyFile(new File(AgentSupport.log4j()), new File(root, "log4j.properties"));
		DataDictionary dictionary = new DataDictionary(new File(root, "data-dictionary.xml").getPath());
		dictionary.getEntries().add(new DictionaryEntry("@@GREETING@@", "hello", EntryType.STRING, false, null));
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
				List.of(), List.of("approvers"), List.of("approvers")));
		ok(security.createRole("config-requester", true, null, List.of("PROJECT_ENV_REQ_PROMOTE"), List.of("requesters"), List.of(), List.of()));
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

	@Test
	public void aPlanExportedFromItsEditorIsDeletedFromMyPlansAndImportedAgain() throws Exception {
		JobPlan plan = plan("nightly", null);
		faces.parameters.put("id", plan.getId().toString());
		StreamedContent download = open(JobPlanEditionBean.class, "/secured/job/job-plan-details.xhtml").getDownloadedJobPlan();
		assertEquals("nightly.zip", download.getName());
		byte[] zip = IOUtils.toByteArray(download.getStream().get());

		nextRequest();
		JobPlanBean mine = open(JobPlanBean.class, "/secured/user/jobPlanList.xhtml");
		mine.setSelectedJobPlan(listed(mine.getLazyPropertyModel(), "nightly"));
		mine.deletePropertyActionListener(null);
		assertFalse(mine.getLazyPropertyModel().load(0, 10, Map.of(), Map.of()).stream().anyMatch(p -> p.getName().equals("nightly")));
		UploadedFile upload = mock(UploadedFile.class);
		when(upload.getFileName()).thenReturn("nightly.zip");
		when(upload.getSize()).thenReturn((long) zip.length);
		when(upload.getInputStream()).thenReturn(new ByteArrayInputStream(zip));
		mine.setUploadedFile(upload);
		mine.upload();

		verify(faces.navigation).handleNavigation(faces.context, null, "/secured/user/jobPlanList?faces-redirect=true");
		JobPlan imported = listed(mine.getLazyPropertyModel(), "nightly");
		assertEquals("Private [only me]", mine.getSecurityInfo(imported));
		assertEquals(1, mine.getDiagramManager(imported).getModel().getElements().stream().filter(e -> e.getData() instanceof OrchestrationJobElement).count());
	}

	@Test
	public void theAdministrationListsAGroupsPlanWithItsGroupAndDeletesIt() throws Exception {
		plan("shared", "approvers");
		JobPlanAdminBean plans = open(JobPlanAdminBean.class, "/secured/administration/jobPlan/jobPlanList.xhtml");
		JobPlan shared = listed(plans.getLazyPropertyModel(), "shared");
		assertTrue(plans.getSecurityInfo(shared), plans.getSecurityInfo(shared).startsWith("Group [<a") && plans.getSecurityInfo(shared).contains("groups.xhtml?id=approvers"));
		plans.setSelectedJobPlan(shared);
		plans.deletePropertyActionListener(null);
		assertFalse(plans.getLazyPropertyModel().load(0, 10, Map.of(), Map.of()).stream().anyMatch(plan -> plan.getName().equals("shared")));
	}

	@Test
	public void aPlanScheduledFromMyPlansWaitsForItsDate() throws Exception {
		JobPlan plan = plan("weekly", null);
		JobPlanBean mine = open(JobPlanBean.class, "/secured/user/jobPlanList.xhtml");
		mine.onValidateJobPlan(event("selectedJobPlan", plan, "confDlgWidget", "scheduleJobPlanDialog_widget"));
		mine.setRunJobPlanNote("on Monday");
		LocalDateTime start = LocalDateTime.now().plusDays(4).withNano(0);
		mine.getScheduleBean().setStartsOnDate(start);
		mine.getScheduleBean().onAcceptSchedule(null);

		verify(faces.navigation).handleNavigation(faces.context, null, "/secured/job/view-future-jobs?tabIndex=1&faces-redirect=true");
		Integer jobId = jobId(faces.allMessages().get(0).getDetail());
		try {
			JobRequest scheduled = jobService.loadRequest(jobId);
			assertEquals(JobStatus.SCHEDULED, scheduled.getStatus());
			assertEquals(DateHelper.toDate(start), scheduled.getScheduledDate());
			assertEquals("on Monday", scheduled.getNote());
		} finally {
			ok(jobService.cancelJob("admin", jobId));
		}
	}

	@Test
	public void aDeploymentWaitingForApprovalIsRejectedFromTheApprovalsScreen() throws Exception {
		Integer jobId = deploy("prod");
		ServerContextSupport.login("approver", "secret");
		ViewFutureJobsAdminBean future = open(ViewFutureJobsAdminBean.class, "/secured/job/view-future-jobs.xhtml");
		future.setSelectedJobRequest(jobService.loadRequest(jobId));
		future.setApprovalRequestDecision("not this week");
		future.rejectJobActionListener(null);

		JobRequest rejected = jobService.loadRequest(jobId);
		assertEquals(JobStatus.REJECTED, rejected.getStatus());
		assertEquals(null, rejected.getAuthUserName());
		ApprovalDecision decision = future.loadApproval(rejected).getApprovalDecisions().get(0);
		assertEquals("approver", decision.getApproverName());
		assertEquals("not this week", decision.getApprovalReason());
	}

	@Test
	public void aConfigurationChangeRequestedForAnApprovedTargetIsSavedWhenApproved() throws Exception {
		authorise("goodbye").approveWorkFlowActionListener(null);
		verify(faces.navigation).handleNavigation(faces.context, null, "/public/welcome?faces-redirect=true");
		assertEquals("goodbye", greeting());
		assertEquals(List.of(), context.getBean(ApprovalService.class).findPendingChangesByProjectName("shop"));
	}

	@Test
	public void aConfigurationChangeRequestedForAnApprovedTargetIsDroppedWhenRejected() throws Exception {
		String before = greeting();
		authorise("farewell").rejectWorkFlowActionListener(null);
		verify(faces.navigation).handleNavigation(faces.context, null, "/public/welcome?faces-redirect=true");
		assertEquals(before, greeting());
		assertEquals(List.of(), context.getBean(ApprovalService.class).findPendingChangesByProjectName("shop"));
	}

	@Test
	public void aBlackoutIsAddedEditedAndRemovedOnTheBlackoutsScreen() throws Exception {
		faces.viewMap.put("canAddBlackout", true);
		BlackoutAdminBean blackouts = open(BlackoutAdminBean.class, "/secured/job/blackouts.xhtml");
		blackouts.onAddEntry(null);
		blackouts.getBlackoutBean().setEntryName("audit");
		blackouts.getBlackoutBean().setEnvTypeName("PROD");
		blackouts.getBlackoutBean().onSaveEntry(null);
		BlackoutEntry added = listed(blackouts.getLazyPropertyModel(), "audit");
		assertEquals("PROD", added.getEnvType());
		assertTrue(added.isEnabled());

		blackouts.onEditEntry(event("selectedEntry", added));
		LocalDateTime end = blackouts.getBlackoutBean().getStartDate().plusHours(4);
		blackouts.getBlackoutBean().setEndDate(end);
		blackouts.getBlackoutBean().setEnabled(false);
		blackouts.getBlackoutBean().onSaveEntry(null);
		BlackoutEntry edited = listed(blackouts.getLazyPropertyModel(), "audit");
		assertEquals(DateHelper.toDate(end), edited.getEndDate());
		assertFalse(edited.isEnabled());

		blackouts.onEditEntry(event("selectedEntry", edited));
		blackouts.getBlackoutBean().onDeleteEntry(null);
		assertEquals(0, blackouts.getLazyPropertyModel().load(0, 10, Map.of(), Map.of()).stream().filter(e -> e.getName().equals("audit")).count());
		assertEquals(FacesMessage.SEVERITY_INFO, faces.allMessages().stream().map(FacesMessage::getSeverity).max(Comparator.naturalOrder()).get());
	}

	@Test
	public void aScheduledPlanRunSelectedOnTheCalendarIsRescheduledThenCancelledInItsDialog() throws Exception {
		JobPlan plan = plan("monthly", null);
		JobPlanService plans = context.getBean(JobPlanService.class);
		LocalDateTime start = LocalDateTime.now().plusDays(6).withNano(0);
		JobCron cron = new JobCron();
		cron.setStartsOnDate(DateHelper.toDate(start));
		Integer jobId = jobId(plans.scheduleJobPlan(plan.getId(), plans.fetchJobPlanData(plan, true), null, cron));
		CalendarBean calendar = open(CalendarBean.class, "/secured/job/calendar.xhtml");
		LazyScheduleModel model = calendar.getLazyScheduleModel();
		model.loadEvents(LocalDateTime.now(), LocalDateTime.now().plusDays(10));
		ScheduleEvent<?> scheduled = model.getEvents().stream()
				.filter(event -> event.getData() instanceof JobRequest && ((JobRequest) event.getData()).getId().equals(jobId)).findFirst().get();

		calendar.onEventSelect(new SelectEvent<RapidDeployScheduleEvent<?>>(new Schedule(), new AjaxBehavior(), (RapidDeployScheduleEvent<?>) scheduled));
		calendar.getScheduleBean().setStartsOnDate(start.plusDays(2));
		calendar.getScheduleBean().onAcceptSchedule(null);
		assertEquals(DateHelper.toDate(start.plusDays(2)), jobService.loadRequest(jobId).getScheduledDate());
		calendar.getScheduleBean().onCancelSchedule(null);
		assertEquals(JobStatus.CANCELLED, jobService.loadRequest(jobId).getStatus());
	}

	@Test
	public void anAgentThatAnnouncesItselfIsListedOnTheAgentStatusPageUntilItGoesDown() throws Exception {
		InvokerLocator[] agent = { new InvokerLocator("bisocket://127.0.0.1:" + AgentSupport.start().getPort()) };
		ServerDiscoveryClient discovery = new ServerDiscoveryClient() {
		};
		ObjectName registry = new ObjectName("remoting:type=NetworkRegistry");
		discovery.handleNotification(new NetworkNotification(registry, NetworkNotification.SERVER_ADDED, null, agent), null);
		AgentStatusBean status = open(AgentStatusBean.class, "/secured/help/agentStatus.xhtml");
		assertEquals(List.of(agent[0]), status.getLazyPropertyModel().load(0, 10, Map.of(), Map.of()));
		discovery.handleNotification(new NetworkNotification(registry, NetworkNotification.SERVER_REMOVED, null, agent), null);
		assertEquals(List.of(), status.getLazyPropertyModel().load(0, 10, Map.of(), Map.of()));
	}

	@Test
	public void theOperationsViewShowsTheTargetThatWasDeployed() throws Exception {
		awaitStatus(deploy("test"), JobStatus::isFinished);
		OperationsViewBean view = open(OperationsViewBean.class, "/secured/user/operationsView.xhtml");
		JSONObject target = child(new JSONObject(view.getTargetsJSON()).getJSONArray("children"), "web01.test.shop");
		assertTrue(view.getTargetsJSON(), child(target.getJSONArray("_children"), "shop").getBoolean("filled"));
		JSONObject project = child(new JSONObject(view.getProjectsJSON()).getJSONArray("children"), "shop");
		assertTrue(view.getProjectsJSON(), child(project.getJSONArray("_children"), "web01.test.shop").getBoolean("filled"));
		assertTrue(view.getVersionsJSON(), view.getVersionsJSON().contains("\"web01.test.shop\""));
		assertTrue(view.getServersJSON(), view.getServersJSON().contains("\"web01\""));
	}

	@Test
	public void theOperationsViewPrintPageShowsTheViewsTrees() throws Exception {
		OperationsViewBean view = open(OperationsViewBean.class, "/secured/user/operationsView.xhtml");
		view.onPrintView(null);
		OperationsViewTO printed = open(OperationsViewPrintingBean.class, "/secured/print/operationsView.xhtml").getTransferObject();
		assertTrue(printed.getTargetsJSON(), printed.getTargetsJSON().contains("web01.prod.shop"));
		assertEquals(List.of(view.getServersJSON(), view.getEnvironmentsJSON(), view.getProjectsJSON(), String.valueOf(view.getVersionsJSON())),
				List.of(printed.getServersJSON(), printed.getEnvironmentsJSON(), printed.getProjectsJSON(), String.valueOf(printed.getVersionsJSON())));
	}

	@Test
	public void theOrchestrationPrintPageShowsTheProjectsTasks() throws Exception {
		faces.parameters.put("id", "shop");
		faces.parameters.put("pageMode", "EDIT");
		open(ProjectAdminBean.class, "/secured/administration/project/projectDetail.xhtml").onPrintDiagram(null);
		OrchestrationTO printed = open(OrchestrationPrintingBean.class, "/secured/print/orchestration.xhtml").getTransferObject();
		assertEquals("shop", printed.getTitle());
		assertTrue(printed.getDiagram().getModel().getElements().stream().anyMatch(e -> "Greet".equals(((OrchestrationElement) e.getData()).getInfo())));
	}

	@Test
	public void theJobPlanPrintPageShowsThePlansDiagram() throws Exception {
		faces.parameters.put("id", plan("printed", null).getId().toString());
		open(JobPlanEditionBean.class, "/secured/job/job-plan-details.xhtml").onPrintDiagram(null);
		JobPlanTO printed = open(JobPlanPrintingBean.class, "/secured/print/jobPlan.xhtml").getTransferObject();
		assertEquals("printed", printed.getTitle());
		assertEquals(1, printed.getDiagram().getModel().getElements().stream().filter(e -> e.getData() instanceof OrchestrationJobElement).count());
	}

	@Test
	public void theChartsPrintPageShowsTheChartPrintedFromTheDashboard() throws Exception {
		DashboardBean dashboard = open(DashboardBean.class, "/secured/dashboard.xhtml");
		dashboard.updateAllTimeJobsPercentageChart(null);
		dashboard.onPrintChart(event("table", "1,1,1", "header", "Jobs by status", "data_1_1_1", "chart,400,300",
				"model_1_1_1", dashboard.getAllTimeJobsPercentageModel()));
		ChartNodeItem table = open(ChartsPrintingBean.class, "/secured/print/charts.xhtml").getTable();
		assertEquals("Jobs by status", table.getTitle());
		ChartTO chart = (ChartTO) ((ChartNodeItem) ((ChartNodeItem) table.getItems().get(0)).getItems().get(0)).getItems().get(0);
		assertEquals(List.of("chart", dashboard.getAllTimeJobsPercentageModel(), 400, 300), List.of(chart.getType(), chart.getModel(), chart.getWidth(), chart.getHeight()));
	}

	/**
	 * The requester changes @@GREETING@@ of web01.prod.shop on the target's edit screen and asks for approval;
	 * the approver opens the change from the pending changes with the note in the flash.
	 */
	private EnvironmentBean authorise(String value) throws Exception {
		ServerContextSupport.login("requester", "secret");
		faces.parameters.put("id", "shop");
		faces.parameters.put("pageMode", "EDIT");
		EnvironmentBean targets = open(EnvironmentBean.class, "/secured/administration/project/projectDetail.xhtml");
		SelectableNode prod = targets.getNodes().stream().filter(node -> "prod".equals(((DeploymentComponent) node).getEnvironmentName())).findFirst().get();
		assertTrue(targets.isEditable(prod));
		targets.loadCurrentRequestActionListener(event("node", prod));
		targets.editButtonAction();
		nextRequest();
		faces.parameters.put("pageMode", "EDIT");
		EnvironmentBean edit = open(EnvironmentBean.class, "/secured/environment/edit.xhtml");
		assertTrue(edit.canRequestEditChange());
		edit.getDictionaryBean().selectionEntryAction(event("entry", edit.getDictionaryBean().getSelectedEntryList().stream()
				.filter(e -> e.getKey().equals("@@GREETING@@")).findFirst().get(), "mode", "EDIT"));
		edit.getDictionaryBean().setSelectedPropValue(value);
		edit.getDictionaryBean().saveEntryActionListener(null);
		faces.flashMap.put("approvalNote", "please");
		// its resetInputs looks the note up through two factories that the stub's Faces set-up does not register
		FactoryFinder.setFactory(FactoryFinder.VISIT_CONTEXT_FACTORY, "com.sun.faces.component.visit.VisitContextFactoryImpl");
		FactoryFinder.setFactory(FactoryFinder.SEARCH_EXPRESSION_CONTEXT_FACTORY, "com.sun.faces.component.search.SearchExpressionContextFactoryImpl");
		edit.startWorkFlow();

		ServerContextSupport.login("approver", "secret");
		nextRequest();
		EnvConfigPendingChangeBean pending = open(EnvConfigPendingChangeBean.class, "/secured/environment/pendingChanges.xhtml");
		EnvConfigPendingChange change = pending.getEnvConfigPendingChangeLazyDataModel().load(0, 10, Map.of(), Map.of()).get(0);
		assertEquals("please", change.getNote());
		assertTrue(pending.isUserApprover(change));
		pending.setEnvConfigPendingChange(change);
		pending.viewChange(change);
		nextRequest();
		faces.parameters.put("envConfigChangeId", change.getId().toString());
		EnvironmentBean authorise = open(EnvironmentBean.class, "/secured/environment/authoriseEdit.xhtml");
		assertTrue(authorise.isUserApprover());
		faces.flashMap.put("approvalNote", "checked");
		return authorise;
	}

	private static String greeting() {
		Project shop = context.getBean(ProjectService.class).loadProjectByName("shop", false, true, false);
		return ProjectFilesHelper.getDictionaryQuietly(shop).getEntry("@@GREETING@@").getValue("web01.prod.shop");
	}

	/** A plan of one step that deploys the shop to web01.test.shop, visible to securityName (null: to all). */
	private static JobPlan plan(String name, String securityName) {
		OrchestrationJob job = new OrchestrationJob();
		job.setProjectName("shop");
		job.setTargetName("web01.test.shop");
		PipelineStep step = new PipelineStep();
		step.addFirstJob(job);
		Pipeline pipeline = new Pipeline();
		pipeline.addStep(step);
		JobPlanData data = new JobPlanData();
		data.addPipeline(pipeline);
		JobPlan plan = new JobPlan(name, null, null, securityName);
		ok(context.getBean(JobPlanService.class).createPlan(plan, data));
		return plan;
	}

	private static <T> T listed(LazyDataModel<T> model, String name) {
		return model.load(0, 10, Map.of(), Map.of()).stream().filter(row -> name.equals(row instanceof JobPlan ? ((JobPlan) row).getName()
				: ((BlackoutEntry) row).getName())).findFirst().get();
	}

	private static JSONObject child(JSONArray children, String name) {
		for (int i = 0; i < children.length(); i++) {
			if (name.equals(children.getJSONObject(i).getString("name"))) {
				return children.getJSONObject(i);
			}
		}
		throw new AssertionError(name + " not in " + children);
	}

	/** A new Faces request of the same session. */
	private void nextRequest() throws Exception {
		Map<String, Object> session = faces.sessionMap;
		faces.release();
		faces = new FacesContextStub();
		faces.sessionMap.putAll(session);
	}

	private void select(JobPlanEditionBean editor, Class<?> elementClass) {
		select(editor, elementClass, 0);
	}

	private void select(JobPlanEditionBean editor, Class<?> elementClass, int index) {
		faces.parameters.put("elementId", "jobPlanForm:diagram-" + editor.getDiagram().getModel().getElements().stream()
				.filter(element -> elementClass.isInstance(element.getData())).skip(index).findFirst().get().getId());
		editor.onElementClick(null);
	}

	private static ActionEvent event(Object... attributes) {
		CommandButton button = new CommandButton();
		for (int i = 0; i < attributes.length; i += 2) {
			button.getAttributes().put((String) attributes[i], attributes[i + 1]);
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
