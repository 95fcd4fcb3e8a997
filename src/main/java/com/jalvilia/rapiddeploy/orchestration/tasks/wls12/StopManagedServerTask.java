/*
 * Stops managed servers by running the stopManagedWebLogic script through the shell, once for each
 * target that getTargets returns from the targetMappings property. Each run gets the target and a
 * t3 admin URL built by getUrl from the hostname and admin port. Username and password are written
 * once to a temporary input file, which is passed to every run. Work runs inside a queue keyed on
 * the admin port, and the finally block releases the queue and deletes the file if it is readable;
 * unlike the start task, there is no pause after the loop.
 */
package com.jalvilia.rapiddeploy.orchestration.tasks.wls12;

import com.jalvilia.rapiddeploy.exceptions.RapidDeployException;
import com.jalvilia.rapiddeploy.utilities.exec.LocalScriptRunner;
import com.jalvilia.rapiddeploy.utilities.io.FileServices;
import com.jalvilia.rapiddeploy.utilities.os.OsUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Stops the managed servers using the stopManagedWebLogic{cmd|sh}
 */

public class StopManagedServerTask extends AbstractJmxDeployTask {
	
	  
	private static final Log log = LogFactory.getLog(StopManagedServerTask.class);
	    
	@Override
	protected Log getLog() {
		return log;
	}
	
	@Override
	public void runTask(Map<String, Object> jobParameterMap) throws Throwable {
		String wlsInstallDir = getTaskParameterAsString("wlsInstallDir");
        // Hostname falls back to getHostname() and the admin port to "0", which still feeds the
        // URL and the queue key.
        String hostname = getTaskParameter("hostname", getHostname());
        String adminPort = getTaskParameter("adminPort", "0");
        String username = getTaskParameterAsString("username");
        String password = getTaskParameterAsString("password");
        
        Map<String, String> configurationProperties = getTaskEntries(TYPE_PROPERTY);
        // A missing property becomes an empty string and a present one is trimmed, so getTargets
        // never gets null.
        String targetMappings = configurationProperties.get("targetMappings")!=null ? 
          						configurationProperties.get("targetMappings").trim() : "";
          						
		getLog().info("Task [ " + getTaskName() + " ]...Initiating Stop on port            : " + adminPort + "...");  			
		getLog().info("Task [ " + getTaskName() + " ]...Initiating Stop with user          : " + username + "...");  			
		getLog().info("Task [ " + getTaskName() + " ]...Initiating Stop with path          : " + wlsInstallDir + "...");    			
		
		// Enter synchronized block
		enterQueue(String.valueOf(adminPort), 30000);
		File inputFile = null;
		
		try {
			// ------------------------------------------- execute stopManagedWebLogic --------------------------------------------------
				
			// check for the existence of the install directory
			if (wlsInstallDir == null) {
				throw new RapidDeployException("The INSTALL_PATH property cannot be null. Please set this property");
			}
				
			File installPathFile = new File(wlsInstallDir);
			if (!installPathFile.exists()) {
				throw new RapidDeployException("The directory or file: " + installPathFile.getAbsolutePath() + " does not exist.");
			}
				
			// check for the existence of stop script
			String scriptPath = OsUtils.deriveFilePathFromPath(installPathFile, "bin", "stopManagedWebLogic." + getWlsCommandSuffix());
			
			if (scriptPath == null) {
				throw new RapidDeployException("No stopManagedWebLogic." + getWlsCommandSuffix() + " found for path: " + installPathFile.getAbsolutePath());
			}
				
			String scriptDirectory = new File(scriptPath).getParent();
				
			//	Now we have something to execute...
			//	Create a temp input file (if needed) that will contain user input when stoping weblogic
			//
			inputFile = createTmpInputFile();
				
			// The credentials are written once, before the loop, and the same file is reused for
			// every target.
			appendToInputFile(inputFile, username, false);
			appendToInputFile(inputFile, password, false);
			
			// One runner call per target, in the order getTargets returns them.
			for(String mapping : getTargets(targetMappings, getTaskName())){
				ArrayList<String> commandExtension = new ArrayList<String>();
				commandExtension.add(OsUtils.getCommandShell());
				commandExtension.add(OsUtils.getCommandShellSwitch());
				
				if (isNotWindows()) {
					// Example: script /d/bin/stopManagedWebLogic.sh and target ms1 give
					// '/d/bin/stopManagedWebLogic.sh' 'ms1' '<t3 url>'; with no nohup and no
					// trailing &, the shell does not background the script.
					commandExtension.add(quoteForShell(scriptPath) + " " + quoteForShell(mapping) + " " + quoteForShell(getUrl(hostname, String.valueOf(adminPort), "t3")));
				} else {
					// On Windows the script path, target and URL are joined with spaces inside one
					// double-quoted string, with no START prefix.
					commandExtension.add("\"" + scriptPath + " " + mapping + " " + getUrl(hostname, String.valueOf(adminPort), "t3") + "\"");
				}
				
				// A null environment is passed, so the credentials reach the script only through
				// the input file.
				LocalScriptRunner.getInstance(getMaskedPasswordLog()).run( commandExtension.toArray(new String[commandExtension.size()])
																	     , true
																		 , null
																		 , scriptDirectory
																		 , "Server started in RUNNING mode"
																		 , inputFile.getAbsolutePath()
																		 );
			}
				
			getLog().info("Task [ " + getTaskName() + " ]...Complete"); 
				
		} finally {
			leaveQueue();
			// canRead skips deletion when the file is gone or unreadable.
			if (inputFile != null && inputFile.canRead()) {
				getLog().info("Delete: " + inputFile.getAbsolutePath());
				FileServices.delete(inputFile);
			}
        }
	}

	/**
	 * Single-quotes a value for a POSIX shell, turning each inner quote into '\'', e.g. it's
	 * becomes 'it'\''s'; a null value becomes the quoted word 'null'.
	 */
	private static String quoteForShell(String value) {
		return "'" + String.valueOf(value).replace("'", "'\\''") + "'";
	}
	

}
