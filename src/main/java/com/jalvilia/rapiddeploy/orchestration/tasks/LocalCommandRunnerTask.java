/*
 * Runs one local command, given as a comma-separated command-and-arguments string, and then checks
 * its output against optional error and success strings. Placeholders are resolved before the
 * string is split. The command runs through LocalScriptRunner, using the task's variable entries
 * as its environment. If errorString is found in the output, or successString is missing from it,
 * the task throws RapidDeployException.
 */
package com.jalvilia.rapiddeploy.orchestration.tasks;

import com.jalvilia.rapiddeploy.exceptions.RapidDeployException;
import com.jalvilia.rapiddeploy.orchestration.core.AbstractDeploymentTask;
import com.jalvilia.rapiddeploy.utilities.exec.LocalScriptRunner;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

@SuppressWarnings({ "rawtypes" })
public class LocalCommandRunnerTask extends AbstractDeploymentTask {

    private static final Log log = LogFactory.getLog(LocalCommandRunnerTask.class);

	@Override
	protected Log getLog() {
		return log;
	}

	public LocalCommandRunnerTask() {
		getRequiredTaskParams().add("scriptAndArgs");
	}

	
	@Override
	public void runTask(Map<String, Object> jobParameterMap) throws Throwable {

		if (hasRequiredTaskParams()) {
	        
		    String lscriptArgs = getValueFromScope("scriptAndArgs", (String) null, false);
		    String exitString = getValueFromScope("exitString", "", true);
		    lscriptArgs = replacePlaceHolders(lscriptArgs);
		    getLog().info("Running Command and Args: " + lscriptArgs);
	        // The string is split on every comma, so "cmd,-a,x" becomes ["cmd","-a","x"] and no
	        // argument can contain a comma. The array allocated here is replaced on the next line.
	        String[] args = new String[lscriptArgs.split(",").length];
	        args = lscriptArgs.split(",");
	        String commandOutput = LocalScriptRunner.getInstance(getMaskedPasswordLog()).run(args, true, prepareEnvironmentVariables(), getArchiveRoot(), exitString);
		    String errorString = getValueFromScope("errorString", "", true);
            // The match ignores case. Blank output never triggers the error, and the error check
            // runs before the success check.
            if(StringUtils.isNotBlank(errorString) && StringUtils.isNotBlank(commandOutput) && commandOutput.toLowerCase().contains(errorString.toLowerCase())) {
            	throw new RapidDeployException("Error string: " + errorString + " found in process output.");
            }
		    String successString = getValueFromScope("successString", "", true);
            // When successString is set, blank output counts as the success string being absent.
            if(StringUtils.isNotBlank(successString) && (StringUtils.isBlank(commandOutput) || !commandOutput.toLowerCase().contains(successString.toLowerCase()))) {
            	throw new RapidDeployException("Success string: " + successString + " not found in process output.");
            }
		}
	}
	
	protected Map<String,String> prepareEnvironmentVariables() {
		Map<String,String> environmentVariables =  getTaskEntries(TYPE_VARIABLE);
		// A null or empty entry map is replaced by a new empty HashMap, so the runner always gets
		// a non-null map.
		return environmentVariables != null && !environmentVariables.isEmpty() ? environmentVariables : new HashMap<String,String>();
	    
	}
}
