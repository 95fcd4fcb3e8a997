/*
 * Synchronizes a whole web server to a remote computer with Web Deploy, optionally saving the
 * target first. The sync command comes from the remote connection details and two link-extension
 * lists split from five extension names, with extra parameters appended, and it is logged with the
 * password masked. When backupTarget is true, a safe-save command runs before the sync. Both
 * commands run from the Web Deploy install directory with one exitString.
 */
package com.jalvilia.rapiddeploy.plugins.products.microsoft.dotnet.task;

import com.jalvilia.rapiddeploy.plugins.products.microsoft.dotnet.utils.MsDeployUtils;
import com.jalvilia.rapiddeploy.utilities.os.OsUtils;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SynchronizeServerTask extends AbstractIISTask {
	private static final Log log = LogFactory.getLog(SynchronizeServerTask.class);

	@Override
	protected Log getLog() {
		return log;
	}

	public void runTask(Map<String, Object> jobParameterMap) throws Throwable {

		String computerName = getValueFromScope("computerName", "", true);
		Boolean backupTarget = getValueFromScope("backupTarget", Boolean.TRUE, true);
		String backupPath = getValueFromScope("backupPath", "", true);
		String userName = getValueFromScope("userName", "", true);
		String password = getValueFromScope("password", "", true);
		String extraParams = getValueFromScope("extraParams", "", true);

		Map<Boolean, List<String>> linkExtensions = getSeperateLinkExtensions(new String[] {
				"AppPool", "CertificateExtension",
				"ContentExtension", "FrameworkConfigExtension",
				"HttpCertConfigExtension" });

		String exitString = getValueFromScope("exitString", "Web Deploy Operation Completed.", true);

		String syncCommand = MsDeployUtils.getSynchronizeServerCommand(computerName, userName, password,
				linkExtensions.get(true), linkExtensions.get(false), false);

		if (StringUtils.isNotBlank(extraParams)) {
			syncCommand += " " + extraParams;
		}

		// Each occurrence of the password is replaced by asterisks in the logged text only; the
		// command that runs keeps it. An empty password leaves the text unchanged.
		getLog().debug("Task [ " + getTaskName() + " ] command: " + StringUtils.replace(syncCommand, password, "********"));

		if (backupTarget) {
			// The server type for the save depends on the OS check: "webserver60" when it reports
			// Windows Server 2003, otherwise "webserver". No target path is given.
			String serverType = OsUtils.isOsWindowsServer2003() ? "webserver60" : "webserver";
			String safesaveCommand = MsDeployUtils.getTargetSafeSaveCommand(serverType, null, backupPath, computerName,
					userName, password);

			String scriptReturnValue = runMsCommandlineTask(safesaveCommand,
					getTaskParameter("webDeployInstallPath", "C:\\Program Files\\IIS\\Microsoft Web Deploy V3"),
					exitString);
			getLog().info("Task output: \n" + scriptReturnValue);

		}
		String scriptReturnValue = runMsCommandlineTask(syncCommand,
				getTaskParameter("webDeployInstallPath", "C:\\Program Files\\IIS\\Microsoft Web Deploy V3"),
				exitString);
		getLog().info("Task output: \n" + scriptReturnValue);

	}

}
