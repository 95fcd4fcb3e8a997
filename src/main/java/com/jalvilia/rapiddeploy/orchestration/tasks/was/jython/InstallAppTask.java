/*
 * Installs an enterprise application through WebSphereGenericDeploymentTask. The constructor
 * registers four required parameters, and runTask sets the installApp and modifyEntAppConfig flags
 * and copies appName into entAppName before delegating.
 */
package com.jalvilia.rapiddeploy.orchestration.tasks.was.jython;

import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class InstallAppTask extends WebSphereGenericDeploymentTask {

    private static final Log log = LogFactory.getLog(InstallAppTask.class);

    @Override
    protected Log getLog() {
        return log;
    }
    
    public InstallAppTask() {
        getRequiredTaskParams().add("cellName");
        getRequiredTaskParams().add("serverName");
        getRequiredTaskParams().add("appName");
        getRequiredTaskParams().add("earLocation");
    }
    
    @Override
    public void runTask(Map<String, Object> jobParameterMap) throws Throwable {
        // These entries are added before super.runTask, so they are already present in the task
        // parameters when the inherited run starts.
        getTaskParams().put("installApp", "true");
        getTaskParams().put("modifyEntAppConfig", "true");
        
        getTaskParams().put("entAppName", getTaskParameterAsString("appName"));
        
        super.runTask(jobParameterMap);
    }
    
}
