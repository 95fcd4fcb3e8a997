/*
 * Runs one local command given as a comma-separated command-and-arguments string. It works like
 * the plain command task, but calls runEscapeResponse and can store the returned text in a job
 * parameter. The output is stored under outputParameter before the error and success checks run.
 * That order keeps the output available to later steps even when a check then throws
 * RapidDeployException.
 */
package com.jalvilia.rapiddeploy.orchestration.tasks;

import com.jalvilia.rapiddeploy.exceptions.RapidDeployException;
import com.jalvilia.rapiddeploy.orchestration.core.AbstractDeploymentTask;
import com.jalvilia.rapiddeploy.utilities.exec.LocalScriptRunner;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

@SuppressWarnings({ "rawtypes" })
public class LocalCommandRunnerWithResponseTask extends AbstractDeploymentTask {

    private static final Log log = LogFactory.getLog(LocalCommandRunnerWithResponseTask.class);

	@Override
	protected Log getLog() {
		return log;
	}

	public LocalCommandRunnerWithResponseTask() {
		getRequiredTaskParams().add("scriptAndArgs");
	}

	
	@Override
	public void runTask(Map<String, Object> jobParameterMap) throws Throwable {

		if (hasRequiredTaskParams()) {
	        
		    String lscriptArgs = getValueFromScope("scriptAndArgs", (String) null, false);
		    String exitString = getValueFromScope("exitString", "", true);
		    lscriptArgs = replacePlaceHolders(lscriptArgs);
		    getLog().info("Running Command and Args: " + lscriptArgs);
	        // The string is split on every comma, so "cmd,-a,x" becomes ["cmd","-a","x"]. The
	        // array allocated here is replaced on the next line.
	        String[] args = new String[lscriptArgs.split(",").length];
	        args = lscriptArgs.split(",");
	        String commandOutput = LocalScriptRunner.getInstance(getMaskedPasswordLog())
	        		.runEscapeResponse(args, true, prepareEnvironmentVariables(), getArchiveRoot(), exitString);
            // The output is stored before the checks below, so it stays in the job parameters even
            // if one of them throws.
            String outputParameter = getTaskParameterAsString("outputParameter");
            if (StringUtils.isNotBlank(outputParameter)) {
                getJobParams().put(outputParameter, commandOutput);
            }
		    String errorString = getValueFromScope("errorString", "", true);
            // The match ignores case, and blank output never counts as containing the error
            // string.
            if(StringUtils.isNotBlank(errorString) && StringUtils.isNotBlank(commandOutput) && commandOutput.toLowerCase().contains(errorString.toLowerCase())) {
            	throw new RapidDeployException("Error string: " + errorString + " found in process output.");
            }
		    String successString = getValueFromScope("successString", "", true);
            // When successString is set, blank output also fails this check.
            if(StringUtils.isNotBlank(successString) && (StringUtils.isBlank(commandOutput) || !commandOutput.toLowerCase().contains(successString.toLowerCase()))) {
            	throw new RapidDeployException("Success string: " + successString + " not found in process output.");
            }

		}
	}
	
	protected Map<String,String> prepareEnvironmentVariables() {
		Map<String,String> environmentVariables =  getTaskEntries(TYPE_VARIABLE);
		// A null or empty entry map is replaced by a new empty HashMap.
		return environmentVariables != null && !environmentVariables.isEmpty() ? environmentVariables : new HashMap<String,String>();
	    
	}
	
	@Override
    public List<String> getParamsIgnoredInReplacement() {
		// Need to exclude this from replacement
    	return Arrays.asList("outputParameter");
    }

}
