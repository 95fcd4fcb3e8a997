/*
 * Runs a user-supplied msdeploy.exe argument string through the Windows shell from the Web Deploy
 * install directory. Output is logged on success; on failure the root cause is logged and the
 * exception rethrown.
 */
package com.jalvilia.rapiddeploy.plugins.products.microsoft.dotnet.task;

import java.util.Map;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Task to run a custom msdeploy.exe command.
 */
public class CustomWebDeployTask extends AbstractIISTask {

    // logger for this class
    private static final Log log = LogFactory.getLog(CustomWebDeployTask.class);

    @Override
    protected Log getLog() {
        return CustomWebDeployTask.log;
    }

    public void runTask(Map<String, Object> jobParameterMap) throws Throwable {

        final String customCommand = getValueFromScope("customCommand", "", false);
        final String exitString = getValueFromScope("exitString", "Web Deploy Operation Completed.", true);
        // customCommand is appended verbatim after one space, so an empty value runs msdeploy.exe
        // with no arguments.
        final String command = "msdeploy.exe " + customCommand;

        try {
            final String scriptReturnValue = runMsCommandlineTask(command,
                    getTaskParameter("webDeployInstallPath", "C:\\Program Files\\IIS\\Microsoft Web Deploy V3"), exitString);
            getLog().info("Task output: \n" + scriptReturnValue);
        } catch (Exception e) {
            getLog().error(ExceptionUtils.getRootCauseMessage(e), e);
            // Rethrowing after logging keeps the failure visible to the caller instead of ending
            // the task as a success.
            throw e;
        }
    }
}
