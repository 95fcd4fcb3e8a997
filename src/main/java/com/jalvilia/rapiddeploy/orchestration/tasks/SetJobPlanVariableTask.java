/*
 * Sets the job plan variable named by variableName. By default its value is the literal
 * variableValue. When copyFromVariable is true, variableValue is taken as the name of another
 * variable and that variable's value is copied. An empty result leaves the variables unchanged.
 */
package com.jalvilia.rapiddeploy.orchestration.tasks;

import com.jalvilia.rapiddeploy.orchestration.core.AbstractDeploymentTask;
import com.jalvilia.rapiddeploy.utilities.bool.BooleanUtils;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;

//todo add scenario in guide
public class SetJobPlanVariableTask extends AbstractDeploymentTask {

    public SetJobPlanVariableTask() {
        getRequiredTaskParams().add("variableName");
        getRequiredTaskParams().add("variableValue");
    }

    @Override
    public void runTask(Map<String, Object> jobParameters) throws Throwable {

        String variableValue = getTaskParameterAsString("variableValue");
        String variableName = getTaskParameterAsString("variableName");

        Boolean copyFromVariable = BooleanUtils.getSafeValue(getTaskParameter("copyFromVariable", "false"));
        if (copyFromVariable) {
            getLog().info("Copy from variable is set in TRUE.");
            getLog().info("Getting value from variable [" + variableValue + "].");
            // If no variable has that name, get returns null, so the emptiness check below skips
            // the write.
            variableValue = getVariables().get(variableValue);
        }

        if (StringUtils.isNotEmpty(variableValue)) {
            getLog().info("Setting Job Plan Variable [" + variableName + "] Value [" + variableValue + "]");
            getVariables().put(variableName, variableValue);
        } else {
            getLog().info("Variable Value is EMPTY.");
        }
    }
}
