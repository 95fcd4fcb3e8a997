/*
 * Undeploys one application from JBoss after working out its deployment name. The name comes from
 * an application path (given directly or built under the archive root), else from the
 * applicationName parameter, and only when both are absent from a matching archive found in the
 * package. runTask stores the name and the ignore-missing flag in fields. On Windows it then calls
 * the server in-process; elsewhere it runs a separate Java process whose options
 * getOperationAndOptions builds from those fields.
 */
package com.jalvilia.rapiddeploy.plugins.products.rh.jboss.all.task;

import com.jalvilia.rapiddeploy.exceptions.RapidDeployException;
import com.jalvilia.rapiddeploy.plugins.products.rh.jboss.all.server.JBossServer;
import com.jalvilia.rapiddeploy.utilities.io.FileListFilter;
import com.jalvilia.rapiddeploy.utilities.io.FileServices;
import com.jalvilia.rapiddeploy.utilities.os.OsUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class UnDeployApplicationTask extends JBossCliTask {

	private String applicationName;
	private Boolean ignoreMissingDeployment;

	public void runTask(Map<String, Object> jobParameterMap) throws Throwable {
		String applicationPath = (String) getValueFromScope("applicationPath");
		// Read as given; the archive root is prepended below only when it is set.
		String applicationRelativePath = (String) getValueFromScope("applicationRelativePath");

		// Fall back to the path relative to the archive root
		if (StringUtils.isBlank(applicationPath) && StringUtils.isNotBlank(applicationRelativePath)) {
			// Used only when applicationPath is blank; e.g. relative path lib/shop.war becomes the
			// archive root, the platform file separator, then lib/shop.war.
			applicationPath = getArchiveRoot() + OsUtils.getFileSep() + applicationRelativePath;
		}

		String appNameFromTaskParameters = (String) getValueFromScope("applicationName");
		applicationName = getApplicationNameToUndeploy(applicationPath, appNameFromTaskParameters);

		// Read with Boolean.TRUE as the default value.
		ignoreMissingDeployment = (Boolean) getValueFromScope("ignoreMissingDeployment", Boolean.TRUE, true);

		// getOperationAndOptions reads the two fields assigned above, so they must be set before
		// either branch runs.
		if (OsUtils.isWindows()) {
			JBossServer jbossServer = getJBossServer(false);
			jbossServer.undeployApplication(applicationName, ignoreMissingDeployment);
		} else {
			runAsSeparateJavaProcess();
		}
	}

	/**
	 * When resolving from a file, only its name is returned, not the path; e.g. /pkg/lib/shop.war
	 * gives shop.war.
	 */
	private String getApplicationNameToUndeploy(String applicationPath, String appName) {

		File deploymentFile = null;

		// Neither an application path nor an application name was
		// populated.
		if (StringUtils.isBlank(applicationPath) && StringUtils.isBlank(appName)) {
			getLog().info("Parameters applicationRelativePath and  applicationName not specified. Trying to undeploy " + getApplication() + "\\.[ewj]ar");

			// The pattern is a regular expression: for application shop it matches shop.ear,
			// shop.war or shop.jar, and with several matches the first array element wins.
			File[] deploymentfiles = FileServices.listFilesAsArray(new File(getArchiveRoot()), new FileListFilter(getApplication() + "\\.[ewj]ar", true), true);

			if (deploymentfiles.length == 0) {
				throw new RapidDeployException("Unable to execute task as file '" + getApplication() + ".jar/war/ear' does not exist in the package");
			}

			deploymentFile = deploymentfiles[0];
			return deploymentFile.getName();
		}

		// Field "applicationRelativePath" set
		if (StringUtils.isNotBlank(applicationPath)) {
			deploymentFile = new File(applicationPath);
		}

		// A path that does not exist on disk is not an error; resolution falls through to the
		// application name.
		if (deploymentFile != null && deploymentFile.exists()) {
			return deploymentFile.getName();
		}

		getLog().info("File specified in applicationRelativePath doesn't exist or applicationRelativePath was not set. Trying to find the file by applicationName...");
		// The passed-in appName is discarded and read again from scope, with the last argument
		// true.
		appName = (String) getValueFromScope("applicationName", (String) null, true);

		if (StringUtils.isNotBlank(appName)) {
			return appName;
		}

		getLog().error("Application name not specified");
		throw new RapidDeployException("Unable to execute task - please set task parameters correctly");

	}

	@Override
	protected List<String> getOperationAndOptions() {

		List<String> cmd = new ArrayList<String>();
		cmd.add(this.getClass().getName());

		cmd.add("-applicationName");
		cmd.add(applicationName);
		cmd.add("-ignoreMissingDeployment");
		cmd.add(ignoreMissingDeployment.toString());

		return cmd;
	}

}
