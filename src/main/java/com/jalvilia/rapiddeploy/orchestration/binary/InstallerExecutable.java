/*
 * Declares the operations of a package installer driven by a parameter map. It keeps an executable
 * path, an ordered list of command arguments, a starting directory and environment variables, plus
 * the switch strings for install, uninstall, update, root path, silent install file and log. With
 * these it runs install, uninstall, multi-installation and primary-installation steps. A command
 * is built up with addCommandArgument and addPackageArguments and then run with executeCommand or
 * executeCommandWithExecutable, so the argument list is state shared across those calls.
 */
package com.jalvilia.rapiddeploy.orchestration.binary;

import com.jalvilia.rapiddeploy.exceptions.CommandExecutionException;
import com.jalvilia.rapiddeploy.exceptions.CommandInvocationException;

import java.util.LinkedList;
import java.util.Map;

public interface InstallerExecutable {

    public String getExecutable();

    public void setExecutable(String exec);

    public SystemsAdministerable getAdministrator();

    public void uninstallPackages(Map<String, String> params) throws CommandExecutionException, CommandInvocationException, Exception;

    public String installPackages(Map<String, String> installParams) throws Exception, CommandExecutionException, CommandInvocationException;

    public void installUsingExecutable(Map<String, String> installParams) throws Exception;

    public void uninstallUsingExecutable(Map<String, String> params) throws Exception;

    public void uninstallExisting(Map<String, String> params, String searchString, String version) throws Exception, CommandExecutionException, CommandInvocationException;

    public String executeCommand() throws CommandExecutionException, CommandInvocationException;

    public void addCommandArgument(String arg);

    /**
     * packageNames arrives as one string; in LinuxGenericInstaller it is a comma-separated list
     * and each entry becomes its own argument, e.g. /p/a.rpm,/p/b.rpm, adds two arguments since
     * String.split drops the trailing empty entry.
     */
    public void addPackageArguments(String packageNames) throws Exception;

    public void setInstallMode(String installMode);

    public LinkedList<String> getCommandArguments();

    public void setCommandArguments(LinkedList<String> commandArguments);

    public String getStartingDirectory();

    public void setStartingDirectory(String startingDirectory);

    public void setEnvironmentVariables(Map<String, String> environmentVariables);

    public Map<String, String> getEnvironmentVariables();

    public String getInstallSwitch();

    public void setInstallSwitch(String installSwitch);

    public String getUninstallSwitch();

    public void setUninstallSwitch(String uninstallSwitch);

    public String getUpdateSwitch();

    public void setUpdateSwitch(String updateSwitch);

    public String getRootPathSwitch();

    public void setRootPathSwitch(String rootPathSwitch);

    public String getSilentInstallFileSwitch();

    public void setSilentInstallFileSwitch(String silentInstallFileSwitch);

    public void setLogSwitch(String switchStr);

    public String getLogSwitch();

    public String getInstallationLog();

    public void setInstallationLog(String installationLog);

    public String getFilesetDirectory(Map<String, String> params);

    public String getAbsolutePackagePath(Map<String, String> params);

    /**
     * True installs the package, false uninstalls it.
     */
    public String installPackage(String packageFile, Map<String, String> params, boolean installMode) throws Exception;

    /**
     * LinuxGenericInstaller's runMultiInstanceInstallCommand passes its versionHome to rpm as the
     * --prefix value.
     */
    public String installPackagesMultiInstall(String versionHome, Map<String, String> params) throws CommandExecutionException, CommandInvocationException, Exception;

    public void unSetPrimaryInstall(String installerPath, Map<String, String> params, String installationName, String installationPath) throws CommandExecutionException, CommandInvocationException, Exception;

    public void setPrimaryInstall(String versionHome, Map<String, String> params) throws CommandExecutionException, CommandInvocationException, Exception;

    /**
     * LinuxGenericInstaller calls this after clearCommands and setStartingDirectory, with a script
     * path relative to that starting directory as the first argument.
     */
    public String executeCommandWithExecutable() throws CommandExecutionException, CommandInvocationException;

    public void uninstallWMQUsingInstallerPath(String installerDir, Map<String, String> params) throws Exception;
}
