/*
 * Checks whether a Unix account exists by running the id command for the given user through the
 * platform shell. It records the outcome in two job parameters whose names are themselves task
 * parameters. The result parameter is set to "false" first and becomes "true", along with the
 * captured command text, only when the command prints something non-blank. On Windows the task
 * logs a warning and returns before touching either parameter.
 */
package com.jalvilia.rapiddeploy.orchestration.tasks.unix;

import com.jalvilia.rapiddeploy.exceptions.RapidDeployException;
import com.jalvilia.rapiddeploy.orchestration.core.AbstractDeploymentTask;
import com.jalvilia.rapiddeploy.utilities.exec.LocalScriptRunner;
import com.jalvilia.rapiddeploy.utilities.os.OsUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class CheckUserTask extends AbstractDeploymentTask {

    private static final Log log = LogFactory.getLog(CheckUserTask.class);

    public CheckUserTask() {
        getRequiredTaskParams().add("user");
        getRequiredTaskParams().add("outputTextParameter");
        getRequiredTaskParams().add("outputResultParameter");
    }

    @SuppressWarnings("unchecked")
    public void runTask(Map<String, Object> jobParameters) throws Throwable {

        // Nothing runs, and no job parameter is set, unless the base class reports all three
        // required parameters present.
        if (hasRequiredTaskParams()) {
            String user = getTaskParameterAsString("user");
            String outputTextParameter =
                    getTaskParameterAsString("outputTextParameter");
            String outputResultParameter =
                    getTaskParameterAsString("outputResultParameter");

            if (OsUtils.isWindows()) {
                log.warn("Not running the check user task on a windows platform");
                return;
            }
            // Set before the blank-user check, so a blank user leaves the result at "false" when
            // the exception is thrown.
            getJobParams().put(outputResultParameter, String.valueOf(false));

            if (StringUtils.isBlank(user)) {
                throw new RapidDeployException("The user parameter must not be empty.");
            }

            ArrayList<String> argsArray = new ArrayList<String>();
            StringBuffer commandString = new StringBuffer(OsUtils.getUnixExecutablePath("id"));
            // The user is then wrapped in single quotes, with each embedded quote turned into '\''
            // so the shell reassembles it; for example o'neil becomes 'o'\''neil'.
            commandString.append(" ");
            // Quote the user name so the shell treats it as a single literal argument
            commandString.append("'").append(user.replace("'", "'\\''")).append("'");

            // The whole command goes to the shell as one argument after the switch: the id path, a
            // space, then the quoted user.
            argsArray.add(OsUtils.getCommandShell());
            argsArray.add(OsUtils.getCommandShellSwitch());
            argsArray.add(commandString.toString());

            String commandOutput =
                    LocalScriptRunner.getInstance(getMaskedPasswordLog()).runEscapeResponse(
                            argsArray.toArray(new String[argsArray.size()]), true, null,
                            getArchiveRoot(), null);

            // Only non-blank output counts as success; blank or null output leaves the result at
            // "false" and the text parameter unset.
            if (StringUtils.isNotBlank(commandOutput)) {
                getJobParams().put(outputTextParameter, commandOutput);
                getJobParams().put(outputResultParameter, String.valueOf(true));
            }

        }
    }

    /**
     * Returns the keys of the two output parameters as a fixed-size list from Arrays.asList.
     */
    public List<String> getParamsIgnoredInReplacement() {
        List<String> ignoredParams = Arrays.asList(new String[]
                {
                        "outputTextParameter",
                        "outputResultParameter"
                });
        return ignoredParams;
    }
}
