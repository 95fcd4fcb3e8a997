/*
 * Builds and runs rpm command lines that install, upgrade and remove Linux packages, including MQ
 * packages rebuilt by the crtmqpkg script for multi-instance installs. The constructor sets the
 * inherited installer state to /bin/rpm, its switches and the parameter names read from the map. A
 * plain install runs the license script, picks -ivh or -Uvh from the package's directory name and
 * calls executeCommand; a multi-instance install first rebuilds and renames packages in
 * createWmqPackage, then installs them under --prefix. Uninstalls map package files to installed
 * package names before rpm -e. All steps share the inherited commandArguments list, so the order
 * of addCommandArgument calls is the command line's order.
 */
package com.jalvilia.rapiddeploy.orchestration.binary;

import com.jalvilia.rapiddeploy.exceptions.CommandExecutionException;
import com.jalvilia.rapiddeploy.exceptions.CommandInvocationException;
import com.jalvilia.rapiddeploy.utilities.exec.LocalScriptRunner;

import java.io.File;
import java.util.LinkedList;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class LinuxGenericInstaller extends AbstractGenericInstaller {

    /**
     * Also used directly by isPackageInstalled for rpm -q, while getInstalledRPMPackage calls rpm
     * by name.
     */
    private static final String EXECUTABLE_PATH = "/bin/rpm";
    private static final String UNINSTALL_SWITCH = "-e";
    private static final String INSTALL_SWITCH = "-ivh";
    /**
     * Empty switch values mean rpm gets no such option; the command builders still pass them to
     * addCommandArgument in their fixed positions.
     */
    private static final String ROOT_PATH_SWITCH = "";
    private static final String PATCH_SWITCH = "-Uvh";
    private static final String SILENT_INSTALL_FILE_SWITCH = "";
    private static final String LOG_SWITCH = "";
    private static final String INSTALLATION_LOG = "";
    /**
     * A package whose parent directory name starts with this text is installed with -Uvh instead
     * of -ivh, e.g. .../linux/update_fp2/x.rpm upgrades while .../linux/base/x.rpm installs.
     */
    private static final String UPDATE_PREFIX = "update";
    private static final String PARAM_PACKAGE_RELATIVE_PATH = "linuxPackageRelativePath";
    private static final String PARAM_LISTFILE_RELATIVE_PATH = "linuxListFileRelativePath";
    private static final String PARAM_PACKAGE_NAMES = "linuxPackageNames";
    private static final String DEFAULT_PACKAGE_RELATIVE_PATH = "linux";
    private static final String DEFAULT_LISTFILE_RELATIVE_PATH = "linux/listfile.txt";
    protected static final String DEFAULT_UNINSTALL_LISTFILE_RELATIVE_PATH = "linux/listfile_VERSION.txt";
    private static final String MQ_LICENSE_SCRIPT = "mqlicense.sh";
    private static final String CRTMQPKG_SCRIPT = "crtmqpkg";
    protected static final Log log = LogFactory.getLog(LinuxGenericInstaller.class);

    public LinuxGenericInstaller() {
        super();
        // getAdministrator builds a new LinuxAdministrator on each call, so this field keeps a
        // single instance.
        systemsAdministerable = getAdministrator();
        setExecutable(EXECUTABLE_PATH);
        setUninstallSwitch(UNINSTALL_SWITCH);
        setInstallSwitch(INSTALL_SWITCH);
        setUpdateSwitch(PATCH_SWITCH);
        setRootPathSwitch(ROOT_PATH_SWITCH);
        setLogSwitch(LOG_SWITCH);
        setSilentInstallFileSwitch(SILENT_INSTALL_FILE_SWITCH);
        setInstallationLog(INSTALLATION_LOG);
        setParamPackageRelativePath(PARAM_PACKAGE_RELATIVE_PATH);
        setParamListFileRelativePath(PARAM_LISTFILE_RELATIVE_PATH);
        setParamPackageNames(PARAM_PACKAGE_NAMES);
        setDefaultPackageRelativePath(DEFAULT_PACKAGE_RELATIVE_PATH);
        setDefaultListFileRelativePath(DEFAULT_LISTFILE_RELATIVE_PATH);
        setDefaultUninstallListFileRelativePath(DEFAULT_UNINSTALL_LISTFILE_RELATIVE_PATH);
    }

    @Override
    public String runInstallCommand(Map<String, String> params, final String fullyQualifiedPackageNames) throws Exception, CommandExecutionException, CommandInvocationException {

        log.info("Checking if licensing script is to be run...");
        // The license script runs before rpm so the license is accepted before the packages are
        // installed.
        runLinuxLicenseScript(fullyQualifiedPackageNames);
        addCommandArgument(getSilentInstallFileSwitch());

        // Only the parent directory's own name decides the switch; the path above it plays no
        // part.
        String subdir = new File(fullyQualifiedPackageNames).getParent();
        if (new File(subdir).getName().startsWith(UPDATE_PREFIX)) {
            addCommandArgument(getUpdateSwitch());
            log.info("NOTE: Running rpm in upgrade mode as directory owner of this file begins with: " + UPDATE_PREFIX);
        } else {
            addCommandArgument(getInstallSwitch());
        }

        addCommandArgument(getFilesetDirectory(params));
        addPackageArguments(fullyQualifiedPackageNames);
        addCommandArgument(getLogSwitch());
        addCommandArgument(getInstallationLog());
        log.info("Running the RPM command for packages in the " + subdir + " subdirectory, with the following parameters: ");
        log.info(commandArguments);
        executeCommand();

        return fullyQualifiedPackageNames;
    }

    @Override
    public String runMultiInstanceInstallCommand(String versionHome, Map<String, String> params, String fullyQualifiedPackageNames) throws Exception, CommandExecutionException, CommandInvocationException {

        log.info("Checking if licensing script is to be run...");
        runLinuxLicenseScript(fullyQualifiedPackageNames);

        // The update check below tests the source directory, since the rebuilt packages sit under a
        // "*" directory.
        String subdir = new File(fullyQualifiedPackageNames).getParent();
        // From here the list holds the renamed rebuilt files from createWmqPackage; packages whose
        // directory has no crtmqpkg script are left out of it.
        fullyQualifiedPackageNames = createWmqPackage(params, fullyQualifiedPackageNames);

        // createWmqPackage leaves its crtmqpkg arguments in the shared list, so it is cleared
        // before the rpm command is built.
        clearCommands();
        // --prefix makes rpm relocate the package files into versionHome.
        addCommandArgument("--prefix");
        addCommandArgument(versionHome);
        addCommandArgument(getSilentInstallFileSwitch());

        if (new File(subdir).getName().startsWith(UPDATE_PREFIX)) {
            addCommandArgument(getUpdateSwitch());
            log.info("NOTE: Running rpm in upgrade mode as directory owner of this file begins with: " + UPDATE_PREFIX);
        } else {
            addCommandArgument(getInstallSwitch());
        }

        addCommandArgument(getFilesetDirectory(params));
        addPackageArguments(fullyQualifiedPackageNames);
        addCommandArgument(getLogSwitch());
        addCommandArgument(getInstallationLog());
        log.info("Running the RPM command for packages in the " + subdir + " subdirectory, with the following parameters: ");
        log.info(commandArguments);
        executeCommand();

        return fullyQualifiedPackageNames;
    }


    @Override
    public void uninstallPackages(Map<String, String> params) throws CommandExecutionException, CommandInvocationException, Exception {

        String fullyQualifiedPackageNames = getPackages(params, false);
        // rpm -e takes installed package names, not file paths, so .rpm files are first resolved
        // to their names.
        String RPMpackages = getInstalledRPMPackages(fullyQualifiedPackageNames);

        addCommandArgument(getSilentInstallFileSwitch());
        addCommandArgument(getUninstallSwitch());
        addPackageArguments(RPMpackages);
        addCommandArgument(getLogSwitch());
        addCommandArgument(getInstallationLog());
        log.info("Running the RPM command with the following parameters: ");
        log.info(commandArguments);
        executeCommand();
    }

    @Override
    public void uninstallWMQUsingInstallerPath(String versionHome, Map<String, String> params) throws Exception {

        // While multiInstall is true getValidPackages returns its input unfiltered; no method in
        // this class sets it back to false.
        multiInstall = true;

        String fullyQualifiedPackageNames = getPackages(params, false);
        // The renamed package names carry no .rpm suffix, so getInstalledRPMPackages keeps them as
        // they are instead of querying files.
        fullyQualifiedPackageNames = getWmqPackageNames(params, fullyQualifiedPackageNames);
        String RPMpackages = getInstalledRPMPackages(fullyQualifiedPackageNames);

        // Appending v turns -e into -ev, a verbose erase.
        addCommandArgument(getUninstallSwitch() + "v");
        addPackageArguments(RPMpackages);
        addCommandArgument(getLogSwitch());
        addCommandArgument(getInstallationLog());
        log.info("Running the RPM command to uninstall wmq with the following parameters: ");
        log.info(commandArguments);
        executeCommand();
    }


    @Override
    public Boolean isPackageInstalled(String fullyQualifiedPackageName) throws Exception {

        String RPMPackage;
        // A .rpm file is resolved to its package name with rpm -qp first; any other value is
        // queried as a package name as given.
        if (fullyQualifiedPackageName.contains(".rpm")) {
            RPMPackage = getInstalledRPMPackage(fullyQualifiedPackageName);
            log.debug("RPMPackage " + RPMPackage);
        } else {
            RPMPackage = fullyQualifiedPackageName;
        }
        String output = LocalScriptRunner.getInstance(log).run(new String[]{EXECUTABLE_PATH, "-q", RPMPackage}, false, environmentVariables, startingDirectory);

        // The runner output has its first and last characters dropped and is trimmed; the package
        // counts as installed when that text occurs within RPMPackage and the output lacks rpm's
        // is not installed message.
        if (RPMPackage.contains(output.substring(1, output.length() - 1).trim()) && !(output.contains("is not installed"))) {
            log.debug("RPMPackage: " + RPMPackage + " is installed. Output from LocalscriptRunner: " + output);
            return true;
        } else {
            log.debug("RPMPackage: " + RPMPackage + " is not installed. Output from LocalscriptRunner: " + output);
            return false;
        }
    }

    /**
     * Filters out packages that cannot be installed or uninstalled because they are already installed for install mode and not installed for uninstall mode
     *
     * @param fullyQualifiedPackageNames a comma separated (fully qualified path) list of packages to check
     * @param install                    indicator of installing mode
     * @return A list of valid package names that should be installed/uninstalled
     * @throws Exception general exception
     */

    @Override
    protected String getValidPackages(String fullyQualifiedPackageNames, Boolean install) throws Exception {
        // In multi-instance mode the list is returned as given, with no rpm queries.
        if (multiInstall) {
            return fullyQualifiedPackageNames;
        }

        String[] packages = fullyQualifiedPackageNames.split(",");
        // Each kept entry is followed by a comma, so /p/a.rpm and /p/b.rpm both kept give
        // /p/a.rpm,/p/b.rpm, with a trailing comma; String.split drops that trailing empty entry
        // when the list is split again.
        String validPackages = "";

        log.info("Checking if Packages requested to be installed/uninstalled don't exist/exist");
        for (String packageFile : packages) {
            Boolean PackageIsInstalled = false;

            // Packages in a directory whose name starts with apar are never queried and count as
            // not installed: they are kept for install and dropped for uninstall.
            if (!new File(packageFile).getParentFile().getName().startsWith("apar")) {
                if (!packageFile.contains(".rpm")) {
                    // An entry without .rpm is reduced to its file name, which is both queried as
                    // the package name and the form added to the result.
                    packageFile = new File(packageFile).getName();
                }
                PackageIsInstalled = isPackageInstalled(packageFile);
            }
            if (install) {
                if (PackageIsInstalled) {
                    log.info("WARNING: Package " + packageFile + " is already installed, so not including this in package list...");
                } else {
                    validPackages = validPackages + packageFile + ",";
                    log.info("Package " + packageFile + " is not installed: adding to installation package list...");
                }
            } else {
                if (!PackageIsInstalled) {
                    log.info("WARNING: Package " + packageFile + " is not present, so no need to uninstall - not including this in package list...");
                } else {
                    log.info("Package " + packageFile + " is installed: adding to uninstall package list...");
                    validPackages = validPackages + packageFile + ",";
                }
            }
        }

        return validPackages;
    }


    @Override
    public String getAbsolutePackagePath(Map<String, String> params) {
        // Example: archiveRoot /deploy/archive with no linuxPackageRelativePath gives
        // /deploy/archive/linux; with linuxPackageRelativePath pkgs/rh it gives
        // /deploy/archive/pkgs/rh.
        String archiveRoot = params.get("archiveRoot");
        String packagePath = params.get(PARAM_PACKAGE_RELATIVE_PATH);
        if (packagePath == null) {
            packagePath = archiveRoot + File.separator + DEFAULT_PACKAGE_RELATIVE_PATH;
        } else {
            packagePath = archiveRoot + File.separator + packagePath;
        }
        return packagePath;
    }

    // Queries the name of the RPM package contained in the given package file
    public String getInstalledRPMPackage(String fullyQualifiedPackageName) throws Exception {
        String ret;
        // rpm -qp reads the package name from the file itself; the output's first and last
        // characters are dropped and the rest trimmed, the same handling isPackageInstalled
        // applies.
        ret = LocalScriptRunner.getInstance(log).run(new String[]{"rpm", "-qp", fullyQualifiedPackageName}, true, environmentVariables, startingDirectory);
        ret = ret.substring(1, ret.length() - 1).trim();

        return ret;
    }

    public String getInstalledRPMPackages(String fullyQualifiedPackageNames) throws Exception {
        String RPMpackages = "";

        String[] packages = fullyQualifiedPackageNames.split(",");
        for (String packageFile : packages) {
            String RPMpackage = null;
            // The .rpm test uses the trimmed entry but the untrimmed entry is queried.
            if (packageFile.trim().endsWith(".rpm")) {
                RPMpackage = getInstalledRPMPackage(packageFile);
            } else {
                // Other entries keep only the text after the last separator; an entry with no
                // separator stays whole, since lastIndexOf gives -1 and substring starts at 0.
                RPMpackage = packageFile.substring(packageFile.lastIndexOf(File.separatorChar) + 1);
            }
            log.debug("Adding package " + RPMpackage + " to the list of packages.");
            // As in getValidPackages, the result ends with a comma.
            RPMpackages = RPMpackages + RPMpackage + ",";
        }

        log.info("");
        return RPMpackages;
    }

    /**
     * Method to add a list of package names in comma separated format to the command list. The parameter passed down
     * must - contain fully qualified names and the function will add a corresponding package argument which can be used
     * by the install/uninstall method. The parameter passed in could contain all packages needed to be added or removed.
     * Packages that need neither are already filtered out by getValidPackages.
     *
     * @param packageNames a comma separated list of packages including their absolute path
     * @throws Exception general exception
     */
    @Override
    public void addPackageArguments(String packageNames) throws Exception {
        // Entries are added unfiltered and in order; a trailing comma yields no extra argument
        // because split drops trailing empty strings.
        String[] packages = packageNames.split(",");
        // If we are uninstalling, then "packageNames" will be or are rpm names
        for (String packageFile : packages) {
            addCommandArgument(packageFile);
        }
    }

    public void runLinuxLicenseScript(String fullyQualifiedPackageNames) throws Exception {
        String[] packages;
        if (fullyQualifiedPackageNames.contains(",")) {
            packages = fullyQualifiedPackageNames.split(",");
        } else {
            packages = new String[]{fullyQualifiedPackageNames};
        }
        Boolean licenseScriptRan = false;
        // Each package's own directory is searched for mqlicense.sh, but only the first one found
        // runs, even when packages come from several directories.
        for (String packageFile : packages) {
            File licenseScript = new File(new File(packageFile).getParent() + File.separator + MQ_LICENSE_SCRIPT);
            if (licenseScript.exists() && !licenseScriptRan) {
                log.info("Found first " + MQ_LICENSE_SCRIPT + " script in same directory as filesets: running... (will ignore subsequent ones)");
                LinkedList<String> commandArguments = new LinkedList<String>();
                commandArguments.add(licenseScript.getPath());
                commandArguments.add("-accept");
                log.info("Accepting MQ License: " + MQ_LICENSE_SCRIPT + " -accept");
                LocalScriptRunner.getInstance(log).run(commandArguments.toArray(new String[commandArguments.size()]), true, null, null);
                licenseScriptRan = true;
            }
        }
    }

    public String createWmqPackage(Map<String, String> params, String fullyQualifiedPackageNames) throws Exception {
        String newFullyQualifiedPackageNames = "";
        String[] packages;
        if (fullyQualifiedPackageNames.contains(",")) {
            packages = fullyQualifiedPackageNames.split(",");
        } else {
            packages = new String[]{fullyQualifiedPackageNames};
        }
        Boolean crtmqpkgScriptRan = false;
        String newSubdir = "";
        for (String packageFile : packages) {
            String subdir = new File(packageFile).getParent();
            log.debug("Package parent is [" + subdir + "]");
            // The descriptor is derived from the package's directory name, so all packages of one
            // directory share it.
            String packageDescriptor = getPackageDescriptor(subdir); // this is for the new file name which contains the descriptor that has to be unique
            log.debug("Package Descriptor is [" + packageDescriptor + "]");

            File crtmqpkgScript = new File(subdir + "/" + CRTMQPKG_SCRIPT);
            if (crtmqpkgScript.exists()) {
                // crtmqpkg runs once per stretch of consecutive packages from the same directory,
                // compared case-insensitively; going back to a directory after another one runs it
                // there again.
                if (!crtmqpkgScriptRan || !newSubdir.equalsIgnoreCase(subdir)) {
                    log.info("Found " + CRTMQPKG_SCRIPT + " script in same directory as filesets: running... ");

                    // Basically need to build first command here
                    clearCommands();
                    // The shared argument list is cleared and the starting directory set to the
                    // package directory so ./crtmqpkg resolves there; that directory stays set
                    // after this method returns.
                    setStartingDirectory(subdir);
                    addCommandArgument("./" + CRTMQPKG_SCRIPT);
                    addCommandArgument(packageDescriptor);
                    log.info("Running the " + CRTMQPKG_SCRIPT + " command for linux in the " + subdir + " subdirectory, with the following parameters: ");
                    log.info(commandArguments);
                    executeCommandWithExecutable();
                    crtmqpkgScriptRan = true;
                    newSubdir = subdir;
                }
                // The file name is cut at the last /, not at File.separator.
                String rpmFile = packageFile.substring(packageFile.lastIndexOf("/") + 1);
                String newPackageFileName = changePackageFileName(rpmFile, packageDescriptor);
                log.info("Changed package file name from [" + rpmFile + "] to [" + newPackageFileName + "]");
                // Entries are joined without a trailing comma, unlike getValidPackages.
                if (newFullyQualifiedPackageNames.equalsIgnoreCase("")) {
                    newFullyQualifiedPackageNames = newPackageFileName;
                } else {
                    newFullyQualifiedPackageNames += "," + newPackageFileName;
                    log.info("Package being added now [" + newFullyQualifiedPackageNames + "]");
                }
            }
        }
        return newFullyQualifiedPackageNames;
    }

    private String getPackageDescriptor(String subdir) {
        // Keeps the last path segment with every non-alphanumeric character removed; a result
        // longer than 16 characters is cut to its first 15, while exactly 16 is kept. Example:
        // /pkgs/linux/mq_7.1-fp2 gives mq71fp2, and installation_one_two gives installationonetwo,
        // 18 characters, cut to installationone.
        String packageDescriptor = subdir.substring(subdir.lastIndexOf(File.separatorChar) + 1).replaceAll("[^A-Za-z0-9]", "");
        if (packageDescriptor.length() > 16) {
            return packageDescriptor.substring(0, 15);
        }
        return packageDescriptor;
    }

    /*
    * This will run during uninstall
    * */

    public String getWmqPackageNames(Map<String, String> params, String fullyQualifiedPackageNames) throws Exception {
        // Uses the same directory descriptor as createWmqPackage but returns installed package
        // names, Name_descriptor with no version, and runs no script.
        String newFullyQualifiedPackageNames = "";
        String[] packages;
        if (fullyQualifiedPackageNames.contains(",")) {
            packages = fullyQualifiedPackageNames.split(",");
        } else {
            packages = new String[]{fullyQualifiedPackageNames};
        }

        for (String packageFile : packages) {

            // same naming as createWmqPackage, without running crtmqpkg
            String subdir = new File(packageFile).getParent();
            String packageDescriptor = getPackageDescriptor(subdir); // this is for the new file name which contains the descriptor that has to be unique
            String rpmFile = packageFile.substring(packageFile.lastIndexOf("/") + 1);
            String newPackageFileName = getActualPackageName(rpmFile, packageDescriptor);
            if (newFullyQualifiedPackageNames.equalsIgnoreCase("")) {
                newFullyQualifiedPackageNames = newPackageFileName;
            } else {
                newFullyQualifiedPackageNames += "," + newPackageFileName;
            }
        }
        return newFullyQualifiedPackageNames;
    }

    private String changePackageFileName(String rpmFile, String packageDescriptor) {

        // Assumes the version number follows the first '-', e.g. MQSeriesAlert-7.1.0.2-1.i386.rpm
        String newRpmFile = rpmFile.substring(0, rpmFile.indexOf('-')) + "_" + packageDescriptor + rpmFile.substring(rpmFile.indexOf("-"), rpmFile.length());
        return "/var/tmp/mq_rpms/" + packageDescriptor + "/*/" + newRpmFile;
    }

    private String getActualPackageName(String rpmFile, String packageDescriptor) {
        return rpmFile.substring(0, rpmFile.indexOf('-')) + "_" + packageDescriptor;
    }

    @Override
    public SystemsAdministerable getAdministrator() {
        // Returns a fresh LinuxAdministrator on every call.
        return new LinuxAdministrator();
    }
}
