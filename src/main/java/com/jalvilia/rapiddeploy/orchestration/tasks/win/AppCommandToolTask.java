/*
 * Runs the appcmd command-line tool through the OS command shell on Windows. runTask reads the
 * task parameters, fails on other platforms or when the base path does not exist, and joins the
 * non-blank command, object type, identifier and parameters into one "appcmd ..." string. The
 * local script runner executes it, and the result is written back into the job parameters:
 * non-blank output goes under the key named by outputParameter, and "true" or "false" goes under
 * the key named by outputResult.
 */
package com.jalvilia.rapiddeploy.orchestration.tasks.win;

import com.jalvilia.rapiddeploy.domain.file.File;
import com.jalvilia.rapiddeploy.exceptions.RapidDeployException;
import com.jalvilia.rapiddeploy.orchestration.core.AbstractDeploymentTask;
import com.jalvilia.rapiddeploy.utilities.exec.LocalScriptRunner;
import com.jalvilia.rapiddeploy.utilities.os.OsUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Purpose: Run the command-line application manager tool called AppCmd
 */
public class AppCommandToolTask extends AbstractDeploymentTask {

    private static final Log log = LogFactory.getLog(AppCommandToolTask.class);

    public AppCommandToolTask() {
        // The output parameter is required because runTask uses its value as the job parameter key
        // for the command output.
        getRequiredTaskParams().add(ControlConstants.OUTPUT_PARAMETER);
    }

    @Override
    protected Log getLog() {
        return AppCommandToolTask.log;
    }

    public void runTask(final Map<String, Object> jobParameters) throws Throwable {
        // Falls back to DEFAULT_BASE_PATH when the task does not set basePath.
        String basePath = getTaskParameter(ControlConstants.BASE_PATH, ControlConstants.DEFAULT_BASE_PATH);
        String command = getTaskParameterAsString(ControlConstants.COMMAND);
        String objectType = getTaskParameterAsString(ControlConstants.OBJECT_TYPE);
        String identifier = getTaskParameterAsString(ControlConstants.IDENTIFIER);
        String paramenters = getTaskParameterAsString(ControlConstants.PARAMETERS);
        String outputParameter = getTaskParameterAsString(ControlConstants.OUTPUT_PARAMETER);
        String outputResult = getTaskParameterAsString(ControlConstants.OUTPUT_RESULT);

        if (!OsUtils.isWindows()) {
            throw new RapidDeployException("Cannot run the AppCmd Command-line Tool task on a non-windows platform");
        }

        // Uses the domain File type imported above, not java.io.File; the existence check runs
        // before any command is built.
        File    cmdBasePath = new File(basePath);
        if (!cmdBasePath.exists()) {
            throw new RapidDeployException("Cannot run the AppCmd Command-line Tool task, base path [" + basePath + "] does not exist.");
        }

        List<String> argsArray = new ArrayList<String>();

        //Build the command
        StringBuffer commandString = new StringBuffer("appcmd");

        // Blank parts are skipped, so no extra spaces appear; e.g. command "list", objectType
        // "site", blank identifier, parameters "/name:Default" gives "appcmd list site
        // /name:Default".
        if (StringUtils.isNotBlank(command)) {
            commandString.append(" ").append(command);
        }

        if (StringUtils.isNotBlank(objectType)) {
            commandString.append(" ").append(objectType);
        }

        if (StringUtils.isNotBlank(identifier)) {
            commandString.append(" ").append(identifier);
        }

        if (StringUtils.isNotBlank(paramenters)) {
            commandString.append(" ").append(paramenters);
        }

        //Add to the command line, already separated
        argsArray.add(OsUtils.getCommandShell());
        argsArray.add(OsUtils.getCommandShellSwitch());
        argsArray.add(commandString.toString());

        try {
            // The runner's response is the only success signal; it is checked for blankness rather
            // than parsed.
            String commandOutput = LocalScriptRunner.getInstance(getMaskedPasswordLog()).runEscapeResponse(argsArray.toArray(new String[argsArray.size()]), true, null, basePath, null);
            if (StringUtils.isNotBlank(commandOutput)) {
                getJobParams().put(outputParameter, commandOutput);
                getJobParams().put(outputResult, "true");
            } else {
                // Blank output counts as a failed run, and the output parameter is left unset.
                getJobParams().put(outputResult, "false");
            }

        } catch (Exception e) {
            // Records the failure in the job parameters before rethrowing, so the flag is set even
            // though the task still fails.
            getJobParams().put(outputResult, "false");
            throw e;
        }
    }

    /**
     * Task parameter keys read by runTask, plus the default base path.
     */
    private static class ControlConstants {

        public static final String BASE_PATH = "basePath";
        public static final String COMMAND = "command";
        public static final String OBJECT_TYPE = "objectType";
        public static final String IDENTIFIER = "identifier";
        public static final String PARAMETERS = "parameters";
        public static final String OUTPUT_PARAMETER = "outputParameter";
        public static final String OUTPUT_RESULT = "outputResult";
        public static final String DEFAULT_BASE_PATH = "%SystemRoot%\\\\System32\\\\inetsrv";

    }
}
