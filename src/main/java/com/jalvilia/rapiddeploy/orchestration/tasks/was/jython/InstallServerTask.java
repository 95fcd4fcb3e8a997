/*
 * Creates an application server through WebSphereGenericDeploymentTask: the constructor requires
 * cellName, serverName and nodeName, and runTask adds installServer=true to the task parameters
 * before delegating, so the inherited run starts with that flag set.
 */
package com.jalvilia.rapiddeploy.orchestration.tasks.was.jython;

import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class InstallServerTask extends WebSphereGenericDeploymentTask {

    private static final Log log = LogFactory.getLog(InstallServerTask.class);

    @Override
    protected Log getLog() {
        return log;
    }

    public InstallServerTask() {
        getRequiredTaskParams().add("cellName");
        getRequiredTaskParams().add("serverName");
        getRequiredTaskParams().add("nodeName");
    }

    @Override
    public void runTask(Map<String, Object> jobParameterMap) throws Throwable {
        getTaskParams().put("installServer", "true");
        
        super.runTask(jobParameterMap);
    }
}
