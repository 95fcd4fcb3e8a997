/*
 * Uninstalls a WebSphere installation found at the installPath task parameter and then removes
 * what is left on disk. runTask first calls getResourceList to read and normalise the parameters
 * into fields, then compares the running user with the userID parameter, failing unless
 * overrideUser is true, and then calls uninstallWAS. uninstallWAS logs the installed version,
 * records each profile's path in profilePaths, and runs the silent uninstaller from the install's
 * uninstall directory. It goes on to uninstallWAScleanup even when that step throws an Exception.
 * Cleanup reads installPath, installID and profilePaths, so it depends on the earlier steps having
 * filled them.
 */
package com.jalvilia.rapiddeploy.orchestration.tasks.binary;

import com.jalvilia.rapiddeploy.orchestration.core.AbstractWebSphereBinaryTask;
import com.jalvilia.rapiddeploy.utilities.exec.LocalScriptRunner;
import com.jalvilia.rapiddeploy.utilities.io.FileServices;
import com.jalvilia.rapiddeploy.utilities.os.OsUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A task to uninstall IBM WebSphere Application Server ND and clean up remaining files in both the main and all
 * profile root install paths.
 * <p/>
 * <p>This task uninstalls all profiles and then the main WebSphere Application Server base installation. Once
 * this is done it attempts to clean up the remaining files.
 * <p/>
 * <p>This task extends <i>AbstractWebSphereBinaryTask</i> to provide common access to WebSphere product details.
 */
public class UninstallWASTask extends AbstractWebSphereBinaryTask {

    private static final Log log = LogFactory.getLog(UninstallWASTask.class);

    /**
     * Returning this class's logger makes messages from inherited helpers that call getLog appear
     * under this task's category.
     */
    @Override
    protected Log getLog() {
        return log;
    }

    private final String task = "UninstallWASTask";
    /**
     * Account running the task, from getUserName; it is compared with userID before anything is
     * uninstalled.
     */
    private String UserName;
    private String osType;
    private String installPath;
    /**
     * The installID parameter when it is non-empty, otherwise the last segment of the canonical
     * install path; it keys the nif and vpd cleanup calls.
     */
    private String installID;
    private String userID;
    private boolean overrideUser;
    private String[] profiles;

    /**
     * Filled by uninstallWAS and read by uninstallWAScleanup, so leftover profile directories
     * outside installPath can still be found after the uninstaller has run.
     */
    private final ArrayList<String> profilePaths = new ArrayList<String>();

    public UninstallWASTask() {
        // Only installPath is added here, so getResourceList fails up front when it is absent,
        // before any other parameter is read.
        getRequiredTaskParams().add("installPath");
    }

    @Override
    public void runTask(Map<String, Object> jobParameterMap) throws Throwable {
        getResourceList();

        getLog().info("Task [" + task + "]...Target OS is " + osType + "(" + getOsName() + ")");

        // When the running user and userID do not pass this check, the task stops with an
        // Exception unless overrideUser is set, in which case the mismatch is only logged and the
        // uninstall proceeds.
        if (false == this.userNameMatchesResourceUserIDOrRoot(this.UserName, this.userID)) {
            if (!overrideUser) {
                throw new Exception(
                        "WebSphere Server should be uninstalled as user: " + userID + ", not user: " + this.UserName);
            } else {
                getLog().info("Task [" + task + "]...override the default " + userID + " user...");
            }
        }

        this.uninstallWAS();
    }

    /**
     * Gets and sets required internal parameters from the user-defined set.
     *
     * @throws Exception
     */
    void getResourceList() throws Exception {

        if (!hasRequiredTaskParams()) {
            getLog().error("Task [" + task + "]...FAILED...With the following exception.");
            throw new Exception("Not all required parameters have been provided to this task.");
        }

        this.installPath = this.getTaskParameterAsString("installPath");

        File installDir = new File(this.installPath);
        // Canonicalising resolves relative segments and drops a trailing separator, so the last
        // split element is the directory name: "/opt/WAS/AppServer/" becomes "/opt/WAS/AppServer"
        // and the default installID is "AppServer".
        this.installPath = installDir.getCanonicalPath();
        // The pattern matches either a forward slash or a backslash, so the default installID is
        // derived the same way for Unix and Windows paths.
        String[] pPath = this.installPath.split("[/\\\\]");

        String tmpString = this.getTaskParameterAsString("installID");
        if (tmpString != null && !tmpString.equals("")) {
            this.installID = new String(tmpString);
        } else {
            this.installID = pPath[pPath.length - 1];
        }

        // An absent or empty tmpPath falls back to getTmpDir; either value is then passed through
        // checkPath.
        this.tmpLocation = this.getTaskParameterAsString("tmpPath");
        if (this.tmpLocation == null || this.tmpLocation.equals("")) {
            this.tmpLocation = getTmpDir();
        }

        this.tmpLocation = this.checkPath(this.tmpLocation);

        this.UserName = this.getUserName();

        this.userID = this.getTaskParameterAsString("userID");

        tmpString = this.getTaskParameterAsString("overrideUser");
        if (tmpString != null && !tmpString.equals("")) {
            // Boolean.valueOf yields true only for "true" in any letter case; any other text, such
            // as "yes" or "1", gives false.
            this.overrideUser = Boolean.valueOf(tmpString).booleanValue();
        } else {
            this.overrideUser = false;
        }

        // osType is used only in the log line written by runTask.
        if (this.isWindows()) {
            this.osType = "Windows";
        } else {
            this.osType = "Unix";
        }

    }

