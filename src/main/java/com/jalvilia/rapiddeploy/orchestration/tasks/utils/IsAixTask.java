/*
 * Reports whether the host OS is AIX, as OsUtils.isAix decides, by storing "true" or "false" in
 * the job parameter named by outputParameter. Nothing is written when hasRequiredTaskParams
 * returns false.
 */
package com.jalvilia.rapiddeploy.orchestration.tasks.utils;

import com.jalvilia.rapiddeploy.orchestration.core.AbstractDeploymentTask;
import com.jalvilia.rapiddeploy.utilities.os.OsUtils;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class IsAixTask extends AbstractDeploymentTask {

    public IsAixTask() {
        //Output parameters
        getRequiredTaskParams().add("outputParameter"); //Name of the job parameter that receives the result
    }

    @Override
    public void runTask(Map<String, Object> jobParameters) throws Throwable {
        if (hasRequiredTaskParams()) {
            String outputParameter = getTaskParameterAsString("outputParameter");

            Boolean isAix = OsUtils.isAix();
            getJobParams().put(outputParameter, String.valueOf(isAix));

        }
    }

    @Override
    public List<String> getParamsIgnoredInReplacement() {
        // outputParameter holds the name of the job parameter to write, not a value.
        return Arrays.asList("outputParameter");
    }
}
