/*
 * Runs the uninstall command located through the base class, then removes the installation
 * directory once the command file itself is gone. Required parameters and the command file's
 * existence are both checked before running, and each check fails with an exception.
 */
package com.jalvilia.rapiddeploy.orchestration.tasks.binary.installers;

import com.jalvilia.rapiddeploy.exceptions.RapidDeployException;
import com.jalvilia.rapiddeploy.utilities.exec.LocalScriptRunner;
import com.jalvilia.rapiddeploy.utilities.io.FileServices;

import java.io.File;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class IbmInstallationManagerUnInstallTask extends AbstractIbmInstallationManagerTask {

	
	private static final Log log = LogFactory
			.getLog(IbmInstallationManagerUnInstallTask.class);

	@Override
	protected Log getLog() {
			return log;
	}

	
	public void runTask(final Map<String, Object> params) throws Throwable{
		if(!hasRequiredTaskParams()){
			getLog().error("Task [ " + getTaskName() + " ]...FAILED...With the following exception.");
			throw new Exception("Not all required parameters have been provided to this task.");
		}

		
		final File unInstallCommand = new File(getUninstallCommand());

		if (!unInstallCommand.exists()) {
			throw new RapidDeployException("Uninstall command "+unInstallCommand.getAbsolutePath()+" does not exist.  Please check the parameter or parameter with the name [dataLocation] is correct.");
		} 

        // Options come from the uninstall set rather than the install set, and the command's
        // parent directory is passed as the runner's last argument.
        final String output = LocalScriptRunner.getInstance(getMaskedPasswordLog()).run(unInstallCommand.getAbsolutePath()+getUninstallOptions(),true,System.getenv(),unInstallCommand.getParent());
 
		getLog().info("Task [ " + getTaskName() + " ]...Install cmd output..."+output);
		
		// Deletion happens only when the command file no longer exists after the run and its
		// grandparent directory still does; for /opt/im/eclipse/uninstall, the directory removed
		// is /opt/im.
		if(!unInstallCommand.exists()&&unInstallCommand.getParentFile().getParentFile().exists()){
			//we are uninstalling. delete the install directory
			FileServices.delete(unInstallCommand.getParentFile().getParentFile());
		}
	}
		
}
