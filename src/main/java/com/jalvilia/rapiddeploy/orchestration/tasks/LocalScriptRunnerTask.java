/*
 * Runs a single local script at scriptToRunPath with optional scriptArgs through
 * LocalScriptRunnerTaskCore, expecting exit code successCode, which defaults to 0. If
 * outputParameter names a job parameter, the returned output is stored there. Unlike the command
 * tasks, it reads its parameters directly with getTaskParameterAsString rather than through a
 * scope lookup. It logs through the inherited getLog().
 */
package com.jalvilia.rapiddeploy.orchestration.tasks;

import com.jalvilia.rapiddeploy.orchestration.core.AbstractDeploymentTask;
import com.jalvilia.rapiddeploy.orchestration.core.LocalScriptRunnerTaskCore;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

@SuppressWarnings({ "rawtypes" })
public class LocalScriptRunnerTask extends AbstractDeploymentTask {

	public LocalScriptRunnerTask() {
		getRequiredTaskParams().add("scriptToRunPath");
	}

	@Override
	public void runTask(Map<String, Object> jobParameterMap) throws Throwable {

		if (hasRequiredTaskParams()) {
		
    	    String lscriptToRunPath = getTaskParameterAsString("scriptToRunPath");
    	    String outputParameter = getTaskParameterAsString("outputParameter");
    	    String lscriptArgs = getTaskParameterAsString("scriptArgs");
    	    
    	    Integer lintegersuccessCode = 0;
    	    // A missing or non-integer successCode makes Integer.valueOf throw, and the empty
    	    // catch keeps 0. For example, "abc" gives 0.
    	    try{
                lintegersuccessCode = Integer.valueOf(getTaskParameterAsString("successCode"));
            } catch (Exception e) {
            	
            }
    	    
    	    // This log line runs before defaulting, so missing arguments are logged as null.
    	    getLog().info("Running Local Script: " + lscriptToRunPath + " Args: " + lscriptArgs);
    	    if(lintegersuccessCode == null) lintegersuccessCode = 0;
    	    // Missing arguments become an empty string before the runner is called.
    	    if(lscriptArgs == null) lscriptArgs = "";
    	    
    	    String commandOutput = LocalScriptRunnerTaskCore.runScriptWithResponse(
                    lscriptToRunPath,
                    lscriptArgs,
                    getArchiveRoot(),
                    prepareEnvironmentVariables(),
                    lintegersuccessCode,
                    this.getMaskedPasswordLog());
            if (StringUtils.isNotBlank(outputParameter)) {
                getJobParams().put(outputParameter, commandOutput);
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
