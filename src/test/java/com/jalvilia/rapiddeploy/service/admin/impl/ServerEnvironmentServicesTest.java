package com.jalvilia.rapiddeploy.service.admin.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.jalvilia.rapiddeploy.ServerContextSupport;
import com.jalvilia.rapiddeploy.domain.Message;
import com.jalvilia.rapiddeploy.domain.deploy.Environment;
import com.jalvilia.rapiddeploy.domain.deploy.Project;
import com.jalvilia.rapiddeploy.domain.deploy.Server;
import com.jalvilia.rapiddeploy.domain.plugin.PluginDataSet;
import com.jalvilia.rapiddeploy.domain.security.UserDetail;
import com.jalvilia.rapiddeploy.service.admin.EnvironmentService;
import com.jalvilia.rapiddeploy.service.admin.GroupService;
import com.jalvilia.rapiddeploy.service.admin.ServerService;
import com.jalvilia.rapiddeploy.service.admin.UserService;
import com.jalvilia.rapiddeploy.service.security.SecurityService;
import com.jalvilia.rapiddeploy.utilities.os.OsUtils;
import com.jalvilia.rapiddeploy.web.managedbean.validator.EnvironmentNameValidator;
import com.jalvilia.rapiddeploy.web.managedbean.validator.ServerNameValidator;

import jakarta.faces.validator.Validator;
import jakarta.faces.validator.ValidatorException;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * Discovery of a server through an agent started as the README starts it, what a user may do with a project's
 * installation, the name validators of the screens and the licence rule of the active nodes.
 */
public class ServerEnvironmentServicesTest {

	private static final List<String> NONE = Collections.emptyList();

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	private static ServerService servers;
	private static EnvironmentService environments;
	private static int agentPort;
	private static Process agent;

