package com.jalvilia.rapiddeploy.plugins.transport.jsch.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.jalvilia.rapiddeploy.exceptions.CommandExecutionException;
import com.jalvilia.rapiddeploy.exceptions.CommandTerminationException;
import com.jalvilia.rapiddeploy.plugins.transport.jsch.helper.SshConnectionSettings;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;

import org.apache.commons.io.FileUtils;
import org.apache.sshd.scp.server.ScpCommandFactory;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.server.shell.ProcessShellCommandFactory;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs SshExec against an SSH server in this process, on a free port of 127.0.0.1.
 */
public class SshExecTest {

	private static SshServer server;
	private static SshConnectionSettings settings;

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@BeforeClass
	public static void startServer() throws Exception {
		server = SshServer.setUpDefaultServer();
		server.setHost("127.0.0.1");
		server.setPort(0);
		server.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
		server.setPasswordAuthenticator((user, password, session) -> "deployer".equals(user) && "secret".equals(password));
		server.setCommandFactory(new ScpCommandFactory.Builder().withDelegate(ProcessShellCommandFactory.INSTANCE).build());
		server.setSubsystemFactories(Collections.singletonList(new SftpSubsystemFactory()));
		server.start();
		settings = new SshConnectionSettings.SshConnectionSettingsBuilder().username("deployer").password("secret")
				.host("127.0.0.1").port(server.getPort()).timeout(10000).build();
	}

	@AfterClass
	public static void stopServer() throws Exception {
		server.stop(true);
	}

	@Test
	public void execReturnsTheCommandOutput() throws Exception {
		assertEquals("from the target", new SshExec().exec(settings, false, "echo from the target").toString().trim());
	}

	@Test
	public void nonZeroExitStatusFails() throws Exception {
		try {
			new SshExec().exec(settings, false, "false");
			fail();
		} catch (CommandExecutionException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("exit status 1"));
		}
	}

	@Test
	public void stoppedExecDoesNotStartTheCommand() throws Exception {
		File started = new File(folder.getRoot(), "started");
		SshExec exec = new SshExec();
		exec.setKeepRunning(false);
		try {
			exec.exec(settings, false, "touch " + started.getAbsolutePath());
			fail();
		} catch (CommandTerminationException e) {
			Thread.sleep(500);
			assertFalse(started.exists());
		}
	}

	@Test
	public void scpCopiesAFileUpAndBack() throws Exception {
		File local = folder.newFile("package.zip");
		FileUtils.writeStringToFile(local, "content of the package", StandardCharsets.UTF_8);
		File remote = new File(folder.getRoot(), "store/tmp/copied.zip");
		File back = new File(folder.getRoot(), "back/package.zip");

		assertTrue(new SshExec().scp(null, settings, local.getAbsolutePath(), remote.getAbsolutePath()));
		new SshExec().scpGet(null, settings, remote.getAbsolutePath(), back.getAbsolutePath(), true, true);

		assertEquals("content of the package", FileUtils.readFileToString(back, StandardCharsets.UTF_8));
	}

	@Test
	public void directoryCopiesKeepTheSelectedFilesAndTheirPaths() throws Exception {
		File source = folder.newFolder("java");
		FileUtils.writeStringToFile(new File(source, "bin/java"), "binary", StandardCharsets.UTF_8);
		FileUtils.writeStringToFile(new File(source, "install.log"), "log", StandardCharsets.UTF_8);
		String remote = new File(folder.getRoot(), "remote/java").getAbsolutePath();
		File back = new File(folder.getRoot(), "back");

		new SshExec().copySourceDirToRemoteDir("deployer", "secret", null, null, null, "127.0.0.1", server.getPort(), 10000,
				source.getAbsolutePath(), remote, "**/*", "**/*.log");
		new SshExec().copyRemoteDirToSourceDir("deployer", "secret", null, null, null, "127.0.0.1", server.getPort(), 10000,
				remote, back.getAbsolutePath(), "**/*", null);

		assertEquals(Collections.singletonList("bin/java"), new SshExec().listFiles(settings, remote, true));
		assertEquals("binary", FileUtils.readFileToString(new File(back, "bin/java"), StandardCharsets.UTF_8));
	}

	@Test
	public void directoryCopyCreatesAMissingTargetGivenWithATrailingSlash() throws Exception {
		File source = folder.newFolder("conf");
		FileUtils.writeStringToFile(new File(source, "a.txt"), "setting", StandardCharsets.UTF_8);
		File remote = new File(folder.getRoot(), "remote/conf");

		new SshExec().copySourceDirToRemoteDir("deployer", "secret", null, null, null, "127.0.0.1", server.getPort(), 10000,
				source.getAbsolutePath(), remote.getAbsolutePath() + "/", "**/*", null);

		assertEquals("setting", FileUtils.readFileToString(new File(remote, "a.txt"), StandardCharsets.UTF_8));
	}

	@Test
	public void directoryCopyFromTheTargetFollowsALinkToADirectory() throws Exception {
		File remote = folder.newFolder("app");
		FileUtils.writeStringToFile(new File(remote, "releases/1.2/app.jar"), "jar", StandardCharsets.UTF_8);
		Files.createSymbolicLink(new File(remote, "current").toPath(), Paths.get("releases/1.2"));
		File back = new File(folder.getRoot(), "back");

		new SshExec().copyRemoteDirToSourceDir("deployer", "secret", null, null, null, "127.0.0.1", server.getPort(), 10000,
				remote.getAbsolutePath(), back.getAbsolutePath(), "**/*", null);

		assertEquals("jar", FileUtils.readFileToString(new File(back, "current/app.jar"), StandardCharsets.UTF_8));
	}
}
