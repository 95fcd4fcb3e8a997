package com.jalvilia.rapiddeploy;

import com.jalvilia.rapiddeploy.domain.Message;
import com.jalvilia.rapiddeploy.domain.deploy.Project;
import com.jalvilia.rapiddeploy.domain.deploy.Server;
import com.jalvilia.rapiddeploy.domain.job.JobRequest;
import com.jalvilia.rapiddeploy.domain.job.JobStatus;
import com.jalvilia.rapiddeploy.hsqldb.context.HSQLDBApplicationContext;
import com.jalvilia.rapiddeploy.plugins.artifact.localfile.LocalFile;
import com.jalvilia.rapiddeploy.plugins.artifact.localfile.LocalFileDomain;
import com.jalvilia.rapiddeploy.plugins.scm.filesystem.FileSystem;
import com.jalvilia.rapiddeploy.plugins.scm.filesystem.FileSystemDomain;
import com.jalvilia.rapiddeploy.plugins.transport.remoting.JBossRemotingTransport;
import com.jalvilia.rapiddeploy.plugins.transport.remoting.JBossRemotingTransportDomain;
import com.jalvilia.rapiddeploy.repository.admin.ProjectRepository;
import com.jalvilia.rapiddeploy.repository.admin.ServerRepository;
import com.jalvilia.rapiddeploy.service.job.JobService;
import com.jalvilia.rapiddeploy.utilities.config.PropertyCache;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.List;
import java.util.Properties;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.junit.Assert;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.support.FileSystemXmlApplicationContext;
import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.mock.web.MockServletContext;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.web.context.support.XmlWebApplicationContext;

/**
 * Starts what the server's start starts, without the servlets: the built-in database (installed from the
 * shipped script into a temporary MV_HOME, on a free port) and the root Spring context of
 * WEB-INF/applicationContext.xml, whose bootstrapper loads the web, persistence and security contexts.
 * Use start() in a @BeforeClass and stop() in the @AfterClass; login() makes a user the current one,
 * webServices() gives the REST API to call with MockMvc, insertProject() and insertAgentServer() store a project
 * and a server as the screens make them.
 */
public final class ServerContextSupport {

	private static File mvHome;
	private static HSQLDBApplicationContext database;
	private static FileSystemXmlApplicationContext context;
	private static XmlWebApplicationContext webServices;

	private ServerContextSupport() {
	}

	public static ConfigurableApplicationContext start() throws Exception {
		return start(new Properties());
	}

	/**
	 * With settings that override the shipped rapiddeploy.properties (as -Drapiddeploy.properties does).
	 */
	public static ConfigurableApplicationContext start(Properties overriding) throws Exception {
		mvHome = Files.createTempDirectory("mv-home").toFile();
		System.setProperty("MV_HOME", mvHome.getAbsolutePath());
		int port;
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		Properties overrides = new Properties();
		overrides.putAll(overriding);
		overrides.setProperty("rapiddeploy.built.in.hsqldb.server.port", String.valueOf(port));
		overrides.setProperty("rapiddeploy.datasource.url", "jdbc:hsqldb:hsql://127.0.0.1:" + port + "/rapiddeploy");
		File settings = new File(mvHome, "test.properties");
		try (OutputStream out = new FileOutputStream(settings)) {
			overrides.store(out, null);
		}
		System.setProperty("rapiddeploy.properties", settings.getAbsolutePath());
		PropertyCache.getProperties().putAll(overrides);

		database = new HSQLDBApplicationContext();
		database.contextInitialized(null);
		context = new FileSystemXmlApplicationContext("file:src/main/webapp/WEB-INF/applicationContext.xml");
		return context;
	}

