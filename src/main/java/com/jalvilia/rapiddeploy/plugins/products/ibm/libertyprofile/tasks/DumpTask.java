/*
 * Runs the Liberty server script with the dump action for one server, optionally passing --include
 * and --archive options. The script is found under the installation's bin folder and made
 * executable outside Windows. It runs through the system shell from its own directory, with nohup
 * in front on non-Windows systems. The archive path is quoted so that paths with spaces reach the
 * script intact.
 */
package com.jalvilia.rapiddeploy.plugins.products.ibm.libertyprofile.tasks;

import com.jalvilia.rapiddeploy.exceptions.RapidDeployException;
import com.jalvilia.rapiddeploy.orchestration.core.AbstractDeploymentTask;
import com.jalvilia.rapiddeploy.utilities.exec.LocalScriptRunner;
import com.jalvilia.rapiddeploy.utilities.io.FileServices;
import com.jalvilia.rapiddeploy.utilities.os.OsUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DumpTask extends AbstractDeploymentTask {
    private static final Log log = LogFactory.getLog(DumpTask.class);

    @Override
    protected Log getLog() {
        return log;
    }

    public void runTask(final Map<String, Object> jobParameterMap) throws Throwable {
        if (hasRequiredTaskParams()) {
            // Both options default to empty, which leaves them out of the command.
            final String include = getValueFromScope("include", "", true);
            String archive = getValueFromScope("archive", "", true);
            // Separators are converted to the platform's form before the blank and existence
            // checks run.
            final String wlpInstallDir = FilenameUtils.separatorsToSystem(getTaskParameterAsString("wlpInstallDir"));
            final String serverName = getTaskParameterAsString("serverName");

            if (StringUtils.isBlank(wlpInstallDir)) {
                throw new RapidDeployException("The WebSphere Liberty Profile installation directory property (wlp.install.dir) must be set. Please set this property.");
            }

            final File wlpRootFolder = new File(wlpInstallDir);

            if (!wlpRootFolder.exists()) {
                throw new RapidDeployException("The WebSphere Liberty Profile installation directory (" + wlpRootFolder.getAbsolutePath() + ") does not exist.");
            }

            String scriptPath;

            if (isWindows()) {
                scriptPath = OsUtils.deriveFilePathFromPath(wlpRootFolder, "bin", "server.bat");
            } else {
                scriptPath = OsUtils.deriveFilePathFromPath(wlpRootFolder, "bin", "server");
                // Only a script that was found has its mode changed; a null path falls through to
                // the error below.
                if (scriptPath != null) {
                    FileServices.changeModeUnix(scriptPath, 755, false);
                }
            }

            if (scriptPath == null) {
                throw new RapidDeployException("No server script found for WebSphere Liberty Profile path: " + wlpInstallDir);
            }

            // Grab ScriptPath folder
            final String scriptDirectory = new File(scriptPath).getParent();

            final ArrayList<String> commandExtension = new ArrayList<String>();
            commandExtension.add(OsUtils.getCommandShell());
            commandExtension.add(OsUtils.getCommandShellSwitch());

            // Build dump command
            final StringBuilder sb = new StringBuilder();
            // For example, a script at /opt/wlp/bin/server with server s1 and include heap gives
            // "/opt/wlp/bin/server" dump s1 --include=heap.
            sb.append("\"" + scriptPath + "\" dump ");

            sb.append(serverName);

            if (StringUtils.isNotBlank(include)) {
                sb.append(" ");
                sb.append("--include=" + include);
            }

            if (StringUtils.isNotBlank(archive)) {
                // On Windows, quote every path segment containing spaces
                if (OsUtils.isWindows()) {
                    // Only segments containing spaces are quoted. C:\My Dumps\d.zip becomes C:/"My
                    // Dumps"/d.zip, with forward slashes from separatorsToUnix and the loop's
                    // trailing slash removed below.
                    String returnPath = new String();
                    final String absolutePath = FilenameUtils.separatorsToUnix(new File(archive).getAbsolutePath());
                    final String[] dirs = absolutePath.split("/");
                    for (String dir : dirs) {
                        if (dir.contains(" ")) {
                            dir = "\"" + dir + "\"";
                        }
                        returnPath += dir + "/";
                    }

                    // Removes the single slash the loop appended after the last segment.
                    archive = returnPath.substring(0, returnPath.length() - 1);
                } else {
                    // Elsewhere the whole path is quoted as given, without being made absolute.
                    archive = "\"" + archive + "\"";
                }
                sb.append(" ");
                sb.append("--archive=" + archive);
            }

            // Same layout as the create task: shell, switch, then the full command string, with
            // nohup in front outside Windows.
            if (isNotWindows()) {
                commandExtension.add(OsUtils.getUnixExecutablePath("nohup") + " " + sb.toString());
            } else {
                commandExtension.add(sb.toString());
            }

            // Run the command in the correct script directory
            LocalScriptRunner.getInstance(this.getMaskedPasswordLog()).run(commandExtension.toArray(new String[commandExtension.size()]), true, getTaskEntries(TYPE_VARIABLE),
                    scriptDirectory);
        }
    }
}
