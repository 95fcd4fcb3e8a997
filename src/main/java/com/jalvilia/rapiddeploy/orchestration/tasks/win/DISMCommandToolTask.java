/*
 * Runs dism.exe through the OS command shell on Windows, optionally wrapped in START /w. runTask
 * reads the options, command and arguments, joins the non-blank ones after "dism.exe", and runs
 * the line through the local script runner using the archive root. Non-blank output is stored
 * under the job parameter named by outputParameter, and "true" or "false" is stored under the one
 * named by outputResult; an exception also sets "false" before it is rethrown.
 */
package com.jalvilia.rapiddeploy.orchestration.tasks.win;

import com.jalvilia.rapiddeploy.exceptions.RapidDeployException;
import com.jalvilia.rapiddeploy.orchestration.core.AbstractDeploymentTask;
import com.jalvilia.rapiddeploy.utilities.exec.LocalScriptRunner;
import com.jalvilia.rapiddeploy.utilities.os.OsUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Purpose: Run the command-line application manager tool called DISM
 */
public class DISMCommandToolTask extends AbstractDeploymentTask {

    private static final Log log = LogFactory.getLog(DISMCommandToolTask.class);

    public DISMCommandToolTask() {
        // Required because the command output is stored under the job parameter whose name this
        // setting holds.
        getRequiredTaskParams().add(ControlConstants.OUTPUT_PARAMETER);
    }

    @Override
    protected Log getLog() {
        return log;
    }

    public void runTask(final Map<String, Object> jobParameters) throws Throwable {

        // Commons Lang treats values such as "true", "yes" or "on" (any case) as true; null or any
        // unrecognised value gives false.
        boolean userStartCommand = BooleanUtils.toBoolean(getTaskParameterAsString(ControlConstants.USER_START_COMMAND));
        String options = getTaskParameterAsString(ControlConstants.OPTIONS);
        String command = getTaskParameterAsString(ControlConstants.COMMAND);
        String arguments = getTaskParameterAsString(ControlConstants.ARGUMENTS);
        String outputParameter = getTaskParameterAsString(ControlConstants.OUTPUT_PARAMETER);
        String outputResult = getTaskParameterAsString(ControlConstants.OUTPUT_RESULT);

        if (!OsUtils.isWindows()) {
            throw new RapidDeployException("Cannot run the DISM Command-line Tool task on a non-windows platform");
        }

        List<String> argsArray = new ArrayList<String>();

        //Build the command
        StringBuffer commandString = new StringBuffer();

        // START /w makes cmd wait for the started program to finish before returning.
        if (userStartCommand) {
            commandString.append("START /w ");
        }
        commandString.append("dism.exe");

        // Parts are appended in a fixed order: options, command, arguments; e.g. "/Online",
        // "/Enable-Feature", "/FeatureName:X" gives "dism.exe /Online /Enable-Feature
        // /FeatureName:X".
        if (StringUtils.isNotBlank(options)) {
            commandString.append(" ").append(options);
        }

        if (StringUtils.isNotBlank(command)) {
            commandString.append(" ").append(command);
        }

        if (StringUtils.isNotBlank(arguments)) {
            commandString.append(" ").append(arguments);
        }


        //Add to the command line, already separated
        argsArray.add(OsUtils.getCommandShell());
        argsArray.add(OsUtils.getCommandShellSwitch());
        argsArray.add(commandString.toString());

        try {
            // The runner's response text decides the outcome: non-blank means success.
            String commandOutput = LocalScriptRunner.getInstance(getMaskedPasswordLog()).runEscapeResponse(argsArray.toArray(new String[argsArray.size()]), true, null, getArchiveRoot(), null);
            if (StringUtils.isNotBlank(commandOutput)) {
                getJobParams().put(outputParameter, commandOutput);
                getJobParams().put(outputResult, "true");
            } else {
                // Blank output leaves the output parameter unset and marks the result false.
                getJobParams().put(outputResult, "false");
            }

        } catch (Exception e) {
            // Sets the flag before rethrowing, so the job parameters show the failure while the
            // task still fails.
            getJobParams().put(outputResult, "false");
            throw e;
        }
    }

    private static class ControlConstants {

        public static final String USER_START_COMMAND = "userStartCommand";
        public static final String OPTIONS = "DISMOptions";
        public static final String COMMAND = "DISMCommand";
        public static final String ARGUMENTS = "DISMArguments";
        public static final String OUTPUT_PARAMETER = "outputParameter";
        public static final String OUTPUT_RESULT = "outputResult";

    }
}
