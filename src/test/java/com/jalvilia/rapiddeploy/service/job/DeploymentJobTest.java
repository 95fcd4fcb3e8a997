package com.jalvilia.rapiddeploy.service.job;

import static com.jalvilia.rapiddeploy.ServerContextSupport.awaitStatus;
import static org.hamcrest.CoreMatchers.containsString;
import static org.hamcrest.CoreMatchers.not;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.request;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.jalvilia.rapiddeploy.ServerContextSupport;
import com.jalvilia.rapiddeploy.connector.RapidDeployConnector;
import com.jalvilia.rapiddeploy.domain.Message;
import com.jalvilia.rapiddeploy.domain.deploy.ArchiveType;
import com.jalvilia.rapiddeploy.domain.deploy.Environment;
import com.jalvilia.rapiddeploy.domain.deploy.pojo.DeploymentPackage;
import com.jalvilia.rapiddeploy.domain.job.JobRequest;
import com.jalvilia.rapiddeploy.domain.job.JobStatus;
import com.jalvilia.rapiddeploy.domain.xml.dictionary.DataDictionary;
import com.jalvilia.rapiddeploy.domain.xml.dictionary.DictionaryEntry;
import com.jalvilia.rapiddeploy.domain.xml.dictionary.EntryType;
import com.jalvilia.rapiddeploy.plugins.transport.remoting.AgentSupport;
import com.jalvilia.rapiddeploy.plugins.transport.remoting.JBossRemotingTransportDomain;
import com.jalvilia.rapiddeploy.repository.admin.EnvironmentRepository;
import com.jalvilia.rapiddeploy.repository.admin.ServerRepository;
import com.jalvilia.rapiddeploy.service.deploy.DeploymentPackageService;
import com.jalvilia.rapiddeploy.service.job.impl.DeploymentJobHandler;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipFile;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.test.web.servlet.MockMvc;

/**
 * Runs deployments of a project through the job service, the job manager and the agent transport on
 * the agent of the tests. One orchestration serves every target: the target's dictionary
 * values choose the command it runs and whether it halts.
 */
public class DeploymentJobTest {

	private static final String PROJECT = "shop";
	private static final String ORCHESTRATION = "<batchDefinition><tasks>"
			+ "<task name=\"Initialise\" class=\"com.jalvilia.rapiddeploy.orchestration.tasks.InitialisationTask\"/>"
			+ "<task name=\"Greet\" class=\"com.jalvilia.rapiddeploy.orchestration.tasks.utils.EchoTask\">"
			+ "<parameter name=\"message\">Greeting is @@GREETING@@</parameter></task>"
			+ "<task name=\"Halt?\" class=\"com.jalvilia.rapiddeploy.orchestration.tasks.utils.IfTask\">"
			+ "<parameter name=\"conditionParameter\">@@HALT@@</parameter>"
			+ "<condition name=\"true\"><task name=\"Wait\" class=\"com.jalvilia.rapiddeploy.orchestration.tasks.utils.HaltTask\"/></condition>"
			+ "<condition name=\"false\"/></task>"
			+ "<task name=\"Snapshot?\" class=\"com.jalvilia.rapiddeploy.orchestration.tasks.utils.IfTask\">"
			+ "<parameter name=\"conditionParameter\">@@SNAPSHOT@@</parameter>"
			+ "<condition name=\"true\"><task name=\"Snapshot\" class=\"com.jalvilia.rapiddeploy.orchestration.tasks.utils.SnapshotTask\">"
			+ "<parameter name=\"installationPath\">@@INSTALLATION@@</parameter><parameter name=\"configFilesetIncludes\">conf/**</parameter>"
			+ "</task></condition><condition name=\"false\"/></task>"
			+ "<task name=\"Run\" class=\"com.jalvilia.rapiddeploy.orchestration.tasks.LocalCommandRunnerTask\">"
			+ "<parameter name=\"scriptAndArgs\">@@COMMAND@@</parameter></task>"
			+ "</tasks></batchDefinition>";

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	private static ConfigurableApplicationContext context;
	private static JobService jobService;
	private static MockMvc ws;
	private static HttpServer rest;
	private static File snapshots;

