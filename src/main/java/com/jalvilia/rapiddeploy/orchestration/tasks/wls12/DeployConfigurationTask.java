/*
 * Copies a configuration template directory from the deployment archive over an install directory.
 * The source is resolved relative to the archive root, and the destination is used exactly as
 * given.
 */
package com.jalvilia.rapiddeploy.orchestration.tasks.wls12;

import com.jalvilia.rapiddeploy.orchestration.core.AbstractDeploymentTask;

import java.io.File;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DeployConfigurationTask extends AbstractDeploymentTask {
    private static final Log log = LogFactory.getLog(DeployConfigurationTask.class);

    @Override
    protected Log getLog() {
        return log;
    }

    public void runTask(Map<String, Object> jobParameterMap) throws Throwable {
        //Overwrite the install path configuration with the template directory
        String relSrcDir = getTaskParameterAsString("templateDirectoryRelativePath");
        // Example: archive root /work/arch and templateDirectoryRelativePath cfg give /work/arch
        // followed by sep and cfg. sep comes from the base class.
        File srcDir = new File(getArchiveRoot() + sep + relSrcDir);
        String installPath = getTaskParameterAsString("installPathToConfigure");
        File destDir = new File(installPath);
        getLog().info("Task [ " + getTaskName() + " ]...Overwriting configuration from path " + srcDir.getAbsolutePath() + " to path " + destDir.getAbsolutePath() + "...");
        // The copy runs directly with no queueing. The false flag is passed through to the
        // inherited recursiveOverwrite, which defines what it means.
        recursiveOverwrite(srcDir, destDir, false);

    }
}
