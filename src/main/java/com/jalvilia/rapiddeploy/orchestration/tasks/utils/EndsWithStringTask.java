package com.jalvilia.rapiddeploy.orchestration.tasks.utils;

import com.jalvilia.rapiddeploy.orchestration.core.AbstractDeploymentTask;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Stores "true" or "false" in the output parameter depending on whether inputString ends with
 * stringToSearchFor.
 */
public class EndsWithStringTask extends AbstractDeploymentTask {


    public EndsWithStringTask() {
        //Required Parameters
        getRequiredTaskParams().add("inputString"); //This task needs param inputString from the plan.
        getRequiredTaskParams().add("stringToSearchFor"); //This task needs param stringToSearchFor from the plan.
        //Output parameters
        getRequiredTaskParams().add("outputParameter"); //Name of the job parameter that receives the result
    }

    @Override
    public void runTask(Map<String, Object> jobParameters) throws Throwable {
        if (hasRequiredTaskParams()) {
            String stringToSearchFor = getTaskParameterAsString("stringToSearchFor");
            String inputString = getTaskParameterAsString("inputString");
            // The value read here is the name of the job parameter to write, not the result
            // itself.
            String containsResult = String.valueOf(getTaskParameterAsString("outputParameter"));
            // An empty stringToSearchFor always gives true.
            Boolean result = inputString.endsWith(stringToSearchFor);
            getJobParams().put(containsResult, String.valueOf(result));

            getLog().info("Given inputString1 "+(result?"ends with ":"does not end with specified sequence: ")+stringToSearchFor);
        }
    }

    @Override
    public List<String> getParamsIgnoredInReplacement() {
        return Arrays.asList("outputParameter");
    }
}
