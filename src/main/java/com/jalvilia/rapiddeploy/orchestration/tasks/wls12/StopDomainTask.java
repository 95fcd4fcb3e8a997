/*
 * Stops a WebLogic domain by running the stopWebLogic script found under the install directory's
 * bin folder. Credentials reach the script in three forms: as lines of a temporary input file, as
 * the wlsUserID and wlsPassword environment variables, and as the two arguments after the script
 * path. The script is run directly with no shell in front of it, and no expected output text is
 * given to the runner. A random-UUID queue key wraps the work, and the finally block releases the
 * queue and deletes the input file.
 */
package com.jalvilia.rapiddeploy.orchestration.tasks.wls12;

import com.jalvilia.rapiddeploy.exceptions.RapidDeployException;
import com.jalvilia.rapiddeploy.utilities.exec.LocalScriptRunner;
import com.jalvilia.rapiddeploy.utilities.io.FileServices;
import com.jalvilia.rapiddeploy.utilities.os.OsUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Stops the domain server using the stopWebLogic{cmd|sh}
 */

public class StopDomainTask extends AbstractJmxDeployTask {
	
	  
	private static final Log log = LogFactory.getLog(StopDomainTask.class);
	    
	@Override
	protected Log getLog() {
		return log;
	}
	
	@Override
	public void runTask(Map<String, Object> jobParameterMap) throws Throwable {
		String wlsInstallDir = getTaskParameterAsString("wlsInstallDir");
		String username = getTaskParameterAsString("username");
		String password = getTaskParameterAsString("password");
		
		getLog().info("Task [ " + getTaskName() + " ]...Initiating Stop with user          : " + username + "...");  			
		getLog().info("Task [ " + getTaskName() + " ]...Initiating Stop with path          : " + wlsInstallDir + "...");    			
		
		// Enter synchronized block
		enterQueue(String.valueOf(UUID.randomUUID()), 30000);
		// Declared before the try so the finally block can delete it; it stays null if a check
		// fails first.
		File inputFile = null;
		
		try {
			// ------------------------------------------- execute stopWebLogic ------------------------------------------------------
				
			// check for the existence of the install directory
			if (wlsInstallDir == null) {
				throw new RapidDeployException("The INSTALL_PATH property cannot be null. Please set this property");
			}
				
			File installPathFile = new File(wlsInstallDir);
			if (!installPathFile.exists()) {
				throw new RapidDeployException("The directory or file: " + installPathFile.getAbsolutePath() + " does not exist.");
			}
				
			// check for the existence of stop script
			String scriptPath = OsUtils.deriveFilePathFromPath(installPathFile, "bin", "stopWebLogic." + getWlsCommandSuffix());
			
			// A null path means no stop script was found under the install directory.
			if (scriptPath == null) {
				throw new RapidDeployException("No stopWebLogic." + getWlsCommandSuffix() + " found for path: " + installPathFile.getAbsolutePath());
			}
				
			// The script's folder is used as the working directory for the run.
			String scriptDirectory = new File(scriptPath).getParent();
				
			//	Now we have something to execute...
			//	Create a temp input file (if needed) that will contain user input when stoping weblogic
			//
			inputFile = createTmpInputFile();
				
			// Username then password go into the input file, whose absolute path is passed as the
			// runner's last argument.
			appendToInputFile(inputFile, username, false);
			appendToInputFile(inputFile, password, false);
			
			//	Get and init all the environment variables from the task's parameters map
			//
			Map<String, String> environmentVariables = getTaskEntries(TYPE_VARIABLE);
			// These variable names differ from the WLS_USER and WLS_PW used by the start task, and
			// they override same-named variable entries.
			environmentVariables.put("wlsUserID", username);
			environmentVariables.put("wlsPassword", password);
			environmentVariables.put("CLASSPATH","");
			
			// The command is [scriptPath, username, password], with no shell or switch in front,
			// unlike the start tasks.
			ArrayList<String> commandExtension = new ArrayList<String>();
			commandExtension.add(scriptPath);
			commandExtension.add(username);
			commandExtension.add(password);
			
			LocalScriptRunner.getInstance(getMaskedPasswordLog()).run( commandExtension.toArray(new String[commandExtension.size()])
					 											, true
					 											, environmentVariables
					 											, scriptDirectory
					 											, null
					 											, inputFile.getAbsolutePath()
					 											);
				
			getLog().info("Task [ " + getTaskName() + " ]...Complete"); 
				
		} finally {
			// Always runs, so the queue is released and the temporary file removed even after a
			// failed check or script run.
			leaveQueue();
			if (inputFile != null) {
				getLog().info("Delete: " + inputFile.getAbsolutePath());
				FileServices.delete(inputFile);
			}
        }
	}
	

}
