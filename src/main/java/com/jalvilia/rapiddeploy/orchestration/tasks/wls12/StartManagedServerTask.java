/*
 * Starts managed servers with the startManagedWebLogic script, once for each target that
 * getTargets returns from the targetMappings property. Each server is given an admin URL built by
 * getUrl from the hostname and admin port. On non-Windows the nohup command is written into a
 * temporary file, which is made executable and run through the shell; on Windows the script is
 * launched with START /MIN /B. Work runs inside a queue keyed on the admin port and ends with a
 * ten-second pause. The finally block releases the queue and deletes the file if it is readable.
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
 * Starts the managed servers using the startManagedWebLogic{cmd|sh}
 */

public class StartManagedServerTask extends AbstractJmxDeployTask {
	
	  
	private static final Log log = LogFactory.getLog(StartManagedServerTask.class);
	    
	@Override
	protected Log getLog() {
		return log;
	}
	
	@Override
	public void runTask(Map<String, Object> jobParameterMap) throws Throwable {
		String wlsInstallDir = getTaskParameterAsString("wlsInstallDir");
        // Hostname falls back to getHostname() and the admin port to "0", which still reaches the
        // admin URL and the queue key.
        String hostname = getTaskParameter("hostname", getHostname());
        String adminPort = getTaskParameter("adminPort", "0");
        
        Map<String, String> configurationProperties = getTaskEntries(TYPE_PROPERTY);
        // A missing property becomes an empty string and a present one is trimmed, so getTargets
        // always gets a non-null string.
        String targetMappings = configurationProperties.get("targetMappings")!=null ? 
          						configurationProperties.get("targetMappings").trim() : "";
		
		getLog().info("Task [ " + getTaskName() + " ]...Initiating Start on port            : " + adminPort + "...");  			
		getLog().info("Task [ " + getTaskName() + " ]...Initiating Start with path          : " + wlsInstallDir + "...");    			
		
		// Enter synchronized block
		enterQueue(String.valueOf(adminPort), 30000);
		File inputFile = null;
		
		try {
			// ------------------------------------------- execute startManagedWebLogic --------------------------------------------------
				
			// check for the existence of the install directory
			if (wlsInstallDir == null) {
				throw new RapidDeployException("The INSTALL_PATH property cannot be null. Please set this property");
			}
				
			File installPathFile = new File(wlsInstallDir);
			if (!installPathFile.exists()) {
				throw new RapidDeployException("The directory or file: " + installPathFile.getAbsolutePath() + " does not exist.");
			}
				
			// check for the existence of start script
			String scriptPath = OsUtils.deriveFilePathFromPath(installPathFile, "bin", "startManagedWebLogic." + getWlsCommandSuffix());
			
			if (scriptPath == null) {
				throw new RapidDeployException("No startManagedWebLogic." + getWlsCommandSuffix() + " found for path: " + installPathFile.getAbsolutePath());
			}
				
			String scriptDirectory = new File(scriptPath).getParent();
				
			//	Now we have something to execute...
			//	Create a temp input file that will hold the start command on non-Windows systems
			//
			inputFile = createTmpInputFile();
			
			// Each target gets its own command and runner call, in the order getTargets returns
			// them.
			for(String mapping : getTargets(targetMappings, getTaskName())){
				ArrayList<String> commandExtension = new ArrayList<String>();
				commandExtension.add(OsUtils.getCommandShell());
				commandExtension.add(OsUtils.getCommandShellSwitch());
				
				if (isNotWindows()) {
					// Example: script /d/bin/startManagedWebLogic.sh and target ms1 append the
					// line <nohup path> '/d/bin/startManagedWebLogic.sh' 'ms1' '<admin url>' &,
					// with each part single-quoted by quoteForShell; the true flag appends to what
					// the file already holds.
					appendToInputFile(inputFile,
							OsUtils.getUnixExecutablePath("nohup") + " " + quoteForShell(scriptPath) + " " + quoteForShell(mapping) + " " + quoteForShell(getUrl(hostname, String.valueOf(adminPort), null)) + " &", true);
					// The shell is handed the file's path as its command, so the file needs the
					// executable bit to run.
					inputFile.setExecutable(true);
					commandExtension.add("\"" + inputFile.getAbsolutePath() + "\"");
				} else {
					// START /B runs the script in the current console without a new window; here
					// the script path, target and URL are joined with spaces and left unquoted
					// inside one double-quoted string.
					commandExtension.add("\"START /MIN /B " + scriptPath + " " + mapping + " " + getUrl(hostname, String.valueOf(adminPort), null) + "\"");
				}
				
				// A null environment is passed, so no task variables are set, and no input file
				// argument is given, unlike the stop task.
				LocalScriptRunner.getInstance(getMaskedPasswordLog()).run(commandExtension.toArray(new String[commandExtension.size()]), true, null, scriptDirectory, "Server started in RUNNING mode");
			}
			
			getLog().info("Task [ " + getTaskName() + " ]...Server stablisation."); 
			// The ten-second sleep runs once, after every target has been launched; an
			// InterruptedException leaves through the declared Throwable.
			Thread.sleep(10000);
			
			getLog().info("Task [ " + getTaskName() + " ]...Complete"); 
				
		} finally {
			leaveQueue();
			// canRead skips deletion when the file is already gone or unreadable.
			if (inputFile != null && inputFile.canRead()) {
				getLog().info("Delete: " + inputFile.getAbsolutePath());
				FileServices.delete(inputFile);
			}
        }
	}

	/**
	 * Wraps a value in single quotes and turns each inner quote into '\'' so a POSIX shell reads
	 * it as one literal word, e.g. it's becomes 'it'\''s'; String.valueOf turns null into the
	 * quoted word 'null'.
	 */
	private static String quoteForShell(String value) {
		return "'" + String.valueOf(value).replace("'", "'\\''") + "'";
	}

}