    /**
     * Uninstalls the main base IBM WebSphere Application Server ND installation and all associated profiles.
     *
     * @throws Exception
     */
    void uninstallWAS() throws Exception {
        try {
            // The version read from properties/version/WAS.product under the install path is only
            // logged here.
            String installedVersion =
                    this.checkInstalledVersion(this.task, this.installPath + sep + "properties" + sep + "version" + sep + "WAS.product", true);

            getLog().info("Task [" + task + "]...uninstall WebSphere(" + installedVersion + ")...");

            // Locate all configured profiles

            this.profiles = this.getProfiles(this.installPath);

            for (String profile : profiles) {
                // getProfiles can return an empty name, which is treated as "no profile" instead
                // of being resolved to a path.
                if (profile.length() == 0) {
                    getLog().warn("no profile found");
                } else {
                    getLog().info("found profile: " + profile);
                    // Paths are gathered before the uninstaller runs, because that run is told to
                    // remove the profiles and cleanup needs to know where their directories were.
                    String profilePath = getProfilePath(this.installPath, profile);
                    getLog().info("with profile path: " + profilePath);
                    this.profilePaths.add(profilePath);
                }
            }

            getLog().info("Task [" + task + "]...uninstall the base WebSphere install and all profiles...");

            // The uninstaller runs on the current Java executable from setup.jar in silent mode,
            // with removeProfilesOnUninstall=true so profiles go together with the base install.
            String runCmd = OsUtils.getJavaExecutable() + " -cp setup.jar -Xms256m -Xmx512m -Xint"
                    + " run -silent -OPT removeProfilesOnUninstall=true";
            if (this.isWindows()) {
            }

            // The relative classpath setup.jar resolves against this working directory.
            String startDir = this.installPath + sep + "uninstall";

            LocalScriptRunner.getInstance(getMaskedPasswordLog()).run(runCmd, getTaskEntries(TYPE_VARIABLE), startDir);


        } catch (Exception e) {
            // The failure is logged and swallowed, so cleanup below still runs even when the
            // version check, profile lookup or uninstaller fails.
            getLog().error(e.getMessage());
            getLog().info("Task [" + task + "]...could not run the Uninstall process...");
        }

        this.uninstallWAScleanup();
    }

    /**
     * Cleans up all remaining directories from the IBM WebSphere Application Server ND installed directories.
     *
     * @throws Exception
     */
    void uninstallWAScleanup() throws Exception {

        // Both cleanups are keyed by installID and run before the install directory contents are
        // removed.
        this.nifcleanup(this.task, this.installID);

        this.vpdcleanup(this.task, this.installID);

        getLog().info("Task [" + this.task + "]...delete any remaining files from " + this.installPath + "...");
        try {
            File lTargetDir = new File(this.installPath);

            FileServices.deleteDirectoryContents(lTargetDir);

            Thread.currentThread().sleep(2000);
        } catch (Exception e) {
            // Any failure is rethrown with only the path in the message, and the profile
            // directories below are then left untouched.
            throw new Exception("Cannot delete: " + this.installPath + " contents");
        }

        // A null entry ends the loop; a path that no longer exists is skipped, for example a
        // profile under installPath whose directory was removed with the install contents above.
        for (String thePath : profilePaths) {
            if (thePath == null) {
                break;
            }
            if (!new File(thePath).exists()) {
                continue;
            }
            getLog().info("Task [" + this.task + "]...delete any remaining files from " + thePath + "...");
            File lTargetDir = new File(thePath);

            FileServices.deleteDirectoryContents(lTargetDir);
        }
    }
}