	@BeforeClass
	public static void startServerAndAgent() throws Exception {
		JBossRemotingTransportDomain agent = AgentSupport.start();
		String log4j = new File(DeploymentJobTest.class.getResource("/samples/log4j.properties").toURI()).getPath();

		// The server's REST API over HTTP (for the tasks' callbacks), answered by MockMvc.
		rest = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		rest.createContext("/ws/", exchange -> {
			try {
				MockHttpServletResponse answer = ws.perform(request(HttpMethod.valueOf(exchange.getRequestMethod()),
						URI.create(exchange.getRequestURI().toString().substring("/ws".length())))
						.header("Authorization", exchange.getRequestHeaders().getFirst("Authorization"))
						.contentType(MediaType.APPLICATION_OCTET_STREAM).content(IOUtils.toByteArray(exchange.getRequestBody())))
						.andReturn().getResponse();
				byte[] body = answer.getContentAsByteArray();
				exchange.sendResponseHeaders(answer.getStatus(), body.length);
				exchange.getResponseBody().write(body);
				exchange.close();
			} catch (Exception e) {
				throw new IOException(e);
			}
		});
		rest.start();
		Properties settings = new Properties();
		settings.setProperty("rapiddeploy.server.url", "http://127.0.0.1:" + rest.getAddress().getPort());
		context = ServerContextSupport.start(settings);
		ws = ServerContextSupport.webServices();
		jobService = context.getBean("jobService", JobService.class);

		File root = tmp.newFolder(PROJECT);
		FileUtils.writeStringToFile(new File(root, "orchestration.xml"), ORCHESTRATION, StandardCharsets.UTF_8);
		FileUtils.copyFile(new File(log4j), new File(root, "log4j.properties"));
		DataDictionary dictionary = new DataDictionary(new File(root, "data-dictionary.xml").getPath());
		DictionaryEntry greeting = new DictionaryEntry("@@GREETING@@", "hello", EntryType.STRING, false, null);
		DictionaryEntry halt = new DictionaryEntry("@@HALT@@", "false", EntryType.STRING, false, null);
		DictionaryEntry command = new DictionaryEntry("@@COMMAND@@", "sh,-c,echo ran-on-the-agent", EntryType.STRING, false, null);
		greeting.setValue("hello-from-the-shop-target", "web01.test.shop");
		command.setValue("sh,-c,exit 3", "web01.test.broken");
		command.setValue("sleep,15", "web01.test.slow");
		halt.setValue("true", "web01.test.halting");
		dictionary.getEntries().add(greeting);
		dictionary.getEntries().add(halt);
		dictionary.getEntries().add(command);
		File installation = tmp.newFolder("installation");
		FileUtils.writeStringToFile(new File(installation, "conf/app.properties"), "port=8080", StandardCharsets.UTF_8);
		DictionaryEntry snapshot = new DictionaryEntry("@@SNAPSHOT@@", "false", EntryType.STRING, false, null);
		snapshot.setValue("true", "web01.test.snapshot");
		dictionary.getEntries().add(snapshot);
		dictionary.getEntries().add(new DictionaryEntry("@@INSTALLATION@@", installation.getPath(), EntryType.STRING, false, null));
		for (String application : new String[] { "shop", "broken", "slow", "halting", "snapshot" }) {
			dictionary.addTarget("web01.test." + application);
		}
		dictionary.writeFile();

		ServerContextSupport.insertProject(PROJECT, root, tmp.getRoot());

		ServerContextSupport.insertAgentServer("web01", tmp.newFolder("agent-store"), agent);
		Environment environment = new Environment();
		environment.setName("test");
		environment.setServer(context.getBean(ServerRepository.class).findByName("web01"));
		snapshots = tmp.newFolder("snapshots");
		environment.setSnapshotsPath(snapshots.getPath());
		context.getBean(EnvironmentRepository.class).insert(environment);

		ServerContextSupport.login("admin", "admin");
		assertFalse(Message.hasAnyError(context.getBean(DeploymentPackageService.class).createDeploymentPackage(PROJECT, null)));
	}

	@AfterClass
	public static void stop() throws Exception {
		ServerContextSupport.stop();
		rest.stop(0);
	}

