/*
 * Creates or changes an IIS application by running the commands the IIS server object builds from
 * site, path, physical path, application pool, operation and custom parameters. Each command runs
 * in list order from the server's IIS base directory, and its output is logged.
 */
package com.jalvilia.rapiddeploy.plugins.products.microsoft.dotnet.task;

import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ManageIISApplicationTask extends AbstractIISTask {
	private static final Log log = LogFactory.getLog(ManageIISApplicationTask.class);

	@Override
	protected Log getLog() {
		return log;
	}

	public void runTask(Map<String, Object> jobParameterMap) throws Throwable {

		String siteName = getValueFromScope("siteName", "", false);
		String path = getValueFromScope("path", "", false);
		String physicalPath = getValueFromScope("physicalPath", "", true);
		String applicationPool = getValueFromScope("applicationPool", "", true);
		String operation = getValueFromScope("operation", "", true);
		String customParams = getValueFromScope("customParams", "", true);
		String exitString = getValueFromScope("exitString", "IIS operation completed", true);

		List<String> manageApplicationCommands = getIisServer().getIISApplicatonManagementCommand(siteName, path,
				physicalPath, applicationPool, operation, customParams);
		// The debug line reads element 0, so the server must return at least one command. Only the
		// first two commands are shown.
		getLog().debug("Task [ " + getTaskName() + " ] command: " + manageApplicationCommands.get(0)
				+ ((manageApplicationCommands.size() > 1) ? " " + manageApplicationCommands.get(1) : ""));
		for (String command : manageApplicationCommands) {
			try {
				// Every command waits for the same exitString. A failure stops the loop unless the
				// catch below matches the duplicate-object text.
				String scriptReturnValue = runMsCommandlineTask(command, getIisServer().getIISBaseDir(), exitString);
				getLog().info("Task output: \n" + scriptReturnValue);
			} catch (Exception e) {
				// A failure whose message contains the server's duplicate-object text counts as
				// success, and the next command in the list still runs.
				if (getIisServer().getIISObjectDuplicatedError() != null
						&& e.getMessage().contains(getIisServer().getIISObjectDuplicatedError())) {
					getLog().info("Object already exists, continue with execution");
				} else {
					throw e;
				}
			}
		}

	}

}
