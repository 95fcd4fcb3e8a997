package com.jalvilia.rapiddeploy.orchestration.tasks.binary.wmq;

import static org.junit.Assert.assertEquals;

import com.jalvilia.rapiddeploy.orchestration.binary.LinuxAdministrator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The prerequisites of the MQ binary install on a fresh server, with the system commands caught
 * instead of run.
 */
public class MqBinaryInstallTaskTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void theMqmUserIsCreatedBeforeItIsGivenTheInstallDirectories() throws Exception {
		final List<String> steps = new ArrayList<String>();
		final LinuxAdministrator administrator = new LinuxAdministrator() {
			@Override
			public Boolean isRoot() {
				return true;
			}

			@Override
			public Boolean groupExists(String group) {
				return true;
			}

			@Override
			public void checkMQKernelParams() {
			}

			@Override
			public Boolean userExists(String user) {
				return steps.contains("useradd");
			}

			@Override
			public void createUserBelongingToGroup(String user, String group) {
				steps.add("useradd");
			}

			@Override
			public Boolean userHasPrimaryGroup(String user, String group) {
				return true;
			}

			@Override
			public String getDirectoryOwnership(String directory) {
				return "root:root";
			}

			@Override
			public void changeDirectoryOwnership(String directory, String user, String group) throws Exception {
				if (!userExists(user)) {
					throw new Exception("chown: invalid user: " + user);
				}
				steps.add("chown");
			}
		};
		MqBinaryInstallTask task = new MqBinaryInstallTask() {
			{
				systemsAdministerable = administrator;
			}
		};
		task.createUser = true;
		task.changeDirOwnership = true;

		task.fulfillPrereqs(Collections.singletonMap("installDirs", folder.getRoot().getPath()));

		assertEquals("[useradd, chown]", steps.toString());
	}
}
