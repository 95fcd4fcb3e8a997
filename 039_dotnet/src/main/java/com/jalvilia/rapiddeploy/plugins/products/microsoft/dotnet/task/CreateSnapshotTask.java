/*
 * Builds one Web Deploy snapshot command from scope values, runs it as a command line and logs the
 * output. Scope values and the split link-extension lists feed
 * MsDeployUtils.getCreateSnapshotCommand, and optional extra parameters are appended. The command
 * runs from the iisInstallPath directory, which defaults to the inetsrv folder, with the expected
 * exitString.
 */
package com.jalvilia.rapiddeploy.plugins.products.microsoft.dotnet.task;

import com.jalvilia.rapiddeploy.plugins.products.microsoft.dotnet.utils.MsDeployUtils;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class CreateSnapshotTask extends AbstractIISTask {
	private static final Log log = LogFactory.getLog(CreateSnapshotTask.class);

	@Override
	protected Log getLog() {
		return log;
	}

	public void runTask(Map<String, Object> jobParameterMap) throws Throwable {

		String objectName = getValueFromScope("objectName", "", true);
		Boolean backupServer = getValueFromScope("backupServer", Boolean.FALSE, false);
		String filePath = getValueFromScope("filePath", "", false);
		String computerName = getValueFromScope("computerName", "", true);
		String userName = getValueFromScope("userName", "", true);
		String password = getValueFromScope("password", "", true);
		String extraParams = getValueFromScope("extraParams", "", true);

		// getSeperateLinkExtensions splits the five extension names into two lists, keyed true and
		// false. Both lists go to the command builder, the true list first.
		Map<Boolean, List<String>> linkExtensions = getSeperateLinkExtensions(new String[] {
				"AppPool", "CertificateExtension",
				"ContentExtension", "FrameworkConfigExtension",
				"HttpCertConfigExtension" });

		String exitString = getValueFromScope("exitString", "Web Deploy Operation Completed.", true);

		String command = MsDeployUtils.getCreateSnapshotCommand(objectName, backupServer, filePath, computerName,
				userName, password, linkExtensions.get(true), linkExtensions.get(false));

		// Extra parameters follow everything the builder produced, after one space, so "-verbose"
		// turns command "C" into "C -verbose". A blank value adds nothing.
		if (StringUtils.isNotBlank(extraParams)) {
			command += " " + extraParams;
		}
		String scriptReturnValue = runMsCommandlineTask(command,
				getTaskParameter("iisInstallPath", "C:\\Windows\\System32\\inetsrv"), exitString);
		getLog().info("Task output: \n" + scriptReturnValue);

	}
	
}
