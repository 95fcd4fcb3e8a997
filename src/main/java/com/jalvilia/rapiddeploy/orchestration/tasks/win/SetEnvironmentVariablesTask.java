/*
 * Runs the Windows SETX command once for each environment variable, taking the name/value pairs
 * either from a properties file or from the task's variable entries. The "setFromEnvironmentFile"
 * parameter picks the source. Each pair becomes a separate shell call of the form shell, shell
 * switch, SETX, optional commandArgs, name, value. Each call goes through LocalScriptRunner with
 * the masked-password log and the archive root. On a non-Windows host the task only logs a warning
 * and returns, so nothing runs.
 */
package com.jalvilia.rapiddeploy.orchestration.tasks.win;

import com.jalvilia.rapiddeploy.orchestration.core.AbstractDeploymentTask;
import com.jalvilia.rapiddeploy.utilities.exec.LocalScriptRunner;
import com.jalvilia.rapiddeploy.utilities.io.FileServices;
import com.jalvilia.rapiddeploy.utilities.os.OsUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Properties;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SetEnvironmentVariablesTask extends AbstractDeploymentTask  {

	private static final Log log = LogFactory.getLog(SetEnvironmentVariablesTask.class);
	private static final String SETX = "SETX";

	@Override
	protected Log getLog() {
		return log;
	}
	
	public SetEnvironmentVariablesTask() {	
		this.getRequiredTaskParams().add("setFromEnvironmentFile");
	}
	
	public void runTask(Map<String, Object> jobParameterMap) throws Throwable {

		
		// Boolean.valueOf yields true only for the text "true" in any case; null or any other text
		// selects the task-entry branch.
		Boolean setFromEnvironmentFile 	= Boolean.valueOf(getTaskParameterAsString("setFromEnvironmentFile"));
		String commandArgs       		= getTaskParameterAsString("commandArgs");
		
		if (!this.isWindows()) {
			getLog().warn("Task only valid on Windows Platforms");
			return;
		}

		getLog().info("Task [ " + this.getTaskName() + " ]...Initiating SETX with args       : " + commandArgs + "...");
		getLog().info("Task [ " + this.getTaskName() + " ]...Initiating SETX file based       : " + setFromEnvironmentFile + "...");
		Map<String, String> environmentVariables;
		
		// The variables are loaded from an environment property file instead of the task configuration
		if(setFromEnvironmentFile){
			
			// The path is read only in this branch, so it is not a required parameter even though
			// the file branch fails without it.
			String envPropertyFilePath = getTaskParameterAsString("envPropertyFilePath");
			
			if (envPropertyFilePath == null) {
				throw new Exception("The configuration file is not set.");
			}
			File envPropertyFile = new File(envPropertyFilePath);
			// When failOnError is false an unreadable file is only logged, and loading still goes
			// ahead with the same failOnError flag.
			if (!envPropertyFile.canRead()) {
				if(this.getFailOnError()) {
					throw new Exception("The file with environment properties cannot be read.");
				} else {
					getLog().warn("The file with environment properties cannot be read.");
				}
			}
			Properties properties = FileServices.loadPropertiesByFile(envPropertyFile, this.getFailOnError());
			
			// now setting the environment variables:
			Set<Entry<Object, Object>> myObjSet = properties.entrySet();
			Iterator<Entry<Object, Object>> it = myObjSet.iterator();
			
			while(it.hasNext()){
				
				Entry<?, ?> entry = it.next();
				
				// A new argument list is built for every entry, so one variable's arguments never
				// carry into the next command.
				ArrayList<String> commandExtension = new ArrayList<String>();
				commandExtension.add (OsUtils.getCommandShell());
	    		commandExtension.add (OsUtils.getCommandShellSwitch());
				commandExtension.add(SETX);
				
				// commandArgs is added as one argument only when it is non-blank, e.g. "/M" gives
				// shell, switch, SETX, /M, KEY, VALUE.
				if ((commandArgs != null) && (!commandArgs.trim().equals(""))) {
					commandExtension.add(commandArgs);
				}
				
				// Key and value are cast to String and passed as two separate arguments rather
				// than joined into one command string.
				commandExtension.add((String) entry.getKey());
				commandExtension.add((String) entry.getValue());
	
	            LocalScriptRunner.getInstance(this.getMaskedPasswordLog()).run (commandExtension.toArray(new String[commandExtension.size()]),
                        			true, null, this.getArchiveRoot(), null);
			}
		} else {
			
			// An empty or missing variable list is logged and ends the task without running SETX
			// at all.
			environmentVariables = getTaskEntries(TYPE_VARIABLE);
			if (environmentVariables == null || environmentVariables.isEmpty()) {
				log.info("No environment variable set. Please check your orchestration.");
				return;
			}
			
			for (String envVarKey : environmentVariables.keySet()) {
				
				ArrayList<String> commandExtension = new ArrayList<String>();
				commandExtension.add (OsUtils.getCommandShell());
				commandExtension.add (OsUtils.getCommandShellSwitch());
				commandExtension.add(SETX);
	
				if ((commandArgs != null) && (!commandArgs.trim().equals(""))) {
					commandExtension.add(commandArgs);
				}
	
				commandExtension.add(envVarKey);
				commandExtension.add(environmentVariables.get(envVarKey));
	
	            LocalScriptRunner.getInstance(this.getMaskedPasswordLog()).run (commandExtension.toArray(new String[commandExtension.size()]),
	        			true, null, this.getArchiveRoot(), null);
			}
		}
	}
}
