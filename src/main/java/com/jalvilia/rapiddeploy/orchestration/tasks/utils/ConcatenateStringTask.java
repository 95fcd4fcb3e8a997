package com.jalvilia.rapiddeploy.orchestration.tasks.utils;

import com.jalvilia.rapiddeploy.orchestration.core.AbstractDeploymentTask;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * <p>
 * This class is Task implementation for the 'Concatenate String' action.
 * </p>
 * <p>
 * This utility task allows to concatenate 2 given inputStrings into one string and store it in a variable
 * outputParameter.
 * </p>
 * <p>
 * Task has the following configuration parameters:
 * <ul>
 *     <li><strong>inputString1</strong> </li>
 *     <li><strong>inputString2</strong> </li>
 *     <li><strong>outputParameter</strong> - Concatenate Result, output param (String; ignored for replacement;
 *     expected to be the concatenated string, Java String name formatting should be used for name of parameter)</li>
 * </ul>
 * </p>
 * <p>
 * Thread safety
 * This class is not thread safe.
 * </p>
 *
 */
public class ConcatenateStringTask extends AbstractDeploymentTask {

    /**
     * All three params must be present or runTask does nothing.
     */
    public ConcatenateStringTask() {
        this.getRequiredTaskParams().add("inputString1");
        this.getRequiredTaskParams().add("inputString2");
        this.getRequiredTaskParams().add("outputParameter");
    }

    @Override
    public void runTask(final Map<String, Object> jobParameters) throws Throwable {
        if (hasRequiredTaskParams()) {
            String inputString1 = getTaskParameterAsString("inputString1");
            String inputString2 = getTaskParameterAsString("inputString2");
            String containsResult = String.valueOf(getTaskParameterAsString("outputParameter"));

            // No separator is added, e.g. "ab" and "cd" give "abcd".
            String resultString = inputString1.concat(inputString2);

            //Put concatenated value in key value format in jobParams map
            getJobParams().put(containsResult, resultString);

            // Both inputs are logged, so their values appear in the task log.
            getLog().info("Given inputString1: " + inputString1 + "concatenated with:" + inputString2);
        }
    }
     /**
     * Gets the list of parameters that should be ignored for replacement. These parameters will be needed
     * during task execution as it is, without going through replacement.
     *
     * @return The list of parameters that should be ignored for replacement.
     */
    @Override
    public List<String> getParamsIgnoredInReplacement() {
        // The output name must stay literal, so it is excluded from replacement.
        return Arrays.asList("outputParameter");
    }

}
