/*
 * Always ends the job by throwing a RapidDeployException; its message is a fixed prefix followed
 * by errorMessage, or by a fixed placeholder when errorMessage is blank.
 */
package com.jalvilia.rapiddeploy.orchestration.tasks.utils;

import com.jalvilia.rapiddeploy.exceptions.RapidDeployException;
import com.jalvilia.rapiddeploy.orchestration.core.AbstractDeploymentTask;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class FailTask extends AbstractDeploymentTask {

    @Override
    public void runTask(Map<String, Object> jobParameters) throws Throwable {

        String errorMessage = getTaskParameterAsString("errorMessage");
        StringBuilder errorMessageBuilder = new StringBuilder();
        errorMessageBuilder.append("This job will fail. The reason is: ");
        // For example, errorMessage "disk full" gives "This job will fail. The reason is: disk
        // full".
        if (StringUtils.isBlank(errorMessage)) {
            errorMessageBuilder.append("ErrorMessage was not specified");
        } else {
            errorMessageBuilder.append(errorMessage);
        }
        throw new RapidDeployException(errorMessageBuilder.toString());
    }

}
