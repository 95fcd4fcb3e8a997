package com.jalvilia.rapiddeploy.plugins.products.ibm.libertyprofile.tasks;

import com.jalvilia.rapiddeploy.exceptions.RapidDeployException;
import com.jalvilia.rapiddeploy.orchestration.core.AbstractDeploymentTask;
import com.jalvilia.rapiddeploy.utilities.exec.LocalScriptRunner;
import com.jalvilia.rapiddeploy.utilities.io.FileServices;
import com.jalvilia.rapiddeploy.utilities.os.OsUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Class for the WebSphere Liberty Profile package task.
 *
 * <ul>
 * <li>wlpInstallDir - The root folder where WebSphere Liberty is installed</li>
 * <li>serverName - The name of the server</li>
 * </ul>
 *
 */
public class PackageTask extends AbstractDeploymentTask {

	private static final Log log = LogFactory.getLog(PackageTask.class);

	protected Log getLog() {
		return log;
	}

	/**
	 * The primary method that will be called to launch the PackageTask task, an
	 * extension of AbstractDeploymentTask
	 *
	 * @param jobParameterMap
	 *            Map<String, Object> The map of job parameters passed in.
	 */
	public void runTask(Map<String, Object> jobParameterMap) throws Throwable {

		if (hasRequiredTaskParams()) {

			// Get the optional action properties
			String include = getValueFromScope("include", StringUtils.EMPTY, true);
			String archive = getValueFromScope("archive", StringUtils.EMPTY, true);

			// Get the WLP install folder
			String wlpInstallDir = FilenameUtils.separatorsToSystem(getTaskParameterAsString("wlpInstallDir"));

			// Get the server name.
			String serverName = getTaskParameterAsString("serverName");

			// Check to make sure that the wlpInstallDir is not blank.
			if (StringUtils.isBlank(wlpInstallDir)) {
				throw new RapidDeployException("The WebSphere Liberty Profile installation directory "
						+ "property (wlp.install.dir) must be set. Please set this property.");
			}

			// Create a file pointer to the WLP folder.
			File wlpRootFolder = new File(wlpInstallDir);

			// Before we go any further, check to see if the WLP folder exists.
			if (!wlpRootFolder.exists()) {
				throw new RapidDeployException("The WebSphere Liberty Profile installation directory ("
						+ wlpRootFolder.getAbsolutePath() + ") does not exist.");
			}

			// Get the server startup script.
			String scriptPath;
			if (isWindows()) {
				scriptPath = OsUtils.deriveFilePathFromPath(wlpRootFolder, "bin", "server.bat");
			} else {
				scriptPath = OsUtils.deriveFilePathFromPath(wlpRootFolder, "bin", "server");

				// Change the mode to allow for execution.
				if (scriptPath != null) {
					FileServices.changeModeUnix(scriptPath, 755, false);
				}
			}

			if (scriptPath == null) {
				throw new RapidDeployException("No server script found for WebSphere Liberty Profile path: "
						+ wlpInstallDir);
			}

			// Get the parent folder for where the startup script resides.
			String scriptDirectory = new File(scriptPath).getParent();

			// Create a list to hold our command values.
			ArrayList<String> commandExtension = new ArrayList<String>();

			// Add in the operating system shell and command/script-switch
			commandExtension.add(OsUtils.getCommandShell());
			commandExtension.add(OsUtils.getCommandShellSwitch());

			StringBuilder sb = new StringBuilder();
			sb.append("\"").append(scriptPath).append("\"");
			sb.append(" package ");
			sb.append(serverName);

			if (StringUtils.isNotBlank(include)) {
				sb.append(" ");
				sb.append("--include=" + include);
			}

			if (StringUtils.isNotBlank(archive)) {
				// Ensure the archive file name is escaped properly if it has a whitespace in the archive
				// folder path.
				if (OsUtils.isWindows()) {
					String returnPath = new String();
					String absolutePath = FilenameUtils.separatorsToUnix(new File(archive).getAbsolutePath());
					String[] dirs = absolutePath.split("/");
					for (String dir : dirs) {
						if (dir.contains(" ")) {
							// Escape whitespace
							dir = "\"" + dir + "\"";
						}
						returnPath = returnPath + dir + "/";
					}
					// Remove last slash that is auto-added
					archive = returnPath.substring(0, returnPath.length() - 1);
				} else {
					// Place quotes around the full path in case any of them contain spaces.
					archive = "\"" + archive + "\"";
				}

				sb.append(" ");
				sb.append("--archive=" + archive);
			}

			if (isNotWindows()) {
				commandExtension.add(OsUtils.getUnixExecutablePath("nohup") + " " + sb.toString());
			} else {
				commandExtension.add(sb.toString());
			}

			// Run the command
			LocalScriptRunner.getInstance(getMaskedPasswordLog()).run(
					commandExtension.toArray(new String[commandExtension.size()]), true, getTaskEntries(TYPE_VARIABLE),
					scriptDirectory);
		}
	}
}
