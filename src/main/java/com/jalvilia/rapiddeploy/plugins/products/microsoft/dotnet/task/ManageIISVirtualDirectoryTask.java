/*
 * Creates or changes an IIS virtual directory. The IIS server object builds the management command
 * from the application name, path, physical path, operation and custom parameters, and the command
 * runs from the server's base directory. A failure whose message contains the server's "already
 * exists" text counts as success, so repeated runs do not fail the task.
 */
package com.jalvilia.rapiddeploy.plugins.products.microsoft.dotnet.task;

import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Task to manage IIS virtual directories.
 */
public class ManageIISVirtualDirectoryTask extends AbstractIISTask {

    private static final Log log = LogFactory.getLog(ManageIISVirtualDirectoryTask.class);

    @Override
    protected Log getLog() {
        return log;
    }

    public void runTask(Map<String, Object> jobParameterMap) throws Throwable {
        final String appName = getValueFromScope("appName", "", false);
        final String path = getValueFromScope("path", "", false);
        final String physicalPath = getValueFromScope("physicalPath", "", true);
        final String operation = getValueFromScope("operation", "", true);
        final String customParams = getValueFromScope("customParams", "", true);
        final String exitString = getValueFromScope("exitString", "IIS operation completed", true);

        // The first getIisServer call resolves and caches the server instance; the later calls
        // below reuse it.
        final String manageVDirCommands = getIisServer().getIISVirtualDirectoryManagementCommand(appName, path, physicalPath,
                operation, customParams);

        // Logged at debug level only, so the full command appears only when debug logging is on.
        getLog().debug("Task [ " + getTaskName() + " ] command: " + manageVDirCommands);

        try {
            final String scriptReturnValue = runMsCommandlineTask(manageVDirCommands, getIisServer().getIISBaseDir(), exitString);

            getLog().info("Task output: \n" + scriptReturnValue);

        } catch (Exception e) {

            // The match is a substring test on the exception message; when the server defines no
            // such text, every failure is rethrown.
            if ((getIisServer().getIISObjectDuplicatedError() != null)
                    && (e.getMessage().contains(getIisServer().getIISObjectDuplicatedError()))) {
                // object already exists message
                getLog().info("Object already exists, continue with execution");
            } else {
                throw e;
            }

        }

    }
}
