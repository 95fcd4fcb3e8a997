/*
 * Replaces a server's server.xml under the Liberty user directory with a server.xml supplied
 * inside the deployment package. It first checks that the user directory and the existing
 * server.xml are present, so it never creates a file for a new server. When no
 * serverXmlRelativePath is set, the checks still run but nothing is copied.
 */
package com.jalvilia.rapiddeploy.plugins.products.ibm.libertyprofile.tasks;

import com.jalvilia.rapiddeploy.exceptions.RapidDeployException;
import com.jalvilia.rapiddeploy.orchestration.core.AbstractDeploymentTask;
import com.jalvilia.rapiddeploy.utilities.io.FileServices;

import java.io.File;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Task to copy server.xml from the application archive to the servers folder within the user folder in a WebSphere Liberty Profile directory structure.
 * 
 *
 */
public class DeployServerXmlConfigFileTask extends AbstractDeploymentTask {
    private static final Log log = LogFactory.getLog(DeployServerXmlConfigFileTask.class);

    @Override
    protected Log getLog() {
        return log;
    }

    public void runTask(final Map<String, Object> jobParameterMap) throws Throwable {
        // If hasRequiredTaskParams returns false, nothing happens and the task ends normally.
        if (hasRequiredTaskParams()) {
            final String serverXmlRelativePath = getValueFromScope("serverXmlRelativePath", "", true);
            // Without a targetServer value, the file of the server named defaultServer is the
            // target.
            final String targetServer = getValueFromScope("targetServer", "defaultServer", true);
            // Separators become the platform's; a null parameter stays null and fails the blank
            // check below.
            final String wlpUserDir = FilenameUtils.separatorsToSystem(getTaskParameterAsString("wlpUserDir"));
            final String wlpInstallDir = FilenameUtils.separatorsToSystem(getTaskParameterAsString("wlpInstallDir"));

            // Validate wlp user dir is set
            if (StringUtils.isBlank(wlpUserDir)) {
                throw new RapidDeployException("The WebSphere Liberty Profile user directory property (wlp.user.dir) must be set. Please set this property.");
            }

            final File wlpUserDirFolder = new File(wlpUserDir);

            // Validate wlp user dir exists
            if (!wlpUserDirFolder.exists()) {
                throw new RapidDeployException("The WebSphere Liberty Profile user directory (" + wlpUserDirFolder.getAbsolutePath() + ") does not exist.");
            }

            // The installation directory's mode is changed only on non-Windows systems; this task
            // does not otherwise use that directory.
            if (!isWindows()) {
                FileServices.changeModeUnix(wlpInstallDir, 755, false);
            }

            // The target is the user dir, servers, the target server and server.xml joined with
            // sep, for example servers/defaultServer/server.xml under the user dir.
            final File serverXmlFile = new File(wlpUserDir + sep + "servers" + sep + targetServer + sep + "server.xml");

            // Validate server.xml exists
            if (!serverXmlFile.exists()) {
                throw new RapidDeployException("The server.xml file does not exist in the server folder [" + serverXmlFile.getAbsolutePath() + "].");
            }

            if (StringUtils.isNotBlank(serverXmlRelativePath)) {

                // The source is resolved against the package root. Commons-io FileUtils.copyFile
                // overwrites the target, and a missing source stops the task rather than being
                // skipped.
                final File serverXmlDeployFile = new File(getArchiveRoot() + sep + serverXmlRelativePath);

                // Validate that file exists in deployment package
                if (serverXmlDeployFile.exists()) {
                    // Copy server.xml file from deployment archive to target location in WebSphere Liberty Profile installation
                    FileUtils.copyFile(serverXmlDeployFile, serverXmlFile);
                    this.getLog().info("Copied file: " + serverXmlDeployFile + " to " + serverXmlFile);
                } else {
                    throw new RapidDeployException("Unable to locate server.xml file in the archive: " + serverXmlDeployFile.getAbsolutePath());
                }
            }
        }
    }
}
