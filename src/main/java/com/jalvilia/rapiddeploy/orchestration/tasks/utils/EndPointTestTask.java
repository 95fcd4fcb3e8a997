/*
 * Tests a URL with PingUrlTest.pingWithErrors and records the outcome as the string "true" or
 * "false" in the job parameter named by outputParameter.
 */
package com.jalvilia.rapiddeploy.orchestration.tasks.utils;

import com.jalvilia.rapiddeploy.orchestration.core.AbstractDeploymentTask;
import com.jalvilia.rapiddeploy.utilities.io.PingUrlTest;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class EndPointTestTask extends AbstractDeploymentTask {

    final static private Log log = LogFactory.getLog(EndPointTestTask.class);

    @Override
    protected Log getLog() {
        return log;
    }

    public EndPointTestTask() {
        //Required Parameters
        getRequiredTaskParams().add("url"); //This task needs param url from the plan.
    }

    @Override
    public void runTask(Map<String, Object> jobParameterMap) throws Throwable {
        String url = getTaskParameterAsString("url");
        String outputParameter = String.valueOf(getTaskParameterAsString("outputParameter"));
        Boolean result = false;
        // "false" is stored before the test, so if pingWithErrors throws, the exception propagates
        // and the output parameter is left reading "false".
        getJobParams().put(outputParameter, String.valueOf(result));
        getLog().info("Task [ " + getTaskName() + " ]...Initiating test on url           : " + url + "...");
        PingUrlTest.pingWithErrors(url);
        // Reached only when pingWithErrors returned without throwing.
        result = true;
        getJobParams().put(outputParameter, String.valueOf(result));
    }

    @Override
    public List<String> getParamsIgnoredInReplacement() {
        // outputParameter holds the name of the job parameter to write, not a value.
        return Arrays.asList("outputParameter");
    }
}
