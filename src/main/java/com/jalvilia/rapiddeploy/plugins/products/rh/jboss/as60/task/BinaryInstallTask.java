/*
 * Installs the JBoss binaries. After checking the required parameters, it finds the installer
 * directory under the archive root whose name matches a regex and copies it whole to
 * installationPath. On non-Windows hosts it then sets the mode of bin and makes its files
 * executable. The bin directory must exist after the copy, on every platform, or the task fails
 * with a RuntimeException.
 */
package com.jalvilia.rapiddeploy.plugins.products.rh.jboss.as60.task;

import com.jalvilia.rapiddeploy.orchestration.binary.BinaryInstallHelper;
import com.jalvilia.rapiddeploy.orchestration.core.AbstractControlTask;
import com.jalvilia.rapiddeploy.utilities.io.FileServices;

import java.io.File;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class BinaryInstallTask extends AbstractControlTask {

	private static final Log log = LogFactory.getLog(BinaryInstallTask.class);
	
	private BinaryInstallHelper binaryInstallHelper = new BinaryInstallHelper();

	public BinaryInstallTask() {
		// installationPath is the only required parameter, and hasRequiredTaskParams in runTask
		// checks for it.
		getRequiredTaskParams().add("installationPath");
	}
	
	@Override
	protected Log getLog() {
		return log;
	}

	public void runTask(Map<String, Object> jobParameterMap) throws Throwable {
		if (!hasRequiredTaskParams()) {
			getLog().error("Task [ " + getTaskName() + " ]...FAILED...With the following exception.");
			throw new Exception("Not all required parameters have been provided to this task.");
		}
		String installPath = getTaskParameterAsString("installationPath");
		// deployFile is only logged here.
		String deployFile = getTaskParameterSafely("deployFile");
		
		getLog().info("Task [ " + getTaskName() + " ]...installPath: " + installPath);
		getLog().info("Task [ " + getTaskName() + " ]...deployFile: " + deployFile);
		
		// The default filter is a case-insensitive match on "jboss", used to pick the binaries
		// folder out of the archive.
		String filterRegex = getValueFromScope("installerFileRegEx", "((?i)jboss)", true);
		File installationBinariesDir = binaryInstallHelper.getInstallationDirectoryPath(getArchiveRoot(), filterRegex, sep);
		// Copies the directory's contents into installPath; FileUtils.copyDirectory creates the
		// target if needed.
		FileUtils.copyDirectory(installationBinariesDir, new File(installPath));
		
		// Change Mode of /bin. If we don't do this, no file in the directory will have exec privileges
		getLog().debug("Change Mode (Unix Only) on : " + installPath+sep+"bin");
		// Avoids a doubled separator when installPath already ends with sep: /opt/jb/ and /opt/jb
		// both give /opt/jb/bin.
		String binDirPath = installPath.endsWith(sep) ? installPath + "bin" : installPath + sep + "bin";
		if( false == new File(binDirPath).exists()) {
			throw new RuntimeException("ERROR: It was not possible to change mode of bin directory." +
					" Please check if the bin folder exists and if the user is allowed to change the mode of this file. ");
		}
		if(isNotWindows() ) {
			try {
				// Sets mode 755 on bin and then marks its files executable. If either step throws,
				// the error is logged and rethrown wrapped in a RuntimeException.
				FileServices.changeModeUnix(binDirPath, 755, true);
				FileServices.makeFilesExecutable(binDirPath, false);
			} catch (Exception e) {
				getLog().error(e);
				throw new RuntimeException("ERROR: It was not possible to change mode of bin directory." +
						" Please check if the bin folder exists and if the user is allowed to change the mode of this file. ",e);
			}	
		}
	}
}
