/*
 * Removes a JBoss installation: it stops the server, waits a configurable time, then deletes the
 * JBoss home directory taken from the server info.
 */
package com.jalvilia.rapiddeploy.plugins.products.rh.jboss.all.task;

import com.jalvilia.rapiddeploy.plugins.products.rh.jboss.all.server.JBossServer;
import com.jalvilia.rapiddeploy.utilities.io.FileServices;
import com.jalvilia.rapiddeploy.utilities.os.OsUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class UnInstallJBossTask extends JBossCliTask {

	public void runTask(Map<String, Object> jobParameterMap) throws Throwable {

		// Obtained on both branches, since the delete step needs its server info.
		JBossServer jbossServer = getJBossServer(true);
		if (OsUtils.isWindows()) {
			jbossServer.stopJBossServer();
		} else {
			runAsSeparateJavaProcess();
		}

		Integer secs = getValueFromScope("stopServerWaitTimeInSecs", Integer.valueOf(10), true);
		getLog().info("Waiting for JBoss to stop for " + secs.toString() + " seconds.");
		// The sleep is in milliseconds; the default of 10 seconds gives 10000.
		Thread.sleep(secs * 1000);

		File deletePath = jbossServer.getServerInfo().getJbossHome();
		if (deletePath.exists()) {
			if (deletePath.isDirectory()) {
				FileServices.checkDiskWritable(deletePath.getAbsolutePath(), getFailOnError());
			}
			try {
				FileServices.delete(deletePath);
			} catch (Exception e) {
				getLog().debug("Could not delete following files:");
				FileServices.listFiles(deletePath, null, null);
				// Rethrown after the debug message, so a failed delete still fails the task.
				throw e;
			}
		} else {
			// A missing home directory is only logged, not treated as an error.
			getLog().info("JBoss is not installed in the directory: " + deletePath.getAbsolutePath());
		}
	}

	@Override
	protected List<String> getOperationAndOptions() {

		List<String> cmd = new ArrayList<String>();
		// The separate process runs StopServerTask, so only the stop happens there; the wait and
		// the delete stay in this process.
		cmd.add(StopServerTask.class.getName());

		return cmd;
	}
}
