/*
 * Shuts down, halts or reboots the local Unix or Linux host. runTask reads three boolean task
 * parameters and rejects Windows and hosts where no shutdown executable is found. It then builds
 * one command line: the prefix from setSudoForNonRootUser, the shutdown path and the chosen flags.
 * Finally it hands the command shell, its switch and that line to LocalScriptRunner, with the
 * environment from sudoEnvironment.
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

public class ShutdownTask extends AbstractDeploymentTask {
	private static final Log log = LogFactory.getLog(ShutdownTask.class);

	@Override
	protected Log getLog() {
		return log;
	}

    @SuppressWarnings("AccessOverridableMethodCalledInConstructor")
    public ShutdownTask() {
        // All three flags are registered as required task parameters, while sudoPassword, read
        // later, is not in this list.
        this.getRequiredTaskParams().add("reboot");
        this.getRequiredTaskParams().add("fast");
        this.getRequiredTaskParams().add("halt");
    }

    public void runTask(Map<String, Object> jobParameterMap) throws Throwable {

        // Boolean.valueOf gives true only for a case-insensitive "true", so any other text or a
        // null leaves the flag off.
        Boolean reboot = Boolean.valueOf(this.getTaskParameterAsString("reboot"));
        Boolean fast = Boolean.valueOf(this.getTaskParameterAsString("fast"));
        Boolean halt = Boolean.valueOf(this.getTaskParameterAsString("halt"));
        String sudoPassword = this.getTaskParameterAsString("sudoPassword");

        if (this.isWindows()) {
            throw new Exception("Task only valid on Unix/Linux Platforms");

        } else if (StringUtils.isBlank(OsUtils.getUnixExecutablePath("shutdown"))) {
            throw new Exception("Cannot find shutdown command on this server.");
        }

        this.getLog().info("Task [ " + this.getTaskName() + " ]...Initiating Shutdown reboot                : " + reboot + "...");
        this.getLog().info("Task [ " + this.getTaskName() + " ]...Initiating Shutdown fast                  : " + fast + "...");
        this.getLog().info("Task [ " + this.getTaskName() + " ]...Initiating Shutdown halt                  : " + halt + "...");

        StringBuffer commandString = new StringBuffer();
        commandString = this.setSudoForNonRootUser(commandString, sudoPassword);

        final ArrayList<String> commandExtension = new ArrayList<String>();
        commandString.append(OsUtils.getUnixExistsPath("shutdown"));
        commandString.append(" ");
        // The whole command goes in as one string after the shell switch, so the shell splits the
        // path and flags on their spaces.
        commandExtension.add(OsUtils.getCommandShell());
        commandExtension.add(OsUtils.getCommandShellSwitch());

        if (reboot) {
            commandString.append("-r").append(" ");
        }

        if (halt) {
            commandString.append("-h").append(" ");
        }

        // The fast flag depends on the platform: -F on AIX, -f on Linux, and nothing on any other
        // Unix. For example, reboot and fast on Linux give the shutdown path followed by "-r -f "
        // after any sudo prefix.
        if (fast) {
            if (this.isAix()) {
                commandString.append("-F").append(" ");
            }
            if (this.isLinux()) {
                commandString.append("-f").append(" ");
            }
        }
        commandExtension.add(commandString.toString());

        LocalScriptRunner.getInstance(this.getMaskedPasswordLog()).run(
                commandExtension.toArray(new String[commandExtension.size()]), true, sudoEnvironment(null, sudoPassword), this.getArchiveRoot(), null);

    }
}
