/*
 * Looks up the local hostname and host address through OsUtils and logs both. It stores each one
 * in the job parameter whose name is given by hostnameOutput and hostaddressOutput.
 */
package com.jalvilia.rapiddeploy.orchestration.tasks.utils;

import com.jalvilia.rapiddeploy.orchestration.core.AbstractDeploymentTask;
import com.jalvilia.rapiddeploy.utilities.os.OsUtils;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class GetHostnameTask extends AbstractDeploymentTask {

    final static private Log log = LogFactory.getLog(GetHostnameTask.class);

    @Override
    protected Log getLog() {
        return log;
    }

    public GetHostnameTask() {
        //Required Parameters
        getRequiredTaskParams().add("hostnameOutput"); //Name of the job parameter that receives the hostname
        getRequiredTaskParams().add("hostaddressOutput"); //Name of the job parameter that receives the host address

    }

    @Override
    public void runTask(Map<String, Object> jobParameterMap) throws Throwable {

        if (!hasRequiredTaskParams()) {

        }

        // String.valueOf turns a null parameter value into the text "null", so the name checked
        // below is never null.
        String hostnameOutput = String.valueOf(getTaskParameterAsString("hostnameOutput"));
        String hostaddressOutput = String.valueOf(getTaskParameterAsString("hostaddressOutput"));

        String hostname = OsUtils.getHostname();
        String hostaddress = OsUtils.getHostAddress();
        // Each output is written on its own, and a blank name skips only that one.
        if (StringUtils.isNotBlank(hostnameOutput)) {
            getJobParams().put(hostnameOutput, hostname);
        }

        if (StringUtils.isNotBlank(hostaddressOutput)) {
            getJobParams().put(hostaddressOutput, hostaddress);
        }

        getLog().info("Hostname: " + hostname);
        getLog().info("Hostaddress: " + hostaddress);


    }

    @Override
    public List<String> getParamsIgnoredInReplacement() {
        // Both listed parameters hold job parameter names rather than values.
        return Arrays.asList("hostnameOutput", "hostaddressOutput");
    }
}
