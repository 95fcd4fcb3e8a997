package com.jalvilia.rapiddeploy.orchestration.tasks.utils;

import com.jalvilia.rapiddeploy.exceptions.RapidDeployException;
import com.jalvilia.rapiddeploy.orchestration.core.AbstractDeploymentTask;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * <p>
 * This class is Task implementation for the 'Assign integer to variable' action.
 * </p>
 * <p>
 * This utility task allows to assigns an Integer value to a variable.
 * </p>
 * <p>
 * Task has the following configuration parameters:
 * <ul>
 *     <li><strong>integer</strong> - Integer value</li>
 *     <li> <strong>outputParameter</strong> - Output parameter,  output param (String; ignored for replacement; expected to be an written Integer) </li>
 * </ul>
 * </p>
 * <p>
 * Thread safety
 * This class is not thread safe.
 * </p>
 *
 */
public class AssignIntegerToVariableTask extends AbstractDeploymentTask {

    /**
     * Both params must be present or runTask does nothing.
     */
    public AssignIntegerToVariableTask() {
        this.getRequiredTaskParams().add("outputParameter");
        this.getRequiredTaskParams().add("integer");
    }

    @Override
    public void runTask(final Map<String, Object> jobParameters) throws Throwable {
        if (hasRequiredTaskParams()) {
           String integerAsString = getTaskParameterAsString("integer");
           String outputParameter = String.valueOf(getTaskParameterAsString("outputParameter"));

            try{
               // Parsed only to validate; the original text, not a normalised number, is stored.
               Integer.valueOf(integerAsString);
            } catch (NumberFormatException e){
                // Values outside the int range, such as "3000000000", also fail here and are
                // rejected.
                throw new RapidDeployException("ERROR!: integer is not an Integer value.");
            }

            // The value is kept as a String, e.g. "007" stays "007".
            getJobParams().put(outputParameter, integerAsString);

            getLog().info("outputParameter is >" + integerAsString+"<");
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
