/*
 * Creates or changes an IIS application pool. The IIS server object builds the management command,
 * which runs from the server's base directory. A failure whose message contains the server's
 * "already exists" text is logged and treated as success, so repeating a create does not fail the
 * task.
 */
package com.jalvilia.rapiddeploy.plugins.products.microsoft.dotnet.task;

import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Task to manage IIS application pools.
 */
public class ManageIISApplicationPoolTask extends AbstractIISTask {

    private static final Log log = LogFactory.getLog(ManageIISApplicationPoolTask.class);

    @Override
    protected Log getLog() {
        return log;
    }

    public void runTask(Map<String, Object> jobParameterMap) throws Throwable {
        final String poolName = getValueFromScope("poolName", "", false);
        final String runtimeVersion = getValueFromScope("runtimeVersion", "", true);
        final String pipelineMode = getValueFromScope("pipelineMode", "", true);
        final String operation = getValueFromScope("operation", "", true);
        final String customParams = getValueFromScope("customParams", "", true);
        final String exitString = getValueFromScope("exitString", "IIS operation completed", true);

        // The first getIisServer call resolves and caches the server instance; the later calls in
        // this method reuse it.
        final String managePoolCommand = getIisServer().getIISAppPoolManagementCommand(poolName, runtimeVersion, pipelineMode,
                operation, customParams);

        // Logged at debug level only, so the full command appears only when debug logging is on.
        getLog().debug("Task [ " + getTaskName() + " ] command: " + managePoolCommand);

        try {
            final String scriptReturnValue = runMsCommandlineTask(managePoolCommand, getIisServer().getIISBaseDir(), exitString);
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
