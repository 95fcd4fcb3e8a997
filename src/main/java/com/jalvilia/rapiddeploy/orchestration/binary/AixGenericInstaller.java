/*
 * Drives AIX installp for install, apply, commit, reject, force-commit and uninstall operations.
 * The constructor registers the executable, switches, parameter keys and default paths with the
 * shared installer base. Each operation appends arguments to the inherited commandArguments in a
 * fixed order (optional -R root, action switch, source directory, package names, log switch and
 * log file) and then calls executeCommand. Only setPrimaryInstall calls clearCommands before
 * building its own setmqinst command line. The package check runs lslpp through LocalScriptRunner.
 */
package com.jalvilia.rapiddeploy.orchestration.binary;

import com.jalvilia.rapiddeploy.exceptions.CommandExecutionException;
import com.jalvilia.rapiddeploy.exceptions.CommandInvocationException;
import com.jalvilia.rapiddeploy.utilities.exec.LocalScriptRunner;

import java.io.File;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class AixGenericInstaller extends AbstractGenericInstaller {
    private static final String EXECUTABLE_PATH = "/usr/sbin/installp";
    private static final String UNINSTALL_SWITCH = "-ug";
    /**
     * The install, apply, force-install and patch switches end in d, so the argument after them
     * must be the package directory. The commit and reject switches have no d.
     */
    private static final String INSTALL_SWITCH = "-qcagXQYd";
    private static final String APPLY_SWITCH = "-qagXQYd";
    private static final String COMMIT_SWITCH = "-cgX";
    private static final String REJECT_SWITCH = "-rgX";
    /**
     * The same as the install switch plus N.
     */
    private static final String FORCE_INSTALL_SWITCH = "-qcagXQYNd";
    /**
     * These instance fields are filled from the constants in the constructor. Their setters let a
     * caller swap an action switch before a run.
     */
    private String applySwitch;
    private String commitSwitch;
    private String rejectSwitch;
    private String forcecommitSwitch;

    protected static final String ROOT_PATH_SWITCH = "";
    // -q - Causes installp to suppress all subsequent messages requesting user responses.
    // -c - Commits the applied updates.
    // -a - Specifies to apply an installation package. This flag is assumed if no other action flag
    // is specified.
    // -g - Automatically installs requisites. This will also install, required filesets that are
    // not part of the original installation package.
    // -X - Expands file systems if more space is needed.
    // -N - Does not save replaced files.
    // -Y - Accepts all software license agreements.
    // -d - Specifies the directory or device where installp expects to find the installation
    // package.
    protected static final String PATCH_SWITCH = "-qcagXQYd";
    protected static final String SILENT_INSTALL_FILE_SWITCH = "-f";

    // install.paramXxxRelativePath has as base value the extracted archive root
    protected static final String PARAM_PACKAGE_RELATIVE_PATH = "aixPackageRelativePath";
    /**
     * These are keys looked up in the params map. This class reads only the package key directly,
     * in getFilesetDirectory; the other two are passed to the base setters.
     */
    protected static final String PARAM_LISTFILE_RELATIVE_PATH = "aixListFileRelativePath";
    protected static final String PARAM_PACKAGE_NAMES = "aixPackageNames";

    // defaultXxxRelativePath has as base value the extracted archive root as well
    protected static final String DEFAULT_PACKAGE_RELATIVE_PATH = "aix";
    protected static final String DEFAULT_LISTFILE_RELATIVE_PATH = "aix/listfile.txt";
    protected static final String DEFAULT_UNINSTALL_LISTFILE_RELATIVE_PATH =
        "aix/listfile_VERSION.txt";

    protected static final Log log = LogFactory.getLog(AixGenericInstaller.class);

    /**
     * Everything registered here is what the base getters, such as getInstallSwitch, later return
     * to the run methods.
     */
    public AixGenericInstaller() {
        super();
        setExecutable(EXECUTABLE_PATH);
        setUninstallSwitch(UNINSTALL_SWITCH);
        setInstallSwitch(INSTALL_SWITCH);
        setApplySwitch(APPLY_SWITCH);
        setCommitSwitch(COMMIT_SWITCH);
        setRejectSwitch(REJECT_SWITCH);
        setForceCommitSwitch(FORCE_INSTALL_SWITCH);
        setUpdateSwitch(PATCH_SWITCH);
        setRootPathSwitch(ROOT_PATH_SWITCH);

        setParamPackageRelativePath(PARAM_PACKAGE_RELATIVE_PATH);
        setParamListFileRelativePath(PARAM_LISTFILE_RELATIVE_PATH);
        setParamPackageNames(PARAM_PACKAGE_NAMES);

        setDefaultPackageRelativePath(DEFAULT_PACKAGE_RELATIVE_PATH);
        setDefaultListFileRelativePath(DEFAULT_LISTFILE_RELATIVE_PATH);
        setDefaultUninstallListFileRelativePath(DEFAULT_UNINSTALL_LISTFILE_RELATIVE_PATH);

        setSilentInstallFileSwitch(SILENT_INSTALL_FILE_SWITCH);
    }

    public String runInstallCommand(Map<String, String> params, String subdirPackages)
        throws Exception, CommandExecutionException, CommandInvocationException {
        // For "/arc/aix/a.bff,/arc/aix/b.bff", subdir is "/arc/aix" and packageNamesList is
        // "a.bff,b.bff,". The first entry's directory serves for all the packages, since only
        // their bare names are passed on.
        String[] packages = subdirPackages.split(",");
        String subdir = new File(packages[0]).getParent();
        String packageNamesList = "";
        for (String packageFile : packages) {
            packageNamesList += new File(packageFile).getName() + ",";
        }
        // eventType is matched ignoring case. A null or unrecognised value falls back to the
        // install switch.
        if (params.get("eventType") == null) {
            addCommandArgument(getInstallSwitch());
        } else if (params.get("eventType").equalsIgnoreCase("apply")) {
            addCommandArgument(getApplySwitch());
        } else if (params.get("eventType").equalsIgnoreCase("commit")) {
            addCommandArgument(getCommitSwitch());
        } else if (params.get("eventType").equalsIgnoreCase("reject")) {
            addCommandArgument(getRejectSwitch());
        } else if (params.get("eventType").equalsIgnoreCase("forcecommit")) {
            addCommandArgument(getForceCommitSwitch());
        } else {
            addCommandArgument(getInstallSwitch());
        }
        // Commit and reject work on filesets already applied, so no source directory follows the
        // switch for them.
        if ((params.get("eventType") == null) || !(params.get("eventType").equalsIgnoreCase("commit")
            || params.get("eventType").equalsIgnoreCase("reject"))) {
            addCommandArgument(subdir);
        }

        // The trailing comma in packageNamesList is harmless, because String.split drops trailing
        // empty strings.
        addPackageArguments(packageNamesList);

        addCommandArgument(getLogSwitch());
        addCommandArgument(getInstallationLog());

        log.info("Running the installp command for packages in the " + subdir
            + " subdirectory, with the following parameters: ");
        log.info(commandArguments);
        // Arguments are appended to whatever commandArguments already holds, because this method
        // doesn't clear it first.
        executeCommand();

        return packageNamesList;
    }

    /**
     * Follows the same steps as runInstallCommand, except that "-R installerPath" is placed ahead
     * of the action switch.
     */
    public String runMultiInstanceInstallCommand(String installerPath, Map<String, String> params,
        String subdirPackages) throws Exception, CommandExecutionException,
        CommandInvocationException {
        String[] packages = subdirPackages.split(",");
        String subdir = new File(packages[0]).getParent();
        String packageNamesList = "";
        for (String packageFile : packages) {
            packageNamesList += new File(packageFile).getName() + ",";
        }
        addCommandArgument("-R");
        addCommandArgument(installerPath);
        if (params.get("eventType") == null) {
            addCommandArgument(getInstallSwitch());
        } else if (params.get("eventType").equalsIgnoreCase("apply")) {
            addCommandArgument(getApplySwitch());
        } else if (params.get("eventType").equalsIgnoreCase("commit")) {
            addCommandArgument(getCommitSwitch());
        } else if (params.get("eventType").equalsIgnoreCase("reject")) {
            addCommandArgument(getRejectSwitch());
        } else if (params.get("eventType").equalsIgnoreCase("forcecommit")) {
            addCommandArgument(getForceCommitSwitch());
        } else {
            addCommandArgument(getInstallSwitch());
        }
        if ((params.get("eventType") == null) || !(params.get("eventType").equalsIgnoreCase("commit")
            || params.get("eventType").equalsIgnoreCase("reject"))) {
            addCommandArgument(subdir);
        }

        addPackageArguments(packageNamesList);

        addCommandArgument(getLogSwitch());
        addCommandArgument(getInstallationLog());

        log.info("Running the installp command for packages in the " + subdir
            + " subdirectory, with the following parameters: ");
        log.info(commandArguments);
        executeCommand();

        return packageNamesList;
    }

    public void addPackageArguments(String packageName) {
        // Package name is a comma-separated list of package file names
        String[] packages = packageName.split(",");
        for (String packageFile : packages) {
            addCommandArgument(packageFile);
        }
    }

    public String getAbsolutePackagePath(Map<String, String> params) {
        return null;
    }

    public SystemsAdministerable getAdministrator() {
        return null;
    }

    /**
     * getPackages(params, false) supplies comma-separated full paths. These are reduced to file
     * names and passed with the "-ug" uninstall switch and no source directory.
     */
    public void uninstallPackages(Map<String, String> params) throws Exception {
        String packageNamesListFullPath = getPackages(params, false);
        String[] packages = packageNamesListFullPath.split(",");
        String packageNamesList = "";
        for (String packageFile : packages) {
            packageNamesList += new File(packageFile).getName() + ",";
        }

        addCommandArgument(getUninstallSwitch());
        addPackageArguments(packageNamesList);

        addCommandArgument(getLogSwitch());
        addCommandArgument(getInstallationLog());
        log.info("Running the installp command to uninstall packages with the following parameters: ");
        log.info(commandArguments);
        executeCommand();
    }

    /**
     * Builds "installp -R installerPath -u mqm" plus the log arguments. This uses "-u" alone, not
     * the configured "-ug" switch.
     */
    public void uninstallWMQUsingInstallerPath(String installerPath, Map<String, String> params)
        throws Exception {
        addCommandArgument("-R");
        addCommandArgument(installerPath);
        addCommandArgument("-u");
        addCommandArgument("mqm");
        addCommandArgument(getLogSwitch());
        addCommandArgument(getInstallationLog());
        log.info("Running the installp command to uninstall wmq with the following parameters: ");
        log.info(commandArguments);
        executeCommand();
    }

    @Override
    protected Boolean isPackageInstalled(String packageFile) throws Exception {
        // The pipe and grep are passed as separate array elements together with the base
        // environmentVariables and startingDirectory.
        String output = LocalScriptRunner.getInstance(log).run(
            new String[] { "lslpp", "-L", "|", "grep", packageFile }, false, environmentVariables,
            startingDirectory);
        // The package counts as installed only when its name appears in the output and the "is not
        // installed" text does not.
        if (output.contains(packageFile) && !output.contains("is not installed")) {
            return true;
        }
        return false;
    }

    /**
     * With archiveRoot "/tmp/arc" and no aixPackageRelativePath entry, the result is
     * "/tmp/arc/aix". A given relative path is appended to the archive root the same way.
     */
    public String getFilesetDirectory(Map<String, String> params) {
        String archiveRoot = params.get("archiveRoot");
        String fileSetPath = params.get(PARAM_PACKAGE_RELATIVE_PATH);

        if (fileSetPath == null) {
            fileSetPath = archiveRoot + File.separator + DEFAULT_PACKAGE_RELATIVE_PATH;
        } else {
            fileSetPath = archiveRoot + File.separator + fileSetPath;
        }
        return fileSetPath;
    }

    public void setPrimaryInstall(String installerPath, Map<String, String> params)
        throws CommandExecutionException, CommandInvocationException, Exception {
        // Cleared first so that no installp arguments left from an earlier call end up in the
        // setmqinst command line.
        clearCommands();
        String multiInstallPath = installerPath;
        // "usr/mqm" is appended without a separator, so installerPath must end with one. For
        // example, "/opt/mq1/" becomes "/opt/mq1/usr/mqm", while exactly "/usr/mqm" is kept as it
        // is.
        if (!multiInstallPath.equals("/usr/mqm")) {
            multiInstallPath = installerPath + "usr/mqm";
        }
        // The command becomes "<path>/bin/setmqinst -i -p <path>", with the setmqinst path placed
        // as the first argument.
        addCommandArgument(multiInstallPath + File.separatorChar + "bin" + File.separatorChar
            + "setmqinst");
        addCommandArgument("-i");
        addCommandArgument("-p");
        addCommandArgument(multiInstallPath);
        log.info("Running the following command: ");
        log.info(commandArguments);
        executeCommandWithExecutable();
    }

    public void setApplySwitch(String applySwitch) {
        this.applySwitch = applySwitch;
    }

    public String getApplySwitch() {
        return applySwitch;
    }

    public void setCommitSwitch(String commitSwitch) {
        this.commitSwitch = commitSwitch;
    }

    public void setRejectSwitch(String rejectSwitch) {
        this.rejectSwitch = rejectSwitch;
    }

    public void setForceCommitSwitch(String forcecommitSwitch) {
        this.forcecommitSwitch = forcecommitSwitch;
    }

    public String getCommitSwitch() {
        return commitSwitch;
    }

    public String getRejectSwitch() {
        return rejectSwitch;
    }

    public String getForceCommitSwitch() {
        return forcecommitSwitch;
    }

}
