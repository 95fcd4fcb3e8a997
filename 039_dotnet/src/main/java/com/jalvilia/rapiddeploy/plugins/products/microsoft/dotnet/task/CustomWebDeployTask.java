/*
 * Runs an msdeploy command whose arguments come whole from the customCommand scope value, and logs
 * its output and any failure.
 */
package com.jalvilia.rapiddeploy.plugins.products.microsoft.dotnet.task;

import java.util.Map;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class CustomWebDeployTask extends AbstractIISTask {
	private static final Log log = LogFactory.getLog(CustomWebDeployTask.class);

	@Override
	protected Log getLog() {
		return log;
	}

	public void runTask(Map<String, Object> jobParameterMap) throws Throwable {
		String customCommand = getValueFromScope("customCommand", "", false);
		String exitString = getValueFromScope("exitString", "Web Deploy Operation Completed.", true);

		// customCommand supplies only the arguments, so "-verb:sync" becomes "msdeploy.exe
		// -verb:sync", run from the Web Deploy install directory.
		String command = "msdeploy.exe " + customCommand;
		try {

			String scriptReturnValue = runMsCommandlineTask(command, getTaskParameter("webDeployInstallPath",
					"C:\\Program Files\\IIS\\Microsoft Web Deploy V3"), exitString);
			getLog().info("Task output: \n" + scriptReturnValue);

		} catch (Exception e) {
			// The root-cause message and stack trace are logged, then the same exception is
			// rethrown so the caller still sees the failure.
			getLog().error(ExceptionUtils.getRootCauseMessage(e), e);
			throw e;
		}

	}

}
