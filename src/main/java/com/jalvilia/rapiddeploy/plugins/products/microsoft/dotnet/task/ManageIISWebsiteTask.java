/*
 * Builds IIS website commands from the scope values for site name, bindings, physical path,
 * application pool, operation, custom parameters and exit string, using the IIS server object.
 * Each command is run in order from the IIS base directory with runMsCommandlineTask, and its
 * output is logged at info. An exception whose message contains the server's duplicated-object
 * text counts as already done and execution continues. Other exceptions propagate and abort the
 * remaining commands.
 */
package com.jalvilia.rapiddeploy.plugins.products.microsoft.dotnet.task;

import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Task to manage IIS websites.
 */
public class ManageIISWebsiteTask extends AbstractIISTask {

    private static final Log log = LogFactory.getLog(ManageIISWebsiteTask.class);

    @Override
    protected Log getLog() {
        return log;
    }

    public void runTask(Map<String, Object> jobParameterMap) throws Throwable {
        final String siteName = getValueFromScope("siteName", "", false);
        final String bindings = getValueFromScope("bindings", "", true);
        final String physicalPath = getValueFromScope("physicalPath", "", true);
        final String applicationPool = getValueFromScope("applicationPool", "", true);
        final String operation = getValueFromScope("operation", "", true);
        final String customParams = getValueFromScope("customParams", "", true);
        final String exitString = getValueFromScope("exitString", "IIS operation completed", true);

        final List<String> manageSiteCommands = getIisServer().getIISSiteManagementCommand(siteName, bindings, physicalPath,
                applicationPool, operation, customParams);

        // The message shows at most the first two commands, separated by a space; longer lists are
        // cut off in this log line.
        getLog().debug(
                "Task [ " + getTaskName() + " ] command: " + manageSiteCommands.get(0)
                        + (manageSiteCommands.size() > 1 ? " " + manageSiteCommands.get(1) : ""));

        for (final String command : manageSiteCommands) {
            try {
                final String scriptReturnValue = runMsCommandlineTask(command, getIisServer().getIISBaseDir(), exitString);

                getLog().info("Task output: \n" + scriptReturnValue);
            } catch (Exception e) {

                // A null duplicated-object marker disables the tolerance, so any failure is
                // rethrown. For example, when a site already exists and the exception message
                // includes the marker, only an info line is written and the next command runs.
                if ((getIisServer().getIISObjectDuplicatedError() != null)
                        && (e.getMessage().contains(getIisServer().getIISObjectDuplicatedError()))) {
                    // object already exists message
                    getLog().info("Object already exists, continue with execution");
                } else {
                    // Propagating here leaves the commands after the failing one unexecuted.
                    throw e;
                }

            }
        }
    }

}
