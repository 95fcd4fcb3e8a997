/*
 * Synchronizes a source object to a target object with Web Deploy, optionally saving the target
 * first. Source, target, remote connection details, the two link-extension lists and the no-delete
 * flag go to MsDeployUtils.getSynchronizeCommand. Extra parameters are appended, and the command
 * is logged with the password masked. When backupTarget is true, the safe-save command runs before
 * the sync; both run from the Web Deploy install directory and share one exitString.
 */
package com.jalvilia.rapiddeploy.plugins.products.microsoft.dotnet.task;

import com.jalvilia.rapiddeploy.plugins.products.microsoft.dotnet.utils.MsDeployUtils;
import com.jalvilia.rapiddeploy.utilities.os.OsUtils;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SynchronizeTask extends AbstractIISTask {
	private static final Log log = LogFactory.getLog(SynchronizeTask.class);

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
		// getSeperateLinkExtensions splits the five names into lists under true and false, which
		// go to the builder in that order.
		Map<Boolean, List<String>> linkExtensions = getSeperateLinkExtensions(new String[] {"AppPool",
				"CertificateExtension", "ContentExtension",
				"FrameworkConfigExtension", "HttpCertConfigExtension"});
		String exitString = getValueFromScope("exitString", "Web Deploy Operation Completed.", true);
		Boolean backupTarget = getValueFromScope("backupTarget", Boolean.TRUE, true);
		String backupPath = getValueFromScope("backupPath", "", true);
		Boolean doNotDeleteTargetSources = getValueFromScope("doNotDeleteTargetSources", Boolean.FALSE, true);
		String extraParams = getValueFromScope("extraParams", "", true);

		String syncCommand = MsDeployUtils.getSynchronizeCommand(sourceObject, targetObject, computerName, userName,
				password, linkExtensions.get(true), linkExtensions.get(false), doNotDeleteTargetSources);

		if (StringUtils.isNotBlank(extraParams)) {
			syncCommand += " " + extraParams;
		}

		
		// The password is masked only in this debug text. An empty password leaves the command
		// unchanged in the log.
		getLog().debug("Task [ " + getTaskName() + " ] command: " + StringUtils.replace(syncCommand, password, "********"));
		
		if (backupTarget) {
			// When the OS check reports Windows Server 2003, the save uses "metakey"; otherwise it
			// uses "apphostconfig". Either way it is passed targetObject.
			String objectType = OsUtils.isOsWindowsServer2003() ? "metakey" : "apphostconfig";
			String safesaveCommand = MsDeployUtils.getTargetSafeSaveCommand(objectType, targetObject, backupPath,
																			computerName, userName, password);

			String scriptReturnValue = runMsCommandlineTask(safesaveCommand,
					getTaskParameter("webDeployInstallPath", "C:\\Program Files\\IIS\\Microsoft Web Deploy V3"),
					exitString);
			getLog().info("Task output: \n" + scriptReturnValue);

		}
		// The sync runs whether or not the save step ran, using the same install directory and
		// exitString.
		String scriptReturnValue = runMsCommandlineTask(syncCommand,
				getTaskParameter("webDeployInstallPath", "C:\\Program Files\\IIS\\Microsoft Web Deploy V3"),
				exitString);
		getLog().info("Task output: \n" + scriptReturnValue);

	}

}
