/*
 * Stops a local Tomcat by running its shutdown script through the OS command shell and then
 * waiting ten seconds. The install path is checked for null and for existence first, with an
 * unchecked RapidDeployException on failure. The script is bin/shutdown.sh on non-Windows hosts
 * and bin/catalina.bat on Windows, and the call also fails if the script is not found. Unlike the
 * startup path, no nohup or START wrapper is used and no extra text is passed to
 * LocalScriptRunner.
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

public class TomcatServerStoper {

    private static final Log log = LogFactory.getLog(TomcatServerStoper.class);

    public void stopTomcatServer(final String installPath, final boolean isNotWindows)
            throws CommandExecutionException, CommandInvocationException, InterruptedException {
        log.info("Initiating Stop with path          : " + installPath + "...");
        if (installPath == null) {
            throw new RapidDeployException("The installationPath property cannot be null. Please set this property");
        }

        final File installPathFile = new File(installPath);
        if (!installPathFile.exists()) {
            throw new RapidDeployException("The directory or file: " + installPathFile.getAbsolutePath() + " does not exist.");
        }
        final String scriptPath;

        if (isNotWindows) {
            scriptPath = OsUtils.deriveFilePathFromPath(installPathFile, "bin", "shutdown.sh");
        }else{
            scriptPath = OsUtils.deriveFilePathFromPath(installPathFile, "bin", "catalina.bat");

        }
        if (scriptPath == null) {
            throw new RapidDeployException("No bin" + OsUtils.getFileSep() + "shutdown." + OsUtils.getCommandExtension() + " found for path: " + installPathFile.getAbsolutePath());
        }
        final String scriptDirectory = new File(scriptPath).getParent();

        final ArrayList<String> command = new ArrayList<String>();
        command.add(OsUtils.getCommandShell());
        command.add(OsUtils.getCommandShellSwitch());
        if (isNotWindows) {
            command.add(scriptPath);
        }else{
            // On Windows the stop argument tells catalina.bat to shut the server down, as in
            // C:\tomcat\bin\catalina.bat stop.
            command.add(scriptPath+" stop");
        }
        LocalScriptRunner.getInstance(log).run(command.toArray(new String[command.size()]), true, new HashMap<String, String>(), scriptDirectory);
        log.info("Server stablisation.");
        // The ten-second pause gives the JVM time to finish shutting down before callers proceed;
        // it does not confirm that it has.
        Thread.sleep(10000);
        log.info("Complete");
    }
}