	@Before
	public void login() {
		ServerContextSupport.login("admin", "admin");
	}

	@Test
	public void deploymentRunsOnTheAgentWithTheTargetsDictionaryValues() throws Exception {
		Integer jobId = deploy("shop");

		JobRequest job = awaitStatus(jobId, JobStatus::isFinished);

		assertEquals(JobStatus.COMPLETED, job.getStatus());
		String log = log(jobId);
		assertTrue(log, log.contains("Greeting is hello-from-the-shop-target"));
		assertTrue(log, log.contains("ran-on-the-agent"));
		assertTrue(log, log.contains(DeploymentJobHandler.EXECUTED_TASK_STRING + "com.jalvilia.rapiddeploy.orchestration.tasks.utils.EchoTask"));
		assertTrue(jobService.listPreviousJobs(PROJECT, "web01", "test", "shop").stream().anyMatch(previous -> previous.getId().equals(jobId)));
	}

	@Test
	public void deploymentOfAnOlderPackageRunsThatPackagesOrchestration() throws Exception {
		File orchestration = new File(tmp.getRoot(), PROJECT + "/orchestration.xml");
		FileUtils.writeStringToFile(orchestration, ORCHESTRATION.replace("@@GREETING@@", "@@GREETING@@ of B"), StandardCharsets.UTF_8);
		try {
			Integer jobId = deploy("shop", "shop-1");
			assertEquals(JobStatus.COMPLETED, awaitStatus(jobId, JobStatus::isFinished).getStatus());
			String log = log(jobId);
			assertTrue(log, log.contains("Greeting is hello-from-the-shop-target") && !log.contains(" of B"));
		} finally {
			FileUtils.writeStringToFile(orchestration, ORCHESTRATION, StandardCharsets.UTF_8);
		}
	}

	@Test
	public void snapshotTaskOfADeploymentUploadsItsSnapshotWithTheJobsToken() throws Exception {
		Integer jobId = deploy("snapshot");
		JobRequest job = awaitStatus(jobId, JobStatus::isFinished);

		assertEquals(log(jobId), JobStatus.COMPLETED, job.getStatus());
		File[] archives = snapshots.listFiles((dir, name) -> name.startsWith("web01_127.0.0.1_test_") && name.endsWith(".zip"));
		assertEquals(1, archives.length);
		try (ZipFile zip = new ZipFile(archives[0])) {
			assertTrue(zip.getEntry("conf/app.properties") != null && zip.getEntry("metadata.xml") != null);
		}
	}

	@Test
	public void feedListsTheProjectsJobsWithTheirLogLinks() throws Exception {
		Integer jobId = deploy("shop");
		awaitStatus(jobId, JobStatus::isFinished);

		ws.perform(get("/feed/" + PROJECT + "/list/jobs").param("serverName", "web01"))
				.andExpect(status().isOk()).andExpect(content().string(containsString("/ws/streamer/job/log/" + jobId + "\"")));
	}

	@Test
	public void failingOrchestrationEndsFailed() throws Exception {
		JobRequest job = awaitStatus(deploy("broken"), JobStatus::isFinished);

		assertEquals(JobStatus.FAILED, job.getStatus());
		List<Message> again = jobService.requestDeployment(PROJECT, "web01", "127.0.0.1", "test", "broken", JobRequest.getVersion(job), null,
				false, false, null, false, false, true, null, null, null, new ArrayList<Message>(), false);
		assertTrue(String.valueOf(again), Message.hasAnyError(again) && again.get(0).getDetail().startsWith("Job Package has failed last execution time"));
	}

	@Test
	public void haltedTaskHoldsTheJobUntilResumed() throws Exception {
		Integer jobId = deploy("halting");

		awaitStatus(jobId, status -> status == JobStatus.TASK_HALTED);
		// the job manager sets the status, then stores it
		for (int i = 0; i < 20 && jobService.listCurrentHaltedJobs().stream().noneMatch(job -> job.getId().equals(jobId)); i++) {
			Thread.sleep(250);
		}
		assertTrue(jobService.listCurrentHaltedJobs().stream().anyMatch(job -> job.getId().equals(jobId)));
		assertFalse(Message.hasAnyError(jobService.resumeJob(jobId)));

		assertEquals(JobStatus.COMPLETED, awaitStatus(jobId, JobStatus::isFinished).getStatus());
		String log = log(jobId);
		assertTrue(log, log.indexOf(DeploymentJobHandler.HALTED_TASK_STRING) < log.indexOf(DeploymentJobHandler.RESUMED_TASK_STRING));
	}

