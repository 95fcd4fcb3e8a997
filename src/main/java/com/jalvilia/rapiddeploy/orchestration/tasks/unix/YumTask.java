/*
 * Runs a yum command non-interactively on a Linux host, optionally verbose and behind the prefix
 * from setSudoForNonRootUser. Any non-blank output is stored in the job parameters under the name
 * held in outputParameter. The full command line goes to LocalScriptRunner as one string after the
 * command shell switch, together with the environment from sudoEnvironment.
 */
package com.jalvilia.rapiddeploy.orchestration.tasks.unix;

import com.jalvilia.rapiddeploy.orchestration.core.AbstractDeploymentTask;
import com.jalvilia.rapiddeploy.utilities.exec.LocalScriptRunner;
import com.jalvilia.rapiddeploy.utilities.os.OsUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class YumTask extends AbstractDeploymentTask {
	private static final Log log = LogFactory.getLog(YumTask.class);

	@Override
	protected Log getLog() {
		return log;
	}

    @SuppressWarnings("AccessOverridableMethodCalledInConstructor")
    public YumTask() {
        this.getRequiredTaskParams().add("command");
    }

    public void runTask(Map<String, Object> jobParameterMap) throws Throwable {

        final String command = this.getTaskParameterAsString("command");
        Boolean verbose = Boolean.valueOf(this.getTaskParameterAsString("verbose"));
        final String sudoPassword = this.getTaskParameterAsString("sudoPassword");

        final String outputParameter = String.valueOf(this.getTaskParameterAsString("outputParameter"));

        if (!OsUtils.isLinux()) {
            throw new Exception("Task only valid on Linux Platforms");

        } else {
            final ArrayList<String> argsArray = new ArrayList<String>();
            StringBuffer commandString = new StringBuffer();
            commandString = this.setSudoForNonRootUser(commandString, sudoPassword);

            commandString.append(OsUtils.getUnixExistsPath("yum"));
            // -y answers yes to every yum prompt, since nobody can answer one while the task runs.
            commandString.append(" -y ");

            // verbose is true only for a case-insensitive "true". For example, command "install
            // pkg" with verbose set gives the yum path followed by -y -v install pkg.
            if (verbose) {
                commandString.append(" -v ");
            }

            // The command is appended unquoted, so the shell parses it as written, including any
            // further options.
            commandString.append(command);

            this.getLog().info(
                    "Task [ " + this.getTaskName() + " ]...Initiating Yum            : " + commandString.toString()
                    + "...");
            argsArray.add(OsUtils.getCommandShell());
            argsArray.add(OsUtils.getCommandShellSwitch());
            argsArray.add(commandString.toString());

            final String commandOutput = LocalScriptRunner.getInstance(this.getMaskedPasswordLog()).runEscapeResponse(argsArray.toArray(new String[argsArray.size()]), true, sudoEnvironment(null, sudoPassword), this.getArchiveRoot(), null);
            // Blank output writes nothing, leaving any earlier value under that key in place.
            if (StringUtils.isNotBlank(commandOutput)) {
                this.getJobParams().put(outputParameter, commandOutput);
            }
        }

    }

    /**
     * Lists outputParameter as excluded from replacement, since its value names the job parameter
     * that receives the output.
     */
    public List<String> getParamsIgnoredInReplacement() {
        return Arrays.asList(new String[]
            {"outputParameter"});
    }
}
