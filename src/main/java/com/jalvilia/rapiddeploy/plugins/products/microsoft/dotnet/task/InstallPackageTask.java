/*
 * Installs an msi package by building an install command from a package path and optional
 * attributes, then running it through the Windows shell from the archive root and logging the
 * output.
 */
package com.jalvilia.rapiddeploy.plugins.products.microsoft.dotnet.task;

import com.jalvilia.rapiddeploy.plugins.products.microsoft.dotnet.utils.WindowsUtils;

import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Task to install an msi package.
 */
public class InstallPackageTask extends AbstractIISTask {

    // logger for this class
    private static final Log log = LogFactory.getLog(InstallPackageTask.class);

    @Override
    protected Log getLog() {
        return InstallPackageTask.log;
    }

    public void runTask(Map<String, Object> jobParameterMap) throws Throwable {

        final String packageRelativeInstallationFile = getValueFromScope("packageRelativeInstallationFile", "", false);
        final String attributes = getValueFromScope("attributes", "", true);
        final String exitString = getValueFromScope("exitString", "Operation Completed.", true);

        // Checking here means a missing required parameter fails before the install command is
        // built.
        hasRequiredTaskParams();

        // The "msi" argument fixes the package type handed to the command builder.
        final String installCommand = WindowsUtils.getInstallPackageCommand(packageRelativeInstallationFile, "msi", attributes);
        final String scriptReturnValue = runMsCommandlineTask(installCommand, getArchiveRoot(), exitString);

        getLog().info("Task output: \n" + scriptReturnValue);
    }

}