	@Test
	public void cancelStopsARunningJob() throws Exception {
		Integer jobId = deploy("slow");
		awaitStatus(jobId, status -> status == JobStatus.EXECUTING);

		assertFalse(Message.hasAnyError(jobService.cancelJob("admin", jobId)));

		assertEquals(JobStatus.CANCELLED, awaitStatus(jobId, JobStatus::isFinished).getStatus());
		assertTrue(Message.hasAnyError(jobService.cancelJob("admin", jobId)));
	}

	@Test
	public void packageIsCreatedListedAndDeletedOverRest() throws Exception {
		String token = token();
		String created = ws.perform(put("/deployment/" + PROJECT + "/package/create").header("Authorization", token))
				.andExpect(status().isOk()).andReturn().getResponse().getContentAsString();
		Matcher name = Pattern.compile("Package \\[(shop-\\d+)\\.jar\\] of project").matcher(created);
		assertTrue(created, name.find());
		ws.perform(get("/deployment/" + PROJECT + "/package/list").header("Authorization", token))
				.andExpect(content().string(containsString(name.group(1) + ".jar")));

		ws.perform(delete("/deployment/" + PROJECT + "/package/delete").param("packageName", name.group(1)).header("Authorization", token))
				.andExpect(status().isOk());

		ws.perform(get("/deployment/" + PROJECT + "/package/list").header("Authorization", token))
				.andExpect(content().string(not(containsString(name.group(1) + ".jar"))));
		DeploymentPackageService packages = context.getBean(DeploymentPackageService.class);
		assertTrue(Message.hasAnyError(packages.createDeploymentPackage(PROJECT, new DeploymentPackage("other-1", ArchiveType.zip, false))));
		assertTrue(Message.hasAnyError(packages.createDeploymentPackage(PROJECT, new DeploymentPackage("shop-1", ArchiveType.jar, false))));
	}

	@Test
	public void restDeploymentAnswersItsJobAndStatusAndAnUnknownServerWithTheCodesMessage() throws Exception {
		String token = token();
		String requested = ws.perform(put("/deployment/" + PROJECT + "/runjob/deploy/web01/test/shop").header("Authorization", token))
				.andExpect(status().isOk()).andReturn().getResponse().getContentAsString();
		String jobId = RapidDeployConnector.extractJobId(requested);

		awaitStatus(Integer.valueOf(jobId), JobStatus::isFinished);

		assertEquals("COMPLETED", RapidDeployConnector.extractJobStatus(ws.perform(get("/deployment/display/job/" + jobId)
				.header("Authorization", token)).andReturn().getResponse().getContentAsString()));
		ws.perform(put("/deployment/" + PROJECT + "/runjob/deploy/nowhere/test/shop").header("Authorization", token))
				.andExpect(status().isNotFound()).andExpect(content().string(containsString("No result found")));
	}

	private static String token() throws Exception {
		return ws.perform(post("/user/create/token").contentType(MediaType.TEXT_PLAIN).content("{\"param1\":\"admin\",\"param2\":\"admin\"}"))
				.andReturn().getResponse().getContentAsString();
	}

	private static Integer deploy(String application) {
		return deploy(application, null);
	}

	private static Integer deploy(String application, String packageName) {
		List<Message> msgs = jobService.requestDeployment(PROJECT, "web01", "test", application, packageName, true);
		assertFalse(String.valueOf(msgs), Message.hasAnyError(msgs));
		Matcher id = Pattern.compile("Job \\[(\\d+)\\]").matcher(msgs.get(0).getDetail());
		assertTrue(id.find());
		return Integer.valueOf(id.group(1));
	}

	private static String log(Integer jobId) throws Exception {
		return IOUtils.toString(jobService.retrieveJobLogStream(new ArrayList<Message>(), jobId), StandardCharsets.UTF_8);
	}
}
