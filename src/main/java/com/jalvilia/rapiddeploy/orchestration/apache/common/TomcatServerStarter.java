/*
 * Starts a local Tomcat by running its startup script through the OS command shell, then pauses
 * for ten seconds. The install path must be non-null and must exist, otherwise an unchecked
 * RapidDeployException is thrown. The script is bin/startup.sh on non-Windows hosts and
 * bin/catalina.bat on Windows, and a missing script is rejected too. The command goes to
 * LocalScriptRunner together with the script's bin folder and the text Server startup in.
 */
package com.jalvilia.rapiddeploy.orchestration.apache.common;

import com.jalvilia.rapiddeploy.exceptions.CommandExecutionException;
import com.jalvilia.rapiddeploy.exceptions.CommandInvocationException;
import com.jalvilia.rapiddeploy.exceptions.RapidDeployException;
import com.jalvilia.rapiddeploy.utilities.exec.LocalScriptRunner;
import com.jalvilia.rapiddeploy.utilities.os.OsUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class TomcatServerStarter {

    private static final Log log = LogFactory.getLog(TomcatServerStarter.class);

    public void startTomcatServer(final String installPath, final boolean isNotWindows)
            throws CommandExecutionException, CommandInvocationException, InterruptedException {
        log.info("Initiating Start with path          : " + installPath + "...");
        if (installPath == null) {
            throw new RapidDeployException("The installationPath property cannot be null. Please set this property");
        }

        final File installPathFile = new File(installPath);
        if (!installPathFile.exists()) {
            throw new RapidDeployException("The directory or file: " + installPathFile.getAbsolutePath() + " does not exist.");
        }
        final String scriptPath;

        if (isNotWindows) {
            // A null result from deriveFilePathFromPath is rejected below, before any command is
            // built.
            scriptPath = OsUtils.deriveFilePathFromPath(installPathFile, "bin","startup.sh");
        }else{
            scriptPath = OsUtils.deriveFilePathFromPath(installPathFile, "bin", "catalina.bat");

        }
        if (scriptPath == null) {
            throw new RapidDeployException("No bin" + OsUtils.getFileSep() + "startup." + OsUtils.getCommandExtension() + " found for path: " + installPathFile.getAbsolutePath());
        }
        final String scriptDirectory = new File(scriptPath).getParent();

        final ArrayList<String> command = new ArrayList<String>();
        command.add(OsUtils.getCommandShell());
        command.add(OsUtils.getCommandShellSwitch());
        if (isNotWindows){
            // nohup lets Tomcat outlive the launching shell, and the quotes keep a path with
            // spaces as one word, as in nohup "/opt/my tomcat/bin/startup.sh".
            command.add(OsUtils.getUnixExecutablePath("nohup") + " " + "\"" + scriptPath + "\"");
        }else{
            // START /B launches catalina.bat run without opening a new console window, and START
            // returns without waiting, while Tomcat keeps running.
            command.add("\"START /MIN /B "+scriptPath+" run\"");        }

        LocalScriptRunner.getInstance(log).run(command.toArray(new String[command.size()]), true, new HashMap<String, String>(), scriptDirectory, "Server startup in");
        log.info("Server stablisation.");
        // A fixed ten-second wait gives the server time to settle before callers continue; it is
        // not a readiness check.
        Thread.sleep(10000);
        log.info("Complete");
    }
}
