/*
 * Runs the installer command of an IBM Installation Manager package and logs its output and the
 * silent log file. The command path comes from the base class and must exist before anything runs;
 * otherwise a RapidDeployException stops the task, so an incomplete package fails early instead of
 * inside the runner.
 */
package com.jalvilia.rapiddeploy.orchestration.tasks.binary.installers;

import com.jalvilia.rapiddeploy.exceptions.RapidDeployException;
import com.jalvilia.rapiddeploy.utilities.exec.LocalScriptRunner;

import java.io.File;
import java.nio.charset.Charset;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class IbmInstallationManagerInstallTask extends AbstractIbmInstallationManagerTask {

	
	private static final Log log = LogFactory
			.getLog(IbmInstallationManagerInstallTask.class);

	@Override
	protected Log getLog() {
			return log;
	}

	public void runTask(final Map<String, Object> params) throws Throwable{
		if(!hasRequiredTaskParams()){
			getLog().error("Task [ " + getTaskName() + " ]...FAILED...With the following exception.");
			throw new Exception("Not all required parameters have been provided to this task.");
		}

		
		final File installCommand = new File(getInstallCommand());

		if (!installCommand.exists()) {
			throw new RapidDeployException("Install command "+installCommand.getAbsolutePath()+" does not exist.  Please check the IBM Installation Manager package is correct.");
		} 

        // The absolute path plus the install options forms the command, and the command's parent
        // directory is passed as the runner's last argument.
        final String output = LocalScriptRunner.getInstance(getMaskedPasswordLog()).run(installCommand.getAbsolutePath()+getInstallOptions(),true,System.getenv(),installCommand.getParent());
 
		getLog().info("Task [ " + getTaskName() + " ]...Install cmd output..."+output);
		
		final File silentLogFile=getLogFile();
		
		// The log is read with the platform default charset, so its decoding depends on the host;
		// an absent or unreadable file is skipped without failing the task.
		if(silentLogFile!=null && silentLogFile.exists()&&silentLogFile.canRead()){
			final String silentLog=FileUtils.readFileToString(silentLogFile,Charset.defaultCharset());
			getLog().info("Task [ " + getTaskName() + " ]...Silent log file contents..."+silentLog);
		}
		
	}
		
}
