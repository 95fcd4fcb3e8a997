/*
 * Installs Web Deploy by running one shell command from the archive root and logging the output. A
 * non-blank installCommand is used as given; otherwise a command is built from the package file,
 * the remote agent port and the remote agent path.
 */
package com.jalvilia.rapiddeploy.plugins.products.microsoft.dotnet.task;

import com.jalvilia.rapiddeploy.plugins.products.microsoft.dotnet.utils.MsDeployUtils;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Task to install Web Deploy.
 */
public class InstallWebDeployTask extends AbstractIISTask {

    // logger for this class
    private static final Log log = LogFactory.getLog(InstallWebDeployTask.class);

    @Override
    protected Log getLog() {
        return InstallWebDeployTask.log;
    }

    public void runTask(Map<String, Object> jobParameterMap) throws Throwable {

        final String installationFilePath = getValueFromScope("packageRelativeInstallationFile", (String) null, false);

        // Defaults are port 0 and an empty path when the values are unset; both are only used when
        // a command is generated.
        final Integer remoteAgentPort = getValueFromScope("remoteAgentPort", 0, true);
        final String remoteAgentPath = getValueFromScope("remoteAgentPath", "", true);
        final String exitString = getValueFromScope("exitString", "Operation Completed.", true);

        String installCommand = getValueFromScope("installCommand", "", true);
        // A blank or whitespace-only value counts as unset, so the generated command is used.
        if (StringUtils.isBlank(installCommand)) {
            installCommand = MsDeployUtils.getInstallcommand(installationFilePath, remoteAgentPort, remoteAgentPath);
        }

        final String scriptReturnValue = runMsCommandlineTask(installCommand, getArchiveRoot(), exitString);

        getLog().info("Task output: \n" + scriptReturnValue);
    }

}
