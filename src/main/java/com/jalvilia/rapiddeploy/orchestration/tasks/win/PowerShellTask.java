/*
 * Runs a single PowerShell command on Windows by prefixing it with a non-interactive PowerShell
 * invocation and passing the whole line to the OS command shell through the local script runner.
 * Environment variables in the command are replaced before it is logged and run; on other
 * platforms the task throws.
 */
package com.jalvilia.rapiddeploy.orchestration.tasks.win;

import com.jalvilia.rapiddeploy.orchestration.core.AbstractDeploymentTask;
import com.jalvilia.rapiddeploy.utilities.exec.LocalScriptRunner;
import com.jalvilia.rapiddeploy.utilities.os.OsUtils;

import java.util.ArrayList;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Purpose: Runs a PowerShell command.
 * Takes the command that would be executed, on the command line that will be executed.
 */
public class PowerShellTask extends AbstractDeploymentTask {
    private static final Log log = LogFactory.getLog(PowerShellTask.class);

    /**
     * Prefix used to run the command through PowerShell without input and without interaction.
     */
    private static final String POWERSHELL_COMMAND_PREFIX = "PowerShell -InputFormat none -NonInteractive -Command";

    @Override
    protected Log getLog() {
        return PowerShellTask.log;
    }

    public PowerShellTask() {
        // Without the command parameter, the task has nothing to run.
        getRequiredTaskParams().add(ControlConstants.COMMAND);
    }

    public void runTask(Map<String, Object> jobParameterMap) throws Throwable {
        String command = getTaskParameterAsString(ControlConstants.COMMAND);
        // Replacement happens before the log line, so the logged command is the one actually run.
        command = OsUtils.replaceEnvironmentVariables(command);

        if (isWindows()) {
            getLog().info("Task [ " + this.getTaskName() + " ]...Initiating PowerShell           : " + command + "...");

            ArrayList<String> commandExtension = new ArrayList<String>();
            commandExtension.add(OsUtils.getCommandShell());
            commandExtension.add(OsUtils.getCommandShellSwitch());
            // E.g. "Get-Service" becomes "PowerShell -InputFormat none -NonInteractive -Command
            // Get-Service", passed to the shell as one argument.
            commandExtension.add(POWERSHELL_COMMAND_PREFIX + " " + command);

            LocalScriptRunner.getInstance(getMaskedPasswordLog()).run(commandExtension.toArray(new String[commandExtension.size()]), true, null, getArchiveRoot(), null);

        } else {
            throw new Exception("Task only valid on Windows Platforms");
        }
    }

    private static class ControlConstants {

        public static final String COMMAND = "command";

    }
}
