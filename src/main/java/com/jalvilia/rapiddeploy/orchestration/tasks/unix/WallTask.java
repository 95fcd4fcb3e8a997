/*
 * Sends a message to logged-in terminals by running wall through the command shell. runTask checks
 * the platform, and on Mac the message must be the path of a readable file. It then checks that
 * wall exists and that the message is not blank, and passes a single wall command line to
 * LocalScriptRunner.
 */
package com.jalvilia.rapiddeploy.orchestration.tasks.unix;

import com.jalvilia.rapiddeploy.orchestration.core.AbstractDeploymentTask;
import com.jalvilia.rapiddeploy.utilities.exec.LocalScriptRunner;
import com.jalvilia.rapiddeploy.utilities.os.OsUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class WallTask extends AbstractDeploymentTask {
	private static final Log log = LogFactory.getLog(WallTask.class);

	@Override
	protected Log getLog() {
		return log;
	}

    /**
     * Set only on Mac, to the message taken as a file path, and used only for the readability
     * check.
     */
    private File mesgFile;

    @SuppressWarnings("AccessOverridableMethodCalledInConstructor")
    public WallTask() {
        this.getRequiredTaskParams().add("message");
    }

    public void runTask(Map<String, Object> jobParameterMap) throws Throwable {

        String message = this.getTaskParameterAsString("message");

        this.getLog().info("Task [ " + this.getTaskName() + " ]...Initiating wall with message     : " + message + "...");

        if (this.isWindows()) {
            throw new Exception("Task only valid on Unix/Linux Platforms");
        } else if (this.isMac()) {
            // On Mac the message text is read as a path, so "/tmp/notice.txt" passes only if that
            // file is readable; the same text is then given to wall as its argument.
            mesgFile = new File(message);
            if (!mesgFile.canRead()) {
                throw new Exception("wall message must point to a file on Mac.");
            }
        }

        if (StringUtils.isBlank(OsUtils.getUnixExecutablePath("wall"))) {
            throw new Exception("wall is not installed/executable on this server.");
        }

        if (message == null || "".equals(message.trim())) {
            throw new Exception("Message cannot be empty.");
        }

        final ArrayList<String> commandExtension = new ArrayList<String>();
        // The line is wall's path, two spaces, then the message unquoted, so the shell splits it
        // into words before wall receives them.
        final StringBuffer commandString = new StringBuffer(OsUtils.getUnixExecutablePath("wall"));

        commandString.append(" ");
        commandExtension.add(OsUtils.getCommandShell());
        commandExtension.add(OsUtils.getCommandShellSwitch());

        commandString.append(" ").append(message);
        commandExtension.add(commandString.toString());

        // The runner executes [shell, shell switch, wall line] with the archive root as its
        // directory argument.
        LocalScriptRunner.getInstance(this.getMaskedPasswordLog()).run(
                commandExtension.toArray(new String[commandExtension.size()]), true, null, this.getArchiveRoot(), null);

    }
}
