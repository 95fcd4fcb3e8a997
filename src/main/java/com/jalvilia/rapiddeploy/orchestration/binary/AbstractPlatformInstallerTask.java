package com.jalvilia.rapiddeploy.orchestration.binary;

import com.jalvilia.rapiddeploy.orchestration.core.AbstractControlTask;
import com.jalvilia.rapiddeploy.orchestration.utils.CoreTaskHelper;

import java.io.File;
import java.io.IOException;

/**
 * Base for installer tasks that pick OS-specific installer and administrator helpers at run time;
 * the two protected fields are not filled here.
 */
public abstract class AbstractPlatformInstallerTask extends AbstractControlTask implements PlatformInstallable
{
    String installerPath;

    // This holds the list of installation packages.
    String installationPackages;

    // This operating system specific class provides the correct package installation and version check
    protected SystemsAdministerable systemsAdministerable;
    protected InstallerExecutable installerExecutable;

    /**
     * Returns null on HP and any unrecognised OS, so callers must check before use; the checks run
     * in Linux, AIX, Solaris, Windows order.
     */
    public InstallerExecutable getOsSpecificExecutable()
    {
        if (isLinux())
            return new LinuxGenericInstaller();
        else if (isAix())
            return new AixGenericInstaller();
        else if (isSolaris())
            return new SolarisGenericInstaller();
        else if (isWindows())
            return new WindowsGenericInstaller();
        else
            return null;
    }

    /**
     * Same order and null result as getOsSpecificExecutable, so the two always agree on which
     * platforms are supported.
     */
    public SystemsAdministerable getOsSpecificAdministerable()
    {
        if (isLinux())
            return new LinuxAdministrator();
        else if (isAix())
            return new AixAdministrator();
        else if (isSolaris())
            return new SolarisAdministrator();
        else if (isWindows())
            return new WindowsAdministrator();
        else
            return null;
    }

    /**
     * @return one of the predefined types: linux, aix, solaris, hp, windows. Can be null.
     */
    public String getOs()
    {
        // Unlike the two factories above, this one also recognises HP, so a non-null OS name does
        // not mean an installer exists for it.
        if (isLinux())
            return "linux";
        else if (isAix())
            return "aix";
        else if (isSolaris())
            return "solaris";
        else if (isHP())
            return "hp";
        else if (isWindows())
            return "windows";
        else
            return null;
    }

    /**
     * @param task - The task name to use for logging purposes
     * @param spaceRequired - The actual disk space (in MB) required for the packages to be installed
     * @param directoryName - The file system path of the directory/mountpoint to check
     * @param create - set to true if the directory is to be created
     */
    public void checkDiskSpace(String task, Integer spaceRequired, String directoryName, boolean create) throws Exception
    {
        getLog().info("Task [ " + task + " ]... Verify target disk space [ " + spaceRequired + "Mb ]...");

        // The directory is created before the checks because the space and writability checks are
        // run against this path.
        if (create)
        {
            // Create the specified directory if it does not exist on the filesystem
            File directory = new File(directoryName);
            CoreTaskHelper.createDirectory(directory);
        }

        // Verify that there is enough free space and that the directory is writable
        CoreTaskHelper.checkDiskSpace(spaceRequired, directoryName, true);
        CoreTaskHelper.checkDiskWritable(directoryName, true);
    }

    public void changeOwner(String task, String directoryName, String owner) throws Exception
    {
        getLog().info("Task [" + task + "]...set installation owner to: " + owner);

        File directory = new File(directoryName);
        CoreTaskHelper.changeOwner(directory, owner);
    }

    public String getInstallerPath()
    {
        return installerPath;
    }

    public void setInstallerPath(String installerPath)
    {
        this.installerPath = installerPath;
    }

    /**
     * Bulk variant that logs once and hands every path to the helper in a single call.
     */
    public void changeOwner(String task, String[] directoryPaths, String owner) throws Exception
    {
        getLog().info("Task [ " + task + " ]...set installation owner to: " + owner);
        CoreTaskHelper.changeOwner(directoryPaths, owner);
    }

    /**
     * Stops at the first non-empty path; an empty array returns true.
     */
    public boolean checkInstallationPathsAreEmpty(String[] paths) throws IOException
    {
        for (String path : paths)
        {
            if(!CoreTaskHelper.isDirEmpty(path))
                return false;
        }
        return true;
    }

    /**
     * Only reports, never creates; a regular file at the path counts as missing.
     */
    public boolean checkInstallationPathsExist(String[] paths)
    {
        for (String path : paths)
        {
            File file = new File(path);
            getLog().info("Checking that directory " + file + " exists");
            if (!(file.isDirectory()))
            {
                getLog().error("Directory " + file + " does not exist!");
                return false;
            }
        }
        return true;
    }

    /**
     * With createDirs true every missing directory is created and the result is always true,
     * unless creation throws.
     */
    public boolean checkInstallationPathsExist(String[] paths,Boolean createDirs) throws Exception
    {
        for (String path : paths)
        {
            File file = new File(path);
            getLog().info("Checking that directory " + file + " exists");
            // Unboxes createDirs, so a null Boolean throws NullPointerException here.
            if (!(file.isDirectory())&& !createDirs)
            {
                getLog().error("Directory " + file + " does not exist!");
                return false;
            }else if(!(file.isDirectory())&& createDirs)
            {
                CoreTaskHelper.createDirectory(file);
            }
        }
        return true;
    }


    public boolean createResponseFile(String contents)
    {
        return false;
    }


    public String getCurrentVersion()
    {
        return null;
    }

    public String getInstallableVersion()
    {
        return null;
    }

    public void setInstallableVersion(String installableVersion)
    {
    }

    /**
     * An installation is assumed to exist whenever the directory is not empty, whatever its
     * contents.
     */
    public boolean installationExists(String path) throws IOException
    {
        if(CoreTaskHelper.isDirEmpty(path))
        {
            return false;
        } else
            return true;
    }

    public boolean isInstallableVersionNewer(String currentVersion, String installableVersion)
    {
        return false;
    }
}
