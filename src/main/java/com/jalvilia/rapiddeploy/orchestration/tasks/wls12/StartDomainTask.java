/*
 * Starts a WebLogic domain by finding the startWebLogic script under the install directory's bin
 * folder and running it through LocalScriptRunner, which is also passed the text "Server started
 * in RUNNING mode". Credentials reach the script in two forms: as lines of a temporary input file
 * and as the WLS_USER and WLS_PW environment variables. All work runs between enterQueue and
 * leaveQueue, and the finally block releases the queue and deletes the input file even when a
 * check throws.
 */
package com.jalvilia.rapiddeploy.orchestration.tasks.wls12;

import com.jalvilia.rapiddeploy.exceptions.RapidDeployException;
import com.jalvilia.rapiddeploy.orchestration.utils.CoreTaskHelper;
import com.jalvilia.rapiddeploy.utilities.exec.LocalScriptRunner;
import com.jalvilia.rapiddeploy.utilities.os.OsUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Starts the domain server using the startWebLogic{cmd|sh}
 */

public class StartDomainTask extends AbstractJmxDeployTask {
	
	  
	private static final Log log = LogFactory.getLog(StartDomainTask.class);
	    
	@Override
	protected Log getLog() {
		return log;
	}
	
	@Override
	public void runTask(Map<String, Object> jobParameterMap) throws Throwable {
		String wlsInstallDir = getTaskParameterAsString("wlsInstallDir");
		String username = getTaskParameterAsString("username");
		String password = getTaskParameterAsString("password");
		
		// The username and install path are logged; the password is not.
		getLog().info("Task [ " + getTaskName() + " ]...Initiating Start with user          : " + username + "...");  			
		getLog().info("Task [ " + getTaskName() + " ]...Initiating Start with path          : " + wlsInstallDir + "...");    			
		
		// Enter synchronized block
		enterQueue(String.valueOf(UUID.randomUUID()), 30000);
		// Declared before the try so the finally block can delete it; it stays null if a check
		// throws before the file is created.
		File inputFile = null;
		
		try {
			// ------------------------------------------- execute startWebLogic ------------------------------------------------------
				
			// check for the existence of the install directory
			if (wlsInstallDir == null) {
				throw new RapidDeployException("The INSTALL_PATH property cannot be null. Please set this property");
			}
				
			File installPathFile = new File(wlsInstallDir);
			if (!installPathFile.exists()) {
				throw new RapidDeployException("The directory or file: " + installPathFile.getAbsolutePath() + " does not exist.");
			}
				
			// check for the existence of start script
			String scriptPath = OsUtils.deriveFilePathFromPath(installPathFile, "bin", "startWebLogic." + getWlsCommandSuffix());
			
			// A null from deriveFilePathFromPath means no matching script was found under the
			// install directory.
			if (scriptPath == null) {
				throw new RapidDeployException("No startWebLogic." + getWlsCommandSuffix() + " found for path: " + installPathFile.getAbsolutePath());
			}
				
			// The script's own folder becomes the working directory handed to the runner.
			String scriptDirectory = new File(scriptPath).getParent();
				
			//	Now we have something to execute...
			//	Create a temp input file (if needed) that will contain user input when starting weblogic
			//
			inputFile = createTmpInputFile();
				
			// Username is written before password; the file's absolute path is later passed to the
			// runner as the last argument.
			appendToInputFile(inputFile, username, false);
			appendToInputFile(inputFile, password, false);
				
			//	Get and init all the environment variables from the task's parameters map
			//
			Map<String, String> environmentVariables = getTaskEntries(TYPE_VARIABLE);
			// These puts override any same-named entries that came from the task's variable
			// entries.
			environmentVariables.put("WLS_USER", username);
			environmentVariables.put("WLS_PW", password);
				
			// execute startWebLogic
			environmentVariables.put("CLASSPATH","");
			ArrayList<String> commandExtension = new ArrayList<String>();
			commandExtension.add(OsUtils.getCommandShell());
			commandExtension.add(OsUtils.getCommandShellSwitch());
			
			// On non-Windows the third element is one shell string such as <nohup path>
			// "/opt/dom/bin/startWebLogic.sh" &, so the shell backgrounds the script under nohup;
			// on Windows only the quoted script path is passed.
			if (isNotWindows()) {
				commandExtension.add(OsUtils.getUnixExecutablePath("nohup") + " \"" + scriptPath + "\" &");
			} else {
				commandExtension.add("\"" + scriptPath + "\"");
			}
			
			LocalScriptRunner.getInstance(getMaskedPasswordLog()).run(commandExtension.toArray(new String[commandExtension.size()]), true, environmentVariables, scriptDirectory, "Server started in RUNNING mode", inputFile.getAbsolutePath());
				
			getLog().info("Task [ " + getTaskName() + " ]...Complete"); 
				
		} finally {
			// Runs on success and on failure, so the queue is always released and the temporary
			// input file removed.
			leaveQueue();
			if (inputFile != null) {
				getLog().info("Delete: " + inputFile.getAbsolutePath());
				CoreTaskHelper.delete(inputFile);
			}
        }
	}

}
