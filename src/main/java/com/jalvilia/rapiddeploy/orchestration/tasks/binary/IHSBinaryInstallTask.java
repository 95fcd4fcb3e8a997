/*
 * Installs the IHS product binaries into a target directory using a response file. runTask first
 * calls getResourceList, which reads the task parameters into instance fields and derives the OS
 * type, OS name and paths; every later method reads those fields, so it must run first. For a new
 * install, newInstall checks disk space and the installer version, and can remove an existing
 * product (fix pack, update installer, base, then leftover files). It can then run setup.jar
 * silently with a temporary copy of the response file in which the target path has been filled in.
 */
package com.jalvilia.rapiddeploy.orchestration.tasks.binary;

import com.jalvilia.rapiddeploy.orchestration.core.AbstractIHSBinaryTask;
import com.jalvilia.rapiddeploy.utilities.exec.LocalScriptRunner;
import com.jalvilia.rapiddeploy.utilities.io.FileServices;
import com.jalvilia.rapiddeploy.utilities.os.OsUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class IHSBinaryInstallTask extends AbstractIHSBinaryTask {

    private static final Log log = LogFactory.getLog(IHSBinaryInstallTask.class);

    /**
     * Starts and ends with a space so that, when concatenated between "setup.jar" and the response
     * file path, it yields separate command-line arguments.
     */
    private final String installParms = " -silent -options ";

    public IHSBinaryInstallTask() {
        super();
        // Registering these makes hasRequiredTaskParams fail in getResourceList before any of them
        // is read.
        getRequiredTaskParams().add("ihsResponseFile");
        getRequiredTaskParams().add("installPath");
    }

    /**
     * When true, a mismatch between the running user and userID is only logged instead of aborting
     * the task.
     */
    private boolean overrideUser;

    /**
     * Set by checkInstallFlags; defaults to false, so no existing product is removed unless
     * uninstallIHS is given.
     */
    private boolean doUninstall;

    /**
     * Set by checkInstallFlags; defaults to true when installIHS is missing or empty.
     */
    private boolean doInstallIHS;

    /**
     * All of these are filled by getResourceList. osType is "Windows" or "Unix" and is passed to
     * the directory and uninstall helpers; osName selects the installer version in checkVersion.
     */
    private String osType, UserName, userID, installType, ihsResponseFile, installPath, installTXT, installID, archiveRoot, osName, targetVersion,
            targetihsResponseFile;

    @Override
    protected Log getLog() {
        return log;
    }

    @Override
    public void runTask(Map<String, Object> jobParameterMap) throws Throwable {
        getResourceList();
        getLog().info("Task [" + getTaskName() + "]...Target OS is " + osType + "(" + getOsName() + ")");
        // Aborts before anything on disk changes, unless overrideUser was set.
        if ((false == userNameMatchesResourceUserIDOrRoot(UserName, userID))) {
            if (!overrideUser) {
                throw new Exception("IHS Server should be installed as user: " + userID + ", not user: " + UserName);
            } else {
                getLog().info("Task [" + getTaskName() + "]...override the default " + userID + " user...");
            }
        }

        // Matched with contains, and installType defaults to "installNew". Any other value only
        // logs update mode and changes nothing.
        if (installType.contains("installNew")) {
            newInstall();
        } else {
            getLog().info("Task [" + getTaskName() + "]...update mode...");
        }

        // Reached only when nothing above threw.
        cleanUp(jobParameterMap, null);
    }

    /*
     * Reads the task parameters and derives the install settings for the target OS.
     */
    void getResourceList() throws Exception {
        if (!hasRequiredTaskParams()) {
            getLog().error("Task [" + getTaskName() + "]...FAILED...With the following exception.");
            throw new Exception("Not all required parameters have been provided to this task.");
        }

        // get Install Type
        installType = this.getValueFromScope("installType", "installNew", true);
        // Defaults to an empty string when the scope has no userID.
        userID = this.getValueFromScope("userID", "", true);
        ihsResponseFile = this.getTaskParameterAsString("ihsResponseFile");

        checkInstallFlags();

        tmpLocation = this.getTaskParameterAsString("tmpPath");

        // A missing or empty tmpPath falls back to getTmpDir.
        if ((tmpLocation == null) || (tmpLocation.equals(""))) {
            tmpLocation = this.getTmpDir();
        }

        tmpLocation = checkPath(tmpLocation);

        String tmpString = this.getTaskParameterAsString("overrideUser");
        if (!((tmpString == null) || (tmpString.equals("")))) {
            // Boolean.valueOf gives true only for "true" in any letter case; any other text turns
            // the override off.
            overrideUser = Boolean.valueOf(tmpString);
        } else {
            overrideUser = false;
        }

        installPath = this.getValueFromScope("installPath", "", false);
        // installTXT keeps the path unescaped (drive-prefixed below on Windows), for disk, directory
        // and version checks, while installPath is rewritten below for Windows and written into the
        // response file.
        installTXT = new String(installPath);
        installTXT = checkPath(installTXT);

        // Split on "/" only. Trailing empty tokens are dropped, so both "/opt/web/ihs70" and
        // "/opt/web/ihs70/" give "ihs70" as the default installID.
        String[] pPath = installPath.split("/");
        tmpString = this.getTaskParameterAsString("installID"); // install PRODuct ID
        if ((tmpString == null) || (tmpString.equals(""))) {
            installID = pPath[pPath.length - 1]; // provide the last token of Path by default
        } else {
            installID = new String(tmpString);
        }
        // A fresh UUID, used to give the temporary response file a unique name.
        PID = getUuid().toString();
        UserName = getUserName();
        // Passing through File normalizes the archive root's separators before it is joined with
        // sep.
        File convert = new File(this.getArchiveRoot());
        archiveRoot = convert.getPath();

        if (isWindows()) {
            osType = "Windows";
            osName = "wintel";

            String device = this.getTaskParameterAsString("WINdevice");
            if ((device == null) || (device.equals(""))) {
                // Drive used when WINdevice is not given.
                device = "C:";
            }

            String tmpInstallPath = new String(installPath);

            installPath = new String(device);

            pPath = tmpInstallPath.split("/");

            // Starts at 1 to skip the empty token before the leading "/". For example,
            // "/opt/web/ihs70" with device "C:" becomes "C:" + sep + "opt" + sep + "web" + sep +
            // "ihs70".
            for (int i = 1; i < pPath.length; i++) {
                installPath += sep + pPath[i];
            }
            // installTXT is rebuilt from the drive-prefixed path before the backslashes are
            // doubled.
            installTXT = checkPath(installPath);

            // Doubles every backslash, for example C:\opt becomes C:\\opt. Only this doubled form
            // is substituted into the response file by createIHSresponseFile.
            installPath = installPath.replace("\\", "\\\\");

        } else {
            osType = "Unix";
            // Checked in order; an unrecognized Unix-like system gets "unknown".
            if (isLinux()) {
                osName = "linux";
            } else if (isAix()) {
                osName = "aix";
            } else if (isSolaris()) {
                osName = "solaris";
            } else if (isHP()) {
                osName = "hp";
            } else {
                osName = "unknown";
            }
        }
    }

    void checkInstallFlags()
            throws Exception {
        // An empty value counts as absent, so the defaults apply.
        String tmpString = this.getTaskParameterAsString("uninstallIHS");
        if (!((tmpString == null) || (tmpString.equals("")))) {
            doUninstall = Boolean.valueOf(tmpString);
        } else {
            doUninstall = false;
        }

        tmpString = this.getTaskParameterAsString("installIHS");
        if (!((tmpString == null) || (tmpString.equals("")))) {
            doInstallIHS = Boolean.valueOf(tmpString);
        } else {
            doInstallIHS = true;
        }
    }

    void newInstall() throws Exception {
        // check for free disk space
        Integer space = 800;
        // Uses installTXT rather than installPath, because on Windows installPath holds doubled
        // backslashes.
        this.checkDiskSpace(this.getTaskName(), space, installTXT, false);

        // check for installer version.
        targetVersion = checkVersion(this.getTaskName(), archiveRoot, "IHS", osName);

        // Runs before installIHS, because installIHS refuses a non-empty target directory.
        if (doUninstall) {
            // remove all previous versions of Core Products from install-path
            getLog().info("Task [" + getTaskName() + "]...Product Uninstall requested...");
            uninstallIHS();
        }

        if (doInstallIHS) {
            // install Core Product with ihs-response-file
            // TODO: add UserName to script logic!
            installIHS();
        } else {
            getLog().info("Task [" + getTaskName() + "]...IHS Installation flag was set to false...");
        }
    }

    void uninstallIHS()
            throws Exception {
        // remove all previous versions of Core Product from install-path
        verifyUninstallOK(UserName, installID);

        String runCmd;

        getLog().info("Task [" + getTaskName() + "]...uninstall the current IHS installation...");
        // When the directory is empty, nothing is uninstalled and the cleanup is skipped as well.
        if (isDirEmpty(installTXT, osType)) {
            getLog().info("Task [" + getTaskName() + "]...product not yet intalled at [" + installTXT + "]");
        } else {
            // step1: check installed version, remove if necessary
            try {
                String installedVersion = checkInstalledVersion(getTaskName(), installTXT + sep + "properties" + sep + "version" + sep + "IHS.product", true);
                String[] versionNumber = installedVersion.split("\\.");
                Integer currentFixPack = Integer.valueOf(versionNumber[3]);
                if (currentFixPack.intValue() > 0) {
                    uninstallFixpack(this.getTaskName(), installTXT, installedVersion, tmpLocation, PID, osType);
                }

                // step2: check installed update installer version, remove if necessary
                uninstallUpdateInstaller(this.getTaskName(), installTXT, osType);

                // next step: uninstall the base
                getLog().info("Task [" + getTaskName() + "]...uninstall the base IHS install...");
                if (isWindows()) {
                    // On Windows the uninstaller is pointed at the Java runtime bundled under the
                    // install directory.
                    runCmd = installTXT + sep + "uninstall" + sep + "uninstall.exe -is:javahome " + installTXT + sep + "java" + sep + "jre -silent";
                } else {
                    runCmd = installTXT + sep + "uninstall" + sep + "uninstall -silent";
                }

                String startDir = installTXT + sep + "uninstall";
                LocalScriptRunner.getInstance(this.getMaskedPasswordLog()).run(runCmd, this.getTaskEntries(TYPE_VARIABLE),
                        startDir);
            } catch (Exception e) {
                getLog().error(e.getMessage());
                getLog().info("Task [" + getTaskName() + "]...could not run the Uninstall process...");
            }

            uninstallIHScleanup();

        } // end else
    }

    /**
     * Runs nifcleanup and vpdcleanup for installID, then empties installTXT. A delete failure
     * aborts newInstall before installIHS is reached.
     */
    void uninstallIHScleanup() throws Exception {
        // perform nifEnhancer.sh removal if needed
        nifcleanup(this.getTaskName(), installID);

        // perform vpdEnhancer issue fix
        vpdcleanup(this.getTaskName(), installID);

        getLog().info("Task [" + getTaskName() + "]...delete any remaining files from " + installTXT + "...");
        try {
            File lTargetDir = new File(installTXT);
            FileServices.deleteDirectoryContents(lTargetDir);
            Thread.currentThread();
            Thread.sleep(2000); // short pause after deleting
        } catch (Exception e) {
            // The exception is rethrown as a new one that names the directory.
            throw new Exception("Cannot delete: " + installTXT + " contents");
        }
    }

    void installIHS() throws Exception {
        // TODO: add platform check with Parm
        String runCmd, logFile;
        getLog().info("Task [" + getTaskName() + "]...Installing IHS Version: " + targetVersion);

        // the new product path must be empty before installing
        if (isDirEmpty(installTXT, osType)) {
            getLog().info("Task [" + getTaskName() + "]...Directory [" + installTXT + "] is empty, ok to proceed");

            // Called only once the directory is known to be empty, before the response file is
            // created.
            checkRegEmpty(installID);

            // TODO: need product specific response file(s) handling
            getLog().info("Task [" + getTaskName() + "]...Install IHS " + targetVersion + " in " + installTXT);
            getLog().info("Task [" + getTaskName() + "]...as user: " + UserName);

            // Must come before building runCmd, because it sets targetihsResponseFile.
            createIHSresponseFile();

            getLog().info("Task [" + getTaskName() + "]...Install Base IHS...");

            // Produces a command such as "<java> -jar setup.jar -silent -options
            // <tmp>/<responseFile>_<uuid>", run from archiveRoot/IHS.
            runCmd = OsUtils.getJavaExecutable() + " -jar setup.jar" + installParms + targetihsResponseFile;

            String startDir = archiveRoot + sep + "IHS";
            try {
                LocalScriptRunner.getInstance(this.getMaskedPasswordLog()).run(runCmd, this.getTaskEntries(TYPE_VARIABLE), startDir);
            } catch (Exception e) {
                // The installer log is scanned only when the install fails. Lines containing
                // "err", "failed" or "INSTCONFFAILED" (case-sensitive) are logged, and then the
                // original exception is rethrown.
                logFile = installTXT + "/logs/install/log.txt";
                getLog().error("Task [" + getTaskName() + "]... Failed, see log file contents ...");
                getLog().error(logFile);
                File f = new File(logFile);
                if (f.isFile()) {
                    ArrayList<String> errorFile = FileServices.readFile(logFile);

                    for (String line : errorFile) {
                        if (line.contains("err") || line.contains("failed") || line.contains("INSTCONFFAILED")) {
                            getLog().error(line);
                        }
                    }
                }
                throw e;
            }
        } else {
            getLog().error("Task [" + getTaskName() + "]...Directory [" + installTXT + "] is NOT empty");
            // Logs the version already present in the directory before refusing to install over
            // it.
            checkInstalledVersion(getTaskName(), installTXT + sep + "properties" + sep + "version" + sep + "IHS.product", false);
            throw new Exception("Target Directory must be empty.");
        }
    }

    void createIHSresponseFile() throws Exception {
        getLog().info("Task [" + getTaskName() + "]...create the parameter file...");

        // The copy is named after the response file plus the UUID, for example
        // <tmp>/ihs.rsp_<uuid>. This keeps the source under archiveRoot unchanged.
        targetihsResponseFile = tmpLocation + sep + ihsResponseFile + "_" + PID;
        String tmpIHSResponseFile = archiveRoot + sep + ihsResponseFile;

        File fileTarget = copyTmpFile(tmpIHSResponseFile, targetihsResponseFile);
        // Fills in the placeholder with installPath, which on Windows has doubled backslashes.
        replaceValue(fileTarget, "<BINARY_TARGET_DIR>", installPath);
    }
}
