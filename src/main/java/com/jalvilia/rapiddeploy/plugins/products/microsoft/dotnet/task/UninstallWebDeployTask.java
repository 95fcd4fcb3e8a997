/*
 * Uninstalls Web Deploy by running one command line and logging its output. A configured
 * uninstallCommand is used as given. When it is blank, the msiexec uninstall command from
 * MsDeployUtils is built, with the package-relative installation file put in its place.
 */
package com.jalvilia.rapiddeploy.plugins.products.microsoft.dotnet.task;

import com.jalvilia.rapiddeploy.plugins.products.microsoft.dotnet.utils.MsDeployUtils;

import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class UninstallWebDeployTask extends AbstractIISTask {
    private final static Log log = LogFactory.getLog(UninstallWebDeployTask.class);

    protected Log getLog() {
        return log;
    }

    public void runTask(Map<String, Object> jobParameterMap) throws Throwable {
        String installationFilePath = getValueFromScope("packageRelativeInstallationFile", (String)null, false);
        String exitString = getValueFromScope("exitString", "Operation Completed.", true);
        String uninstallCommand = getValueFromScope("uninstallCommand", "", true);
        
        if(StringUtils.isBlank(uninstallCommand)) {
            uninstallCommand = MsDeployUtils.getUninstallcommand(installationFilePath);
        }     
        // The command runs from the archive root and is checked against exitString, which defaults
        // to "Operation Completed." when the scope gives no value.
        String scriptReturnValue = runMsCommandlineTask(uninstallCommand, getArchiveRoot(), exitString);
        getLog().info("Task output: \n" + scriptReturnValue);
    }
}
