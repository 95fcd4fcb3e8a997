/*
 * Adds the increment task parameter to the integer task parameter and stores the sum as text in
 * the job parameter named by outputParameter. For example, "5" and "-2" give "3".
 */
package com.jalvilia.rapiddeploy.orchestration.tasks.utils;

import com.jalvilia.rapiddeploy.exceptions.RapidDeployException;
import com.jalvilia.rapiddeploy.orchestration.core.AbstractDeploymentTask;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class IncrementIntegerTask extends AbstractDeploymentTask {

    public IncrementIntegerTask() {
        //Output parameters
        getRequiredTaskParams().add("outputParameter"); //Name of the job parameter that receives the result

        //Required Parameters
        getRequiredTaskParams().add("integer");
    }

    @Override
    public void runTask(Map<String, Object> jobParameters) throws Throwable {

        if (hasRequiredTaskParams()) {

            String integerAsString = getTaskParameterAsString("integer");
            // increment is not required; when it is missing, Integer.valueOf(null) throws
            // NumberFormatException, which the catch below reports as the increment error.
            String incrementAsString = getTaskParameterAsString("increment");
            String outputParameter = String.valueOf(getTaskParameterAsString("outputParameter"));

            Integer integer = 0;

            try {
                integer = Integer.valueOf(integerAsString);
            } catch (NumberFormatException e) {
                // Non-numeric text, decimals such as "1.5" and values outside the int range all
                // end here.
                throw new RapidDeployException("ERROR!: integer is not an Integer value.");
            }

            Integer increment = 0;

            try {
                increment = Integer.valueOf(incrementAsString);
            } catch (NumberFormatException e) {
                throw new RapidDeployException("ERROR!: increment is not an Integer value.");
            }


            // Plain int addition wraps on overflow, so "2147483647" plus "1" gives "-2147483648".
            integer = integer + increment;

            integerAsString = integer.toString();

            getJobParams().put(outputParameter, integerAsString);

            getLog().info("outputParameter is >" + integerAsString + "<");

        }
    }

    @Override
    public List<String> getParamsIgnoredInReplacement() {
        return Arrays.asList("outputParameter");
    }
}
