/*
 * Runs a shell command through sudo on a Unix or Linux host, optionally as a given user or group.
 * Any non-blank output is stored in the job parameters under the name held in outputParameter.
 * runTask checks the platform and that sudo is present, then builds one command string and runs it
 * as the single argument after the command shell switch. The password travels only in the
 * SUDO_PASSWORD environment variable handed to LocalScriptRunner.
 */
package com.jalvilia.rapiddeploy.orchestration.tasks.unix;

import com.jalvilia.rapiddeploy.orchestration.core.AbstractDeploymentTask;
import com.jalvilia.rapiddeploy.utilities.exec.LocalScriptRunner;
import com.jalvilia.rapiddeploy.utilities.os.OsUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SudoTask extends AbstractDeploymentTask {
	private static final Log log = LogFactory.getLog(SudoTask.class);

	@Override
	protected Log getLog() {
		return log;
	}

    @SuppressWarnings("AccessOverridableMethodCalledInConstructor")
    public SudoTask() {
        // Only command is registered as required; user, group, password and outputParameter are
        // all optional.
        this.getRequiredTaskParams().add("command");
    }

    public void runTask(final Map<String, Object> jobParameterMap) throws Throwable {

        final String user = this.getTaskParameterAsString("user");
        final String group = this.getTaskParameterAsString("group");
        final String command = this.getTaskParameterAsString("command");
        final String password = getValueFromScope("password", StringUtils.EMPTY, true);
        final String outputParameter = String.valueOf(this.getTaskParameterAsString("outputParameter"));

        if (this.isWindows()) {
            throw new Exception("Task only valid on Unix/Linux Platforms");

        } else if (StringUtils.isBlank(OsUtils.getUnixExecutablePath("sudo"))) {
            throw new Exception("sudo is not installed/executable on this server.");
        } else {
            this.getLog().info("Task [ " + this.getTaskName() + " ]...Initiating Sudo with command           : " + command + "...");
            this.getLog().info("Task [ " + this.getTaskName() + " ]...Initiating Sudo with user           : " + user + "...");
            this.getLog().info("Task [ " + this.getTaskName() + " ]...Initiating Sudo with group           : " + group + "...");
                
            final ArrayList<String> argsArray = new ArrayList<String>();
            StringBuffer commandString = new StringBuffer();

            // Feed the password to sudo through stdin, with the shell builtin echo reading it from
            // the environment, so the password is an argument of neither the shell nor any process
            if (StringUtils.isNotBlank(password)) {
                final String echoPath = "echo";
                commandString.append(echoPath);
                commandString.append(" ");
                commandString.append("\"$SUDO_PASSWORD\"");
                commandString.append(" | ");
            }

            final String sudoPath = OsUtils.getUnixExecutablePath("sudo");
            if (StringUtils.isBlank(sudoPath)) {
                throw new Exception("Non-root user and sudo path not found.");
            }

            commandString.append(sudoPath);

            // With a password, -S makes sudo read it from the piped stdin. Without one, -n makes
            // sudo fail at once instead of waiting for a prompt that nobody can answer.
            if (StringUtils.isNotBlank(password)) {
                commandString.append(" -S ");
            } else {
                commandString.append(" -n ");
            }

            if (StringUtils.isNotBlank(user)) {
                // User and group pass through shellQuote so the shell sees each as a single word.
                // The command appended below is not quoted, so the shell parses it exactly as
                // written.
                commandString.append("-u" + " " + shellQuote(user)).append(" ");
            }

            if (StringUtils.isNotBlank(group)) {
                commandString.append("-g" + " " + shellQuote(group)).append(" ");
            }

            commandString.append(command);

            argsArray.add(OsUtils.getCommandShell());
            argsArray.add(OsUtils.getCommandShellSwitch());
            argsArray.add(commandString.toString());

        
            // The environment map is the one place the password is supplied, and it fills the
            // "$SUDO_PASSWORD" reference in the echo step above.
            final String commandOutput = LocalScriptRunner.getInstance(this.getMaskedPasswordLog()).runEscapeResponse(argsArray.toArray(new String[argsArray.size()]), true, Collections.singletonMap("SUDO_PASSWORD", password),
                    this.getArchiveRoot(), null);

            // Blank output writes nothing, so any value already under that key stays as it was.
            if (StringUtils.isNotBlank(commandOutput)) {
                this.getJobParams().put(outputParameter, commandOutput);
            }
        }

    }

    /**
     * Lists outputParameter as excluded from replacement, since its value is the key name under
     * which output is stored.
     */
    public List<String> getParamsIgnoredInReplacement() {
        return Arrays.asList(new String[]
            {"outputParameter"});
    }

    /**
     * Wraps the value in single quotes and turns each embedded quote into '"'"'. That closes the
     * quote, adds a double-quoted single quote and reopens it, so a'b becomes 'a'"'"'b'.
     */
    private static String shellQuote(final String value) {
        return "'" + value.replace("'", "'\"'\"'") + "'";
    }
}
