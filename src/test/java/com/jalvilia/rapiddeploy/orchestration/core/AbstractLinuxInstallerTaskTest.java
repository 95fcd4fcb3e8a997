package com.jalvilia.rapiddeploy.orchestration.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assume.assumeTrue;

import com.jalvilia.rapiddeploy.utilities.os.OsUtils;

import java.util.Map;

import org.junit.Test;

public class AbstractLinuxInstallerTaskTest {

	@Test
	public void noActionForTheHostsInstallerRunsNothing() throws Exception {
		assumeTrue("root".equals(OsUtils.getUserName()) && (OsUtils.isAptGetInstaller() || OsUtils.isYumInstaller()));
		AbstractLinuxInstallerTask task = new AbstractLinuxInstallerTask() {
			@Override
			public void runTask(Map<String, Object> jobParams) {
			}
		};
		assertEquals("No action supplied for installer", task.installPackage("epel-release", "", null, null, null, false));
	}
}
