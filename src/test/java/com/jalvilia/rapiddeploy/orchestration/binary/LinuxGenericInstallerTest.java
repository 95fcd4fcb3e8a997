package com.jalvilia.rapiddeploy.orchestration.binary;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.HashMap;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The rpm command built for a multi-instance MQ install, with the commands caught instead of run.
 */
public class LinuxGenericInstallerTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void multiInstanceInstallFromAnUpdateDirectoryUpgrades() throws Exception {
		File updateDir = folder.newFolder("update7102");
		new File(updateDir, "crtmqpkg").createNewFile();
		LinuxGenericInstaller installer = new LinuxGenericInstaller() {
			@Override
			public String executeCommand() {
				return "";
			}

			@Override
			public String executeCommandWithExecutable() {
				return "";
			}
		};

		installer.runMultiInstanceInstallCommand("/opt/mqm2", new HashMap<String, String>(),
				updateDir + "/MQSeriesRuntime-7.1.0.2-1.x86_64.rpm,");

		assertTrue(installer.getCommandArguments().toString(), installer.getCommandArguments().contains("-Uvh"));
	}
}
