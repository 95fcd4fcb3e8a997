/*
 * Runs an IBM Installation Manager command line built from the base class's command and install
 * options, then logs the command's output and, when one is present, the contents of the silent log
 * file. The parameter check comes first, so no command runs when required parameters are missing.
 */
package com.jalvilia.rapiddeploy.orchestration.tasks.binary.installers;

import com.jalvilia.rapiddeploy.utilities.exec.LocalScriptRunner;

import java.io.File;
import java.nio.charset.Charset;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class IbmInstallationManagerExecuteCommandTask extends AbstractIbmInstallationManagerTask {

	
	private static final Log log = LogFactory
			.getLog(IbmInstallationManagerExecuteCommandTask.class);

	@Override
	protected Log getLog() {
			return log;
	}
	
	public IbmInstallationManagerExecuteCommandTask() {
		super();
	}
	
	public void runTask(final Map<String, Object> params) throws Throwable{
		if(!hasRequiredTaskParams()){
			getLog().error("Task [ " + getTaskName() + " ]...FAILED...With the following exception.");
			throw new Exception("Not all required parameters have been provided to this task.");
		}

		final String imcl = getIMCLCommand();

        // The command string is the two values joined with no separator between them, and the
        // runner is given the current process environment and a null last argument.
        final String output = LocalScriptRunner.getInstance(getMaskedPasswordLog()).run(imcl+getInstallOptions(),true,System.getenv(),null);
 
		getLog().info("Task [ " + getTaskName() + " ]...IMCL cmd output..."+output);
		
		final File silentLogFile=getLogFile();
		
		// A missing or unreadable log file is skipped and does not fail the task.
		if(silentLogFile!=null && silentLogFile.exists()&&silentLogFile.canRead()){
			final String silentLog=FileUtils.readFileToString(silentLogFile,Charset.defaultCharset());
			getLog().info("Task [ " + getTaskName() + " ]...Silent log file contents..."+silentLog);
		}
		
	}
		
}