	/**
	 * The REST API of /ws/*: the ws servlet's context (WEB-INF/ws-servlet.xml) over the root context, for MockMvc.
	 */
	public static MockMvc webServices() {
		webServices = new XmlWebApplicationContext();
		webServices.setParent(context);
		webServices.setServletContext(new MockServletContext());
		webServices.setConfigLocation("file:src/main/webapp/WEB-INF/ws-servlet.xml");
		webServices.refresh();
		return MockMvcBuilders.webAppContextSetup(webServices).build();
	}

	public static void login(String username, String password) {
		SecurityContextHolder.getContext().setAuthentication(context.getBean("authenticationManager", AuthenticationManager.class)
				.authenticate(UsernamePasswordAuthenticationToken.unauthenticated(username, password)));
	}

	/**
	 * A project whose files are under root (FileSystem SCM) and whose packages go to stores/build-store and
	 * stores/promotion-store (Local FileSystem repository).
	 */
	public static void insertProject(String name, File root, File stores) throws Exception {
		Project project = new Project(name, null, true);
		FileSystem scm = new FileSystem();
		scm.init(project);
		FileSystemDomain scmData = new FileSystemDomain();
		scmData.setRootDirectory(root.getPath());
		scm.setPluginData(scm.convertObjectToPluginData(scmData));
		project.updateXmlfromPlugin(scm);
		LocalFile repository = new LocalFile();
		repository.init(project);
		LocalFileDomain repositoryData = new LocalFileDomain();
		repositoryData.setBuildStore(new File(stores, "build-store").getPath());
		repositoryData.setPromotionStore(new File(stores, "promotion-store").getPath());
		repositoryData.setDeploymentPackageSearchString(name);
		repository.setPluginData(repository.convertObjectToPluginData(repositoryData));
		project.updateXmlfromPlugin(repository);
		context.getBean(ProjectRepository.class).insert(project);
	}

	/**
	 * A server on 127.0.0.1 that the agent transport reaches.
	 */
	public static void insertAgentServer(String name, File buildStore, JBossRemotingTransportDomain agent) throws Exception {
		Server server = new Server(name);
		server.setHostnames(List.of("127.0.0.1"));
		server.setBuildStore(buildStore.getPath());
		JBossRemotingTransport transport = new JBossRemotingTransport();
		transport.init(server);
		transport.setPluginData(transport.convertObjectToPluginData(agent));
		server.updateXmlfromPlugin(transport);
		context.getBean(ServerRepository.class).insert(server);
	}

	public static void ok(List<Message> msgs) {
		Assert.assertFalse(String.valueOf(msgs), Message.hasAnyError(msgs));
	}

	/**
	 * The id of the job that the messages of a successful request name ("Job [n] ...").
	 */
	public static Integer jobId(List<Message> msgs) {
		ok(msgs);
		return jobId(msgs.get(0).getDetail());
	}

	public static Integer jobId(String text) {
		Matcher id = Pattern.compile("Job \\[(\\d+)\\]").matcher(text);
		Assert.assertTrue(text, id.find());
		return Integer.valueOf(id.group(1));
	}

	/**
	 * The job manager's request of the job once its status is reached (two minutes at most).
	 */
	public static JobRequest awaitStatus(Integer jobId, Predicate<JobStatus> reached) throws InterruptedException {
		JobService jobService = context.getBean("jobService", JobService.class);
		for (int second = 0; second < 120; second++) {
			JobRequest job = jobService.loadManagedRequest(jobId);
			if (reached.test(job.getStatus())) {
				return job;
			}
			Thread.sleep(1000);
		}
		throw new AssertionError("Job " + jobId + " is still " + jobService.loadManagedRequest(jobId).getStatus());
	}

	public static void stop() throws Exception {
		SecurityContextHolder.clearContext();
		if (webServices != null) {
			webServices.close();
			webServices = null;
		}
		if (context != null) {
			context.close();
			context = null;
		}
		if (database != null) {
			database.contextDestroyed(null);
		}
		System.clearProperty("rapiddeploy.properties");
		System.clearProperty("MV_HOME");
		FileUtils.deleteDirectory(mvHome);
	}
}
