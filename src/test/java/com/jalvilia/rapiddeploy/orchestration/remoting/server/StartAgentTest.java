package com.jalvilia.rapiddeploy.orchestration.remoting.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.jalvilia.rapiddeploy.exceptions.CommandExecutionException;
import com.jalvilia.rapiddeploy.plugins.transport.remoting.AgentSupport;
import com.jalvilia.rapiddeploy.plugins.transport.remoting.JBossRemotingTransportDomain;
import com.jalvilia.rapiddeploy.plugins.transport.remoting.client.CommandInvocationClient;
import com.jalvilia.rapiddeploy.plugins.transport.remoting.client.CopyObjectClient;
import com.jalvilia.rapiddeploy.plugins.transport.remoting.client.DeleteObjectClient;
import com.jalvilia.rapiddeploy.plugins.transport.remoting.client.RetrieveDirectoryClient;
import com.jalvilia.rapiddeploy.plugins.transport.remoting.client.StreamingClient;
import com.jalvilia.rapiddeploy.plugins.transport.remoting.server.SecureServerInvocationHandler;
import com.jalvilia.rapiddeploy.utilities.os.OsUtils;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

import org.apache.commons.io.FileUtils;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Calls the agent of the tests (AgentSupport) through the client classes.
 */
public class StartAgentTest {

	private static final String HOST = "127.0.0.1";

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	private static JBossRemotingTransportDomain agent;

	private static String log4j;

	@BeforeClass
	public static void startAgent() throws Exception {
		agent = AgentSupport.start();
		log4j = AgentSupport.log4j();
	}

	@Test
	public void runsACommandAndAnOrchestration() throws Exception {
		File log = tmp.newFile();
		new CommandInvocationClient(HOST, agent, null, log).runRemoteCommand("echo said-by-the-agent", null);
		File definition = write("job.xml", "<batchDefinition><tasks><task name=\"Say\" class=\"com.jalvilia.rapiddeploy.orchestration.tasks.utils.EchoTask\">"
				+ "<parameter name=\"message\">said-by-the-job</parameter></task></tasks></batchDefinition>");
		new CommandInvocationClient(HOST, agent, null, log).runRemoteCommand("definition=\"" + definition + "\" log4j=\"" + log4j + "\" name=job", null);
		String output = FileUtils.readFileToString(log, StandardCharsets.UTF_8);
		assertTrue(output, output.matches("(?s).*said-by-the-agent.* Completed RapidDeploy Deployment Request.*said-by-the-job.* Completed RapidDeploy Deployment Request.*"));
	}

	@Test
	public void copiesListsAndDeletesAFile() throws Exception {
		File log = tmp.newFile();
		File local = write("payload.txt", "payload");
		File remote = new File(tmp.newFolder(), "payload.txt");
		assertTrue(new CopyObjectClient(HOST, agent, local.getPath(), remote.getPath(), log).sendStream(false, null));
		assertEquals("payload", FileUtils.readFileToString(remote, StandardCharsets.UTF_8));
		assertEquals(Collections.singletonList("payload.txt"),
				new RetrieveDirectoryClient(HOST, agent, null, remote.getParent(), "*", null, log).listRemoteDirectory(false, null));
		new DeleteObjectClient(HOST, agent, remote.getPath(), log).deleteRemoteFile(false, null);
		assertFalse(remote.exists());
	}

	@Test
	public void copyToATargetThatCannotBeWrittenFails() throws Exception {
		File local = write("payload.txt", "payload");
		try {
			new StreamingClient(HOST, agent, local.getPath(), new File(local, "payload.txt").getPath(), tmp.newFile()).sendStream(false, null);
			fail("the copy was reported done");
		} catch (CommandExecutionException e) {
			assertTrue(e.getMessage(), e.getMessage().startsWith("The copy failed"));
		}
	}

	@Test
	public void refusesACallerNotInAuthServers() throws Exception {
		SecureServerInvocationHandler.setAuthServers("build.example.org");
		try {
			new CommandInvocationClient(HOST, agent, null, tmp.newFile()).runRemoteCommand("echo refused", null);
			fail("the call was admitted");
		} catch (CommandExecutionException e) {
			assertTrue(e.getMessage(), e.getMessage().endsWith("@" + OsUtils.getHostname() + "] NOT AUTHORIZED."));
		} finally {
			SecureServerInvocationHandler.setAuthServers(OsUtils.getHostname());
		}
	}

	private static File write(String name, String text) throws Exception {
		File file = new File(tmp.newFolder(), name);
		FileUtils.writeStringToFile(file, text, StandardCharsets.UTF_8);
		return file;
	}
}
