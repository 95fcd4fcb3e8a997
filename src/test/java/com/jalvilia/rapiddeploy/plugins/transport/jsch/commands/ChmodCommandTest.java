package com.jalvilia.rapiddeploy.plugins.transport.jsch.commands;

import static org.junit.Assert.assertEquals;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.jalvilia.rapiddeploy.domain.deploy.Server;
import com.jalvilia.rapiddeploy.plugins.transport.jsch.JschTransportDomain;
import com.jalvilia.rapiddeploy.plugins.transport.jsch.job.DeploymentSshRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermissions;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The chmod of the copied files runs in the target's shell, which may be a plain POSIX sh.
 */
public class ChmodCommandTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void chmodRunsInAPosixShell() throws Exception {
		File copied = folder.newFile("deployment-server-tasks.jar");
		Server server = new Server();
		server.setProduct("LINUX");
		JschTransportDomain domain = mock(JschTransportDomain.class);
		when(domain.getChmodRdFiles()).thenReturn(750);
		DeploymentSshRunner runner = mock(DeploymentSshRunner.class);
		when(runner.getServer()).thenReturn(server);
		when(runner.getJschTransportDomain()).thenReturn(domain);
		OrchestrationDeploymentCommandList commands = new OrchestrationDeploymentCommandList(runner);
		commands.deploymentFilesList.add(copied.getAbsolutePath());

		commands.appendChmodCommand();
		Process process = new ProcessBuilder("sh", "-c", commands.getDeploymentCommand().toString()).redirectErrorStream(true).start();

		assertEquals("", new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
		assertEquals(0, process.waitFor());
		assertEquals("rwxr-x---", PosixFilePermissions.toString(Files.getPosixFilePermissions(copied.toPath())));
	}
}
