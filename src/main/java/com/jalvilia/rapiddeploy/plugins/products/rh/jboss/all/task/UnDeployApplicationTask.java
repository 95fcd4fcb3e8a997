/*
 * Undeploys one application from a JBoss server. It first works out the deployment name from the
 * task parameters or the package contents. On Windows it undeploys in-process through the JBoss
 * server object, and on other systems it does so through the child JVM that JBossCliTask launches.
 * The resolved name and the ignore-missing flag are stored in fields, so getOperationAndOptions
 * can pass them to that child.
 */
package com.jalvilia.rapiddeploy.plugins.products.rh.jboss.all.task;

import com.jalvilia.rapiddeploy.exceptions.RapidDeployException;
import com.jalvilia.rapiddeploy.utilities.io.FileListFilter;
import com.jalvilia.rapiddeploy.utilities.io.FileServices;
import com.jalvilia.rapiddeploy.utilities.os.OsUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class UnDeployApplicationTask extends JBossCliTask {

	/**
	 * Set by runTask before either undeploy path runs, and read by getOperationAndOptions.
	 */
	private String applicationName;
	private Boolean ignoreMissingDeployment;

	/*
	 * Entry method: undeploys directly on Windows, otherwise via a separate CLI process.
	 */
	public void runTask(Map<String, Object> jobParameterMap) throws Throwable {

		// read the parameters

		String applicationPath = getValueFromScope("applicationPath");

		// The archive root is prepended only when applicationRelativePath is set.
		String applicationRelativePath = getValueFromScope("applicationRelativePath");
		// An explicit applicationPath takes precedence. Otherwise a relative path is joined to the
		// archive root, so root /pkg and relative app/shop.war give /pkg/app/shop.war.
		if (StringUtils.isBlank(applicationPath) && StringUtils.isNotBlank(applicationRelativePath)) {
			applicationPath = getArchiveRoot() + OsUtils.getFileSep() + applicationRelativePath;
		}
		String appNameFromTaskParameters = getValueFromScope("applicationName");
		applicationName = getApplicationNameToUndeploy(applicationPath, appNameFromTaskParameters);

		// Defaults to TRUE when the parameter is not given.
		ignoreMissingDeployment = getValueFromScope("ignoreMissingDeployment", Boolean.TRUE, true);

		if (OsUtils.isWindows()) {

			getJBossServer(false).undeployApplication(applicationName, ignoreMissingDeployment);

		} else {

			runAsSeparateJavaProcess();

		}
	}

	/**
	 * Resolves the name in order. If neither a path nor a name is given, it searches the archive.
	 * If the path points to an existing file, it uses that file's name. Otherwise it uses
	 * applicationName, and it fails if that is blank too.
	 */
	private String getApplicationNameToUndeploy(String applicationPath, String appName) {
		File deploymentFile = null;

		if (StringUtils.isBlank(applicationPath) && StringUtils.isBlank(appName)) {
			getLog().info(
					"Parameters applicationRelativePath and  applicationName not specified. Trying to undeploy "
							+ getApplication() + "\\.[ewj]ar");

			// Searches the archive root for getApplication() followed by .ear, .war or .jar. For
			// an application "shop", that matches shop.ear, shop.war or shop.jar.
			File[] deploymentfiles = FileServices.listFilesAsArray(new File(getArchiveRoot()),
					new FileListFilter(getApplication() + "\\.[ewj]ar", true), true);
			if (deploymentfiles.length == 0) {
				throw new RapidDeployException("Unable to execute task as file '" + getApplication()
						+ ".jar/war/ear' does not exist in the package");
			}
			// When several files match, the first one in the listing's order is used.
			deploymentFile = deploymentfiles[0];

			return deploymentFile.getName();
		}

		if (StringUtils.isNotBlank(applicationPath)) {
			deploymentFile = new File(applicationPath);

		}

		if (deploymentFile == null || !deploymentFile.exists()) {
			getLog().info(
					"File specified in applicationRelativePath doesn't exist or applicationRelativePath was not set. Trying to find the file by applicationName...");
			// appName is re-read from scope here, so the value passed in is replaced.
			appName = getValueFromScope("applicationName", (String) null, true);
			if (StringUtils.isNotBlank(appName)) {
				return appName;
			} else {
				getLog().error("Application name not specified");
				throw new RapidDeployException(
						"Unable to execute task - please set task parameters correctly");
			}
		}

		// Only the file name is returned, not the full path, so /pkg/app/shop.war resolves to
		// shop.war.
		return deploymentFile.getName();

	}

	@Override
	protected List<String> getOperationAndOptions() {
		List<String> cmd = new ArrayList<String>();
		cmd.add(this.getClass().getName());
		cmd.add("-applicationName");
		cmd.add(applicationName);
		cmd.add("-ignoreMissingDeployment");
		// runTask must have set ignoreMissingDeployment before this runs, because toString is
		// called on it.
		cmd.add(ignoreMissingDeployment.toString());
		return cmd;
	}
}
