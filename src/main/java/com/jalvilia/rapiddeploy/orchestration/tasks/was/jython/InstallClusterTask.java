/*
 * Creates a cluster through WebSphereGenericDeploymentTask, requiring cellName, clusterName and
 * nodeName. runTask switches on installCluster, installServer and removeOrigAppServer and sets
 * serverName from clusterName, replacing any caller-supplied serverName, all before delegating so
 * the inherited run sees these values.
 */
package com.jalvilia.rapiddeploy.orchestration.tasks.was.jython;

import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class InstallClusterTask extends WebSphereGenericDeploymentTask {

    private static final Log log = LogFactory.getLog(InstallClusterTask.class);

    @Override
    protected Log getLog() {
        return log;
    }
    
    public InstallClusterTask() {
        getRequiredTaskParams().add("cellName");
        getRequiredTaskParams().add("clusterName");
        getRequiredTaskParams().add("nodeName");
    }
    
    @Override
    public void runTask(Map<String, Object> jobParameterMap) throws Throwable {
        getTaskParams().put("installCluster", "true");
        
        getTaskParams().put("installServer", "true");
        getTaskParams().put("removeOrigAppServer", "true");
        
        // the cluster name is passed on as the server name
        getTaskParams().put("serverName", getTaskParameterAsString("clusterName"));
        
        super.runTask(jobParameterMap);
    }
}
