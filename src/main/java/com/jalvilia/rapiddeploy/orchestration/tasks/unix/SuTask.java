/*
 * Runs one command as another Unix user by calling su through the command shell, and only when
 * this process runs as root. runTask reads and logs the user and command parameters, then checks
 * the platform, that su is present, both inputs and the current user, in that order. It then
 * builds a single command line and hands it to LocalScriptRunner. shellQuote keeps the user name
 * as one literal word inside that line.
 */
package com.jalvilia.rapiddeploy.orchestration.tasks.unix;

import com.jalvilia.rapiddeploy.orchestration.core.AbstractDeploymentTask;
import com.jalvilia.rapiddeploy.utilities.exec.LocalScriptRunner;
import com.jalvilia.rapiddeploy.utilities.os.OsUtils;

import java.util.ArrayList;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SuTask extends AbstractDeploymentTask {
	
	private static final Log log = LogFactory.getLog(SuTask.class);
	
	@Override
	protected Log getLog() {
		return log;
	}

    @SuppressWarnings("AccessOverridableMethodCalledInConstructor")
    public SuTask() {
        this.getRequiredTaskParams().add("command");
        this.getRequiredTaskParams().add("user");
    }

    public void runTask(Map<String, Object> jobParameterMap) throws Throwable {

        String user = this.getTaskParameterAsString("user");
        String command = this.getTaskParameterAsString("command");
        
        getLog().info("Task [ " + getTaskName() + " ]...Initiating su from user        : " + OsUtils.getUserName() + "...");
        getLog().info("Task [ " + getTaskName() + " ]...Initiating su to user          : " + user + "...");
        getLog().info("Task [ " + getTaskName() + " ]...Initiating su with command     : " + command + "...");

        if (this.isWindows()) {
            throw new Exception("Task only valid on Unix/Linux Platforms");

        }

        // A blank path for su means it was not found, and the task fails before touching the
        // inputs.
        if (StringUtils.isBlank(OsUtils.getUnixExecutablePath("su"))) {
            throw new Exception("su is not installed/executable on this server.");
        }

        if (user == null || "".equals(user.trim())) {
            throw new Exception("A target user must be entered.");
        }

        if (command == null || "".equals(command.trim())) {
            throw new Exception("Command cannot be empty.");
        }

        // Checked last, so a non-root caller still gets the earlier platform and input errors
        // first.
        if (!OsUtils.getUserName().equals("root")) {
            throw new Exception("su is only permitted for the root user.");
        }

        // The argument list becomes [shell, shell switch, su line], so the shell parses the whole
        // su line; for command "ls /tmp" and user "app" the line is su -c "ls /tmp" 'app'.
        final ArrayList<String> commandExtension = new ArrayList<String>();
        final StringBuffer commandString = new StringBuffer(OsUtils.getUnixExecutablePath("su"));

        commandString.append(" ");
        commandExtension.add(OsUtils.getCommandShell());
        commandExtension.add(OsUtils.getCommandShellSwitch());

        commandString.append("-c").append(" ");
        commandString.append("\"" + command + "\"");
        commandString.append(" " + shellQuote(user));
        commandExtension.add(commandString.toString());

        LocalScriptRunner.getInstance(this.getMaskedPasswordLog()).run(
                commandExtension.toArray(new String[commandExtension.size()]), true, null, this.getArchiveRoot(), null);

    }

    /**
     * Wraps the value in single quotes and turns each embedded quote into '"'"' (close, quoted
     * quote, reopen), so o'brien becomes 'o'"'"'brien' and the shell passes it to su as one word.
     */
    private static String shellQuote(final String value) {
        return "'" + value.replace("'", "'\"'\"'") + "'";
    }
}
