/*
 * Restores an IIS snapshot file by building an msdeploy restore command from the file path,
 * optional remote computer and credentials, and a keep-target-sources flag. The command runs
 * through the Windows shell from the Web Deploy install directory, and the output is logged.
 */
package com.jalvilia.rapiddeploy.plugins.products.microsoft.dotnet.task;

import com.jalvilia.rapiddeploy.plugins.products.microsoft.dotnet.utils.MsDeployUtils;

import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Task to restore IIS snapshot from file.
 */
public class RestoreTask extends AbstractIISTask {

    // logger for this class
    private static final Log log = LogFactory.getLog(RestoreTask.class);

    @Override
    protected Log getLog() {
        return RestoreTask.log;
    }

    public void runTask(Map<String, Object> jobParameterMap) throws Throwable {

        final String filePath = getValueFromScope("filePath", "", false);
        final String computerName = getValueFromScope("computerName", "", true);
        final String userName = getValueFromScope("userName", "", true);
        final String password = getValueFromScope("password", "", true);
        // Defaults to false and is passed unchanged to the command builder.
        final Boolean doNotDeleteTargetSources = getValueFromScope("doNotDeleteTargetSources", false, true);
        final String exitString = getValueFromScope("exitString", "Web Deploy Operation Completed.", true);

        final String command = MsDeployUtils.getRestoreSnapshotCommand(filePath, computerName, userName, password,
                doNotDeleteTargetSources);

        // The working directory comes from task parameter webDeployInstallPath, falling back to
        // the default Web Deploy V3 folder.
        final String scriptReturnValue = runMsCommandlineTask(command,
                getTaskParameter("webDeployInstallPath", "C:\\Program Files\\IIS\\Microsoft Web Deploy V3"), exitString);

        getLog().info("Task output: \n" + scriptReturnValue);
    }
}