	@BeforeClass
	public static void start() throws Exception {
		ConfigurableApplicationContext context = ServerContextSupport.start();
		servers = context.getBean("serverService", ServerService.class);
		environments = context.getBean("environmentService", EnvironmentService.class);
		ServerContextSupport.login("admin", "admin");

		SecurityService security = context.getBean(SecurityService.class);
		UserDetail eve = new UserDetail();
		eve.setUsername("eve");
		eve.setPassword("secret");
		ok(context.getBean(UserService.class).createUser(eve));
		ok(context.getBean(GroupService.class).createGroup("config", null, true, Arrays.asList("eve"), NONE, null, null));
		ok(security.createProjectGroup("web", Arrays.asList("shop"), NONE));
		ok(security.createEnvType("PROD", true, Collections.<Integer>emptyList(), NONE, NONE, NONE));
		ok(security.createRole("config-requester", false, null, Arrays.asList("PROJECT_ENV_REQ_PROMOTE"), Arrays.asList("config"),
				Arrays.asList("web"), Arrays.asList("PROD")));

		ok(servers.createServer(server("srv1", 0)));
		ok(environments.createEnvironment(environment("live", "srv1", "PROD")));
		ok(environments.createEnvironment(environment("qa", "srv1", "DEFAULT")));

		try (ServerSocket socket = new ServerSocket(0)) {
			agentPort = socket.getLocalPort();
		}
		String definition = IOUtils.toString(ServerEnvironmentServicesTest.class.getResource("/remoting/remoting-server.xml"), StandardCharsets.UTF_8)
				.replace(">4446<", ">" + agentPort + "<");
		File file = new File(tmp.newFolder(), "remoting-server.xml");
		FileUtils.writeStringToFile(file, definition, StandardCharsets.UTF_8);
		String log4j = new File(ServerEnvironmentServicesTest.class.getResource("/remoting/log4j.properties").toURI()).getPath();
		agent = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "--add-opens", "java.base/java.io=ALL-UNNAMED",
				"--add-opens", "java.base/jdk.internal.loader=ALL-UNNAMED", "-Djava.net.preferIPv4Stack=true", "-DMV_HOME=" + tmp.newFolder(),
				"-cp", System.getProperty("java.class.path"), "com.jalvilia.rapiddeploy.domain.task.core.Batch", "definition=" + file,
				"log4j=" + log4j, "name=remoting-server").redirectErrorStream(true).redirectOutput(tmp.newFile()).start();
		for (int i = 0; i < 120 && !isListening(agentPort); i++) {
			Thread.sleep(500);
		}
		assertTrue("the agent did not start", isListening(agentPort));
	}

	private static boolean isListening(int port) {
		try (Socket socket = new Socket("127.0.0.1", port)) {
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	@AfterClass
	public static void stop() throws Exception {
		agent.destroy();
		agent.waitFor();
		ServerContextSupport.stop();
	}

	private static void ok(List<Message> msgs) {
		assertFalse(String.valueOf(msgs), Message.hasAnyError(msgs));
	}

	/**
	 * A server whose transport is the agent on this host at the port (none with 0).
	 */
	private static Server server(String name, int port) throws Exception {
		Server server = new Server(name);
		server.setHostname("127.0.0.1");
		server.setBuildStore(tmp.newFolder().getPath());
		if (port > 0) {
			PluginDataSet pluginDataSet = new PluginDataSet();
			pluginDataSet.setPluginData("<projectPlugins><projectPlugin><pluginName>Remoting - Agent Transport (v5.2.0)</pluginName>"
					+ "<pluginType>transport</pluginType><active>true</active><data><field><fieldKey>port</fieldKey><fieldValue>" + port
					+ "</fieldValue></field><field><fieldKey>socketImplementation</fieldKey><fieldValue>bisocket</fieldValue></field>"
					+ "</data></projectPlugin></projectPlugins>");
			server.setPluginDataSet(pluginDataSet);
		}
		return server;
	}

	private static Environment environment(String name, String serverName, String envTypeName) {
		Environment environment = new Environment();
		environment.setName(name);
		environment.setServerDisplayName(serverName);
		environment.setEnvTypeName(envTypeName);
		return environment;
	}

	@Test
	public void discoveryRunsOnTheAgentAndStoresTheHostsSystem() throws Exception {
		ok(servers.createServer(server("agent-host", agentPort)));

		List<Message> msgs = servers.discoverServer(new Server("agent-host"));

		ok(msgs);
		Server discovered = servers.loadServerByDisplayname("agent-host", true, false);
		assertNotNull(discovered.getProduct());
		if (OsUtils.isLinux()) {
			assertEquals("LINUX", discovered.getProduct());
		}
		assertEquals(OsUtils.getOsVersion(), discovered.getVersion());
	}

	@Test
	public void discoveryWithoutAnAgentFailsAndStoresNothing() throws Exception {
		int closedPort;
		try (ServerSocket socket = new ServerSocket(0)) {
			closedPort = socket.getLocalPort();
		}
		ok(servers.createServer(server("no-agent", closedPort)));

		List<Message> msgs = servers.discoverServer(new Server("no-agent"));

		assertTrue(String.valueOf(msgs), Message.hasAnyError(msgs));
		assertNull(servers.loadServerByDisplayname("no-agent", true, false).getProduct());
	}

	@Test
	public void installationRightsFollowTheRolesOfTheProjectAndEnvironmentType() {
		Project shop = new Project();
		shop.setName("shop");
		try {
			ServerContextSupport.login("eve", "secret");
			assertTrue(environments.isUserAbleToRequestEditProjectEnvironment(shop, "live", "srv1"));
			assertFalse(environments.isUserAbleToEditProjectEnvironment(shop, "live", "srv1"));
			assertFalse(environments.isUserAbleToRemoveProjectEnvironment(shop, "live", "srv1"));
			assertFalse("another environment type", environments.isUserAbleToRequestEditProjectEnvironment(shop, "qa", "srv1"));
			assertFalse("no such installation", environments.isUserAbleToRequestEditProjectEnvironment(shop, "live", "srv2"));
		} finally {
			ServerContextSupport.login("admin", "admin");
		}
		assertTrue(environments.isUserAbleToEditProjectEnvironment(shop, "qa", "srv1"));
		assertTrue(environments.isUserAbleToRemoveProjectEnvironment(shop, "live", "srv1"));
	}

	@Test
	public void aNewNameMustBeValidAnExistingOneIsAccepted() {
		assertValid(new ServerNameValidator(), "srv1");
		assertValid(new ServerNameValidator(), "web-02");
		assertInvalid(new ServerNameValidator(), "web 02", "Server name validation failed.");
		assertValid(new EnvironmentNameValidator(), "live");
		assertInvalid(new EnvironmentNameValidator(), "pre.prod", "Installation name validation failed.");
	}

	private static void assertValid(Validator<Object> validator, String name) {
		validator.validate(null, null, name);
	}

	private static void assertInvalid(Validator<Object> validator, String name, String summary) {
		try {
			validator.validate(null, null, name);
			fail(name + " was accepted");
		} catch (ValidatorException e) {
			assertEquals(summary, e.getFacesMessage().getSummary());
		}
	}

	@Test
	public void withoutALicenceNoServerIsDisabled() {
		List<Message> msgs = servers.reduceActiveNodes();

		assertTrue(String.valueOf(msgs), Message.hasAnyError(msgs));
		assertTrue(servers.loadServerByDisplayname("srv1", false, false).isEnabled());
	}
}
