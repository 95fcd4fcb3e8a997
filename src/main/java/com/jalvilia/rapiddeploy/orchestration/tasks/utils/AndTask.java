/*
 * ANDs the given condition strings and stores the outcome as text in the job parameters, under the
 * name held in resultParameter.
 */
package com.jalvilia.rapiddeploy.orchestration.tasks.utils;

import com.jalvilia.rapiddeploy.orchestration.core.AbstractDeploymentTask;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class AndTask extends AbstractDeploymentTask
{

    public AndTask() {
        this.getRequiredTaskParams().add("conditionParameters");
        this.getRequiredTaskParams().add("resultParameter");
    }

    @Override
    public void runTask(final Map<String, Object> jobParameters) throws Throwable {
        if(hasRequiredTaskParams()){
            final String resultParameter = getTaskParameterAsString("resultParameter");

            final List<String> conditionParameters = getTaskParameterAsList("conditionParameters");

            Boolean result=null;

            for(String condition : conditionParameters){
                getLog().info("condition " + condition);

                // Boolean.valueOf yields true only for "true" in any letter case, so any other
                // text, such as "yes" or "1", counts as false.
                Boolean conditionParamValue = Boolean.valueOf(condition);
                // Result starts as null so the first entry seeds it: "true","FALSE" gives true,
                // then false. With no entries it stays null and is stored as "null".
                if(result==null)
                    result=conditionParamValue;
                else
                    result=result&&conditionParamValue;
            }

            getLog().info("result " + result);

            getJobParams().put(resultParameter, String.valueOf(result));
        }
    }

    @Override
    public List<String> getParamsIgnoredInReplacement() {
        return Arrays.asList("resultParameter");
    }
}
