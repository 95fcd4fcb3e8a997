/*
 * Installs or uninstalls, on Windows only, each package file under the archive root whose name
 * matches a regex, using the platform installer executable supplied by the base class. runTask
 * copies the task's property entries into the job parameters and continues only when the install
 * path parameter is present; otherwise it logs an error and returns. It then configures the
 * executable's starting directory, log file and mode, fills INSTALLDIR if it is absent, passes the
 * task's variable entries as environment variables, and calls installPackage once per package. The
 * installer log is written to the task log afterwards, even when an install throws.
 */
package com.jalvilia.rapiddeploy.orchestration.tasks.binary.installers;

import com.jalvilia.rapiddeploy.orchestration.binary.AbstractPlatformInstallerTask;
import com.jalvilia.rapiddeploy.utilities.io.FileListFilter;
import com.jalvilia.rapiddeploy.utilities.io.FileServices;

import java.io.File;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Purpose: Install Binary MSI packages
 * <p/>
 */
public class MsiInstallerTask extends AbstractPlatformInstallerTask {
    public static final String BINARIES_DIR = "binaryInstall";
    private static final Log log = LogFactory.getLog(MsiInstallerTask.class);

    //DO NOT initialize these objects here, only data type
    String[] directoryPaths;
    /**
     * Set on each runTask call from the task's "mode" parameter, falling back to "install"; it
     * decides which flag is passed to installPackage.
     */
    String installMode;

    public MsiInstallerTask() {
        // Without the install path parameter, hasRequiredTaskParams fails and runTask only logs an
        // error.
        getRequiredTaskParams().add(ControlConstants.INSTALL_PATH_OVERRIDE);
    }

    protected Log getLog() {
        return log;
    }

    @Override
    public void runTask(Map<String, Object> jobParameterMap) throws Throwable {

        // Throws before anything else runs, so on other platforms no job parameters are changed.
        checkWindows();
        this.installerExecutable = getOsSpecificExecutable();

        // Property entries are merged before the parameter check, so they also appear in every
        // parameter string later passed to installPackage and fulfillPrereqs.
        getJobParams().putAll(getTaskEntries(TYPE_PROPERTY));

        if (hasRequiredTaskParams()) {

            // With no filter configured, MSI_FILTER matches names ending in .msi in any letter
            // case, e.g. "App.MSI" but not "app.msix".
            String filterRegex = getValueFromScope(ControlConstants.PACKAGE_NAME_FILTER, ControlConstants.MSI_FILTER, true);
            // If nothing matches, the install loop does nothing, but the finally block still tries
            // to print the log.
            File[] msiPackages = FileServices.listFilesAsArray(new File(getArchiveRoot()), new FileListFilter(filterRegex, true), false);

            fulfillPrereqs(getJobParamsAsString());

            String installLog = getTmpDir() + File.separatorChar + ControlConstants.DEFAULT_INSTALL_LOG_NAME;

            installMode = getTaskParameter("mode");
            installMode = (installMode == null) ? "install" : installMode;

            // Set Parameters for MSIEXEC
            installerExecutable.setStartingDirectory(getTmpDir());
            installerExecutable.setInstallationLog(installLog);
            installerExecutable.setInstallMode(installMode);

            // Print Log after setup
            getLog().info("Running Apache MSI package installer with the following parameters");
            getLog().info("------------------------------------------------------------------");
            getLog().info("Installation Mode :          \t" + installMode);
            getLog().info("Log Location      :          \t" + installLog);
            getLog().info("Starting Directory:          \t" + getTmpDir());
            getLog().info("------------------------------------------------------------------");

            // Check for the INSTALLDIR
            if (getJobParams().get(ControlConstants.INSTALL_DIR) == null) {
                // Only filled when absent, so an INSTALLDIR already in the job parameters, or set
                // by a property entry, takes precedence over the install path.
                getJobParams().put(ControlConstants.INSTALL_DIR, getValueFromScope(ControlConstants.INSTALL_PATH_OVERRIDE, "", false));
            }

            // Adding Env Variables to the Installer
            installerExecutable.setEnvironmentVariables(getTaskEntries(TYPE_VARIABLE));


            // The finally block prints the installer log even when an install throws, so the
            // failure's details still reach the task log.
            try {
                for (File pack : msiPackages) {
                    // The last argument is false only when the mode is "uninstall" in any letter
                    // case; every other mode, including the default "install", passes true.
                    if (installMode.equalsIgnoreCase(ControlConstants.UNINSTALL)) {
                        installerExecutable.installPackage(pack.getAbsolutePath(), getJobParamsAsString(), false);
                    } else {
                        installerExecutable.installPackage(pack.getAbsolutePath(), getJobParamsAsString(), true);
                    }
                }
            } finally {
                getLog().info(nl + "--------------------- MSI Install Log (Start)---------------------" + nl);
                File installLogFile = new File(installLog);
                if (installLogFile.isFile()) {
                    // The log file is decoded as UTF-16 and is printed only if the installer
                    // created it.
                    getLog().info(FileUtils.readFileToString(installLogFile, "UTF-16"));
                }
                getLog().info(nl + "--------------------- MSI Install Log (End)---------------------" + nl);
            }
        } else {
            getLog().error("This task does not have the mandatory parameters setup - exiting...");
        }
    }

    /**
     * Stops the task with an exception off Windows, so callers never reach the installer setup.
     */
    private void checkWindows() throws Exception {

        if (isWindows()) {
            getLog().info("Running on Windows - install continuing");
        } else {
            throw new Exception("NOT Running on Windows - exiting...");
        }
    }

    /**
     * Logs the install path and the deploy file used by the installer.
     *
     * @param params Map<String, String>
     * @throws Exception
     */
    public void fulfillPrereqs(Map<String, String> params) throws Exception {

        // Only logs the install path and the deploy file entry; it does not change any parameters.
        String installPath = getValueFromScope(ControlConstants.INSTALL_PATH_OVERRIDE, "", true);
        String deployFile = params.get(ControlConstants.DEPLOY_FILE);

        getLog().info("Task [ " + getTaskName() + " ]...installPath: " + installPath);
        getLog().info("Task [ " + getTaskName() + " ]...deployFile: " + deployFile);
    }
}

/**
 * Parameter keys and defaults used by MsiInstallerTask; the class is package-private, so other
 * classes in this package share these names.
 */
class ControlConstants {

    public static final String INSTALL_PATH_OVERRIDE = "installPath";
    public static final String DEPLOY_FILE = "deployFile";
    public static final String PACKAGE_NAME_FILTER = "installerFileRegEx";
    public static final String MSI_FILTER = ".*\\.[Mm][Ss][Ii]$";
    public static final String INSTALL_DIR = "INSTALLDIR";
    public static final String UNINSTALL = "uninstall";
    /**
     * Joined to the temp directory to form the installer log path, e.g. tmpDir + separator +
     * "install.log".
     */
    public static final String DEFAULT_INSTALL_LOG_NAME = "install.log";

}
