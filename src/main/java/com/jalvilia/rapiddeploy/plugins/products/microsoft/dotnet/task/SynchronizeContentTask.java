/*
 * Synchronizes file content from a source object to a target with Web Deploy, optionally saving
 * the target first. MsDeployUtils builds the sync command from source, target, remote connection
 * details and the no-delete flag, and extra parameters are appended. When backupTarget is true, a
 * safe-save command for the target runs before the sync. Both commands run from the Web Deploy
 * install directory and share one exitString.
 */
package com.jalvilia.rapiddeploy.plugins.products.microsoft.dotnet.task;

import com.jalvilia.rapiddeploy.plugins.products.microsoft.dotnet.utils.MsDeployUtils;

import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SynchronizeContentTask extends AbstractIISTask {
	private static final Log log = LogFactory.getLog(SynchronizeContentTask.class);

	@Override
	protected Log getLog() {
		return log;
	}

	public void runTask(Map<String, Object> jobParameterMap) throws Throwable {
		String sourceObject = getValueFromScope("sourceObject", "", false);
		String targetObject = getValueFromScope("targetObject", "", false);
		String computerName = getValueFromScope("computerName", "", true);
		String userName = getValueFromScope("userName", "", true);
		String password = getValueFromScope("password", "", true);
		String exitString = getValueFromScope("exitString", "Web Deploy Operation Completed.", true);
		// backupTarget defaults to TRUE, so the save step runs unless it is turned off explicitly.
		Boolean backupTarget = getValueFromScope("backupTarget", Boolean.TRUE, true);
		String backupPath = getValueFromScope("backupPath", "", true);
		Boolean doNotDeleteTargetSources = getValueFromScope("doNotDeleteTargetSources", Boolean.FALSE, true);
		String extraParams = getValueFromScope("extraParams", "", true);

		String command = MsDeployUtils.getFileContentSynchronizeCommand(sourceObject, targetObject, computerName,
																		userName, password, doNotDeleteTargetSources);

		if (StringUtils.isNotBlank(extraParams)) {
			command += " " + extraParams;
		}

		// The save runs first so that it acts on the target before the sync changes it.
		// "contentpath" is passed as the object type, together with targetObject.
		if (backupTarget) {
			String safesaveCommand = MsDeployUtils.getTargetSafeSaveCommand("contentpath", targetObject, backupPath,
																			computerName, userName, password);

			String scriptReturnValue = runMsCommandlineTask(safesaveCommand,
					getTaskParameter("webDeployInstallPath", "C:\\Program Files\\IIS\\Microsoft Web Deploy V3"),
					exitString);
			getLog().info("Task output: \n" + scriptReturnValue);

		}
		String scriptReturnValue = runMsCommandlineTask(command,
				getTaskParameter("webDeployInstallPath", "C:\\Program Files\\IIS\\Microsoft Web Deploy V3"),
				exitString);
		getLog().info("Task output: \n" + scriptReturnValue);

	}

}
