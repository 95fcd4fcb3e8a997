/*
 * Copies one application archive from the deployment package into a server's folder under the
 * Liberty user directory. The archive is either the file at applicationRelativePath inside the
 * package, or the first .ear or .war named after the application found there. The target is the
 * apps folder when specificConfigurationRequired is true and dropins otherwise. The force value is
 * passed, negated, to the copy.
 */
package com.jalvilia.rapiddeploy.plugins.products.ibm.libertyprofile.tasks;

import com.jalvilia.rapiddeploy.exceptions.RapidDeployException;
import com.jalvilia.rapiddeploy.orchestration.core.AbstractDeploymentTask;
import com.jalvilia.rapiddeploy.utilities.io.FileListFilter;
import com.jalvilia.rapiddeploy.utilities.io.FileServices;
import com.jalvilia.rapiddeploy.utilities.os.OsUtils;

import java.io.File;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Task to copy an application archive from the package to the apps or dropins folder of a server in a WebSphere Liberty Profile user directory.
 * 
 *
 */
public class DeployAppTask extends AbstractDeploymentTask {
    private static final Log log = LogFactory.getLog(DeployAppTask.class);
    private static final String DROPINS_FOLDER_NAME = "dropins";
    private static final String APPS_FOLDER_NAME = "apps";
    private static final String SERVERS_FOLDER_NAME = "servers";

    @Override
    protected Log getLog() {
        return log;
    }

    public void runTask(final Map<String, Object> jobParameterMap) throws Throwable {

        final String wlpUserDir = getTaskParameterAsString("wlpUserDir");
        final String wlpRoot = getTaskParameterAsString("wlpInstallDir");
        final String serverName = getTaskParameterAsString("serverName");
        // Boolean.valueOf is true only for the text 'true' in any case, so a missing or other
        // value selects dropins here and leaves force false below.
        final Boolean specificConfRequired = Boolean.valueOf(getTaskParameterAsString("specificConfigurationRequired"));
        final String applicationRelativePath = getTaskParameterAsString("applicationRelativePath");
        final Boolean force = Boolean.valueOf(getTaskParameterAsString("force"));

        final String targetAppFolder = ((specificConfRequired) ? APPS_FOLDER_NAME : DROPINS_FOLDER_NAME);

        // Get the deployment file
        File deploymentFile;
        // A relative path takes precedence over the name search; it is joined to the archive root
        // with the OS file separator.
        if (StringUtils.isNotBlank(applicationRelativePath)) {
            deploymentFile = new File(this.getArchiveRoot() + OsUtils.getFileSep() + applicationRelativePath);
        } else {
            // The pattern is the application name plus \.[ew]ar as a regular expression, so
            // application shop gives shop.ear or shop.war; only the first file returned is used.
            File[] deploymentfiles = FileServices.listFilesAsArray(new File(getArchiveRoot()), new FileListFilter(this.getApplication() + "\\.[ew]ar", true), true);

            if (deploymentfiles.length == 0) {
                throw new RapidDeployException("Unable to execute task as file '" + this.getApplication() + ".jar/war/ear/rar' does not exist in the package");
            }

            deploymentFile = deploymentfiles[0];
        }

        // This check covers both branches, since a relative path may name a file that is not
        // there.
        if (!deploymentFile.exists()) {
            throw new RapidDeployException("Unable to find deployment file: " + deploymentFile.getAbsolutePath());
        }

        // Validate wlp user dir is set
        if (StringUtils.isBlank(wlpUserDir)) {
            throw new RapidDeployException("The WebSphere Liberty Profile installation directory property (wlp.install.dir) must be set. Please set this property.");
        }

        final File wlpRootFolder = new File(wlpUserDir);

        // Validate wlp user dir exists
        if (!wlpRootFolder.exists()) {
            throw new RapidDeployException("The WebSphere Liberty Profile installation directory (" + wlpRootFolder.getAbsolutePath() + ") does not exist.");
        }

        // The mode change targets the wlpInstallDir parameter, while the copy below goes under
        // wlpUserDir.
        if (!isWindows()) {
            FileServices.changeModeUnix(wlpRoot, 755, false);
        }

        final StringBuilder appPath = new StringBuilder();
        // Builds user dir/servers/serverName/apps-or-dropins, for example
        // /opt/wlp/usr/servers/s1/dropins/; the archive keeps its package file name at the target.
        appPath.append(wlpRootFolder).append(OsUtils.getFileSep()).append(SERVERS_FOLDER_NAME).append(OsUtils.getFileSep()).append(serverName).append(OsUtils.getFileSep()).append(targetAppFolder)
                .append(OsUtils.getFileSep());
        final File targetServerDropinsFolder = new File(appPath + OsUtils.getFileSep() + deploymentFile.getName());

        // Copy file to appropriate location
        FileServices.copyFile(deploymentFile, targetServerDropinsFolder, !force);
    }
}
