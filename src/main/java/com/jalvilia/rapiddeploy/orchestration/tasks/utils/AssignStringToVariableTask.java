package com.jalvilia.rapiddeploy.orchestration.tasks.utils;

import com.jalvilia.rapiddeploy.orchestration.core.AbstractDeploymentTask;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * <p>
 * This class is Task implementation for the 'Assign String to variable' action.
 * </p>
 * <p>
 * This utility task allows to assign a String value to a variable, that can be used for configuring other tasks.
 * </p>
 * <p>
 * Task has the following configuration parameters:
 * <ul>
 *     <li><strong>string</strong> - The String assigned to this variable. </li>
 *     <li><strong>outputParameter</strong> - Output Parameter name. (Output param should be ignored for env vars replacement, as we want to output
 *     the name of the variable as defined, not replaced.)</li>
 * </ul>
 * </p>
 * <p>
 * Thread safety
 * This class is not thread safe.
 * </p>
 *
 */
public class AssignStringToVariableTask extends AbstractDeploymentTask {

    /**
     * Both params must be present or runTask does nothing.
     */
    public AssignStringToVariableTask() {
        this.getRequiredTaskParams().add("outputParameter");
        this.getRequiredTaskParams().add("string");
    }

    @Override
    public void runTask(final Map<String, Object> jobParameters) throws Throwable {
        if (hasRequiredTaskParams()) {
             String string = getTaskParameterAsString("string");
             // String.valueOf turns a null name into the text "null" rather than failing.
             String outputParameter = String.valueOf(getTaskParameterAsString("outputParameter"));

            // Empty or whitespace-only values are rejected, so a variable cannot be cleared with
            // this task.
            if (StringUtils.isBlank(string)) {
                throw new Exception("The assign string may not be blank");
            }

            //Put assigned value in key value format in jobParams map
            getJobParams().put(outputParameter,string);

            // The whole value is logged, so it appears in the task log.
            getLog().info("outputParameter is >" + string+"<");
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
