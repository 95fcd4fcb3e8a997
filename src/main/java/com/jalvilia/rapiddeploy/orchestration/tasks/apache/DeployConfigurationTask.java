/*
 * Copies a template configuration directory from the unpacked archive over an installation
 * directory. runTask builds the source from the archive root joined with the
 * templateDirectoryRelativePath scope value. It takes the destination from the installationPath
 * scope value, logs both paths and passes them to the inherited recursive overwrite.
 */
package com.jalvilia.rapiddeploy.orchestration.tasks.apache;

import com.jalvilia.rapiddeploy.orchestration.core.AbstractDeploymentTask;

import java.io.File;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Will overwrite the config of an installation location
 * 
 */

public class DeployConfigurationTask extends AbstractDeploymentTask
{
    private static final Log log = LogFactory.getLog(DeployConfigurationTask.class);

    @Override
    protected Log getLog()
    {
        return log;
    }

    @Override
    public void runTask(Map<String, Object> jobParameterMap) throws Throwable
    {
        File srcDir = getSourceDirectory();
        File destDir = getDestinationDirectory();
        getLog().info("Task [ " + getTaskName() + " ]...Overwriting configuration from path " + srcDir.getAbsolutePath() + " to path " + destDir.getAbsolutePath() + "...");
        recursiveOverwrite(srcDir, destDir, false);
    }

    protected File getSourceDirectory()
    {
        String relSrcDir = getValueFromScope("templateDirectoryRelativePath", "", false);
        // With an empty relative path, the source is the archive root followed by a separator.
        return new File(getArchiveRoot() + sep + relSrcDir);
    }

    protected File getDestinationDirectory()
    {
        String installationPath = getValueFromScope("installationPath", "", false);
        // An empty installationPath gives a File with an empty path, whose absolute path is the
        // process working directory.
        return new File(installationPath);
    }
}
