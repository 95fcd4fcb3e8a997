package com.jalvilia.rapiddeploy.orchestration.binary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeTrue;

import com.jalvilia.rapiddeploy.utilities.os.OsUtils;

import org.junit.Test;

/**
 * The user and group checks of the Unix check tasks, on the root account that every Linux host has.
 */
public class LinuxAdministratorTest {

	@Test
	public void rootAndItsGroupAreFoundWithItsHomeDirectory() throws Exception {
		assumeTrue(OsUtils.isLinux());
		LinuxAdministrator administrator = new LinuxAdministrator();

		assertTrue(administrator.groupExists("root"));
		assertTrue(administrator.userExists("root"));
		assertTrue(administrator.userBelongsToGroup("root", "root"));
		assertEquals("/root", administrator.getUsersHomeDirectory("root"));
		assertFalse(administrator.groupExists("no-such-group-25"));
	}
}
