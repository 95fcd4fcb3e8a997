/*
 * Installs shared libraries through WebSphereGenericDeploymentTask. The constructor requires
 * cellName, the _1 set of library parameters and sharedLibsScope. runTask sets installSharedLibs,
 * calls addUnderscoresForResources, logs the parameter names and then delegates.
 */
package com.jalvilia.rapiddeploy.orchestration.tasks.was.jython;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class InstallSharedLibrariesTask extends WebSphereGenericDeploymentTask {

    private static final Log log = LogFactory.getLog(InstallSharedLibrariesTask.class);

    @Override
    protected Log getLog() {
        return log;
    }
    
    public InstallSharedLibrariesTask() {
        getRequiredTaskParams().add("cellName");
        
        getRequiredTaskParams().add("sharedLibName_1");
        getRequiredTaskParams().add("sharedLibClassPath_1");
        getRequiredTaskParams().add("sharedLibNativePath_1");
        getRequiredTaskParams().add("sharedLibIsolatedClassLoader_1");
        
        // sharedLibsScope has no numeric suffix and is absent from getResourcesToAddUnderscore, so
        // it keeps its plain name.
        getRequiredTaskParams().add("sharedLibsScope");

    }
    
    @Override
    public void runTask(Map<String, Object> jobParameterMap) throws Throwable {
        getTaskParams().put("installSharedLibs", "true");
        
        addUnderscoresForResources();
        
        // Logs the names of all parameters.
        getLog().debug("All parameters re-set: " + getTaskParams().keySet());
        
        super.runTask(jobParameterMap);
    }

    @Override
    public List<String> getResourcesToAddUnderscore() {
        // Returns a new mutable list on each call, naming exactly the four base names whose _1
        // forms the constructor requires.
        return new ArrayList<String>(Arrays.asList(
                "sharedLibName",
                "sharedLibClassPath",
                "sharedLibNativePath",
                "sharedLibIsolatedClassLoader"
        ));
    }
}
