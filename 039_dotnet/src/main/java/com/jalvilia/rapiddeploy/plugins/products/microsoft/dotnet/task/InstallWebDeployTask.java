/*
 * Installs Web Deploy by running one command from the archive root and logging its output. A
 * non-blank installCommand scope value is used as is. Otherwise MsDeployUtils builds the command
 * from the package-relative installation file, the remote agent port and the remote agent path.
 */
package com.jalvilia.rapiddeploy.plugins.products.microsoft.dotnet.task;

import com.jalvilia.rapiddeploy.plugins.products.microsoft.dotnet.utils.MsDeployUtils;

import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class InstallWebDeployTask extends AbstractIISTask {
	private static final Log log = LogFactory.getLog(InstallWebDeployTask.class);

	@Override
	protected Log getLog() {
		return log;
	}

	public void runTask(Map<String, Object> jobParameterMap) throws Throwable {
		String installationFilePath = getValueFromScope("packageRelativeInstallationFile", (String) null, false);
		// The port defaults to 0 when unset and reaches the command builder unchanged.
		Integer remoteAgentPort = getValueFromScope("remoteAgentPort", 0, true);
		String remoteAgentPath = getValueFromScope("remoteAgentPath", "", true);
		String exitString = getValueFromScope("exitString", "Operation Completed.", true);


		String installCommand = getValueFromScope("installCommand", "", true);
		if (StringUtils.isBlank(installCommand)) {
			installCommand = MsDeployUtils.getInstallcommand(installationFilePath, remoteAgentPort, remoteAgentPath);
		}

		String scriptReturnValue = runMsCommandlineTask(installCommand, getArchiveRoot(), exitString);
		getLog().info("Task output: \n" + scriptReturnValue);

	}

}
