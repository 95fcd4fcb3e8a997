/*
 * Installs WebSphere Base silently by building a list of `-OPT name=value` lines from task
 * parameters, writing them to a temporary response file, and running the package's `install`
 * script with that file. `runTask` drives the flow in this order: check required parameters,
 * resolve the temp and install paths, build the responses, write the file, run the installer, then
 * clean up. The script is found under the archive root, or else under a package inside the project
 * that is unpacked first. When the run throws, two installer log files decide whether the job
 * fails or the error is ignored.
 */
package com.jalvilia.rapiddeploy.orchestration.tasks.was;

import com.jalvilia.rapiddeploy.domain.deploy.ArchiveType;
import com.jalvilia.rapiddeploy.exceptions.RapidDeployException;
import com.jalvilia.rapiddeploy.orchestration.core.AbstractWebSphereBinaryTask;
import com.jalvilia.rapiddeploy.orchestration.utils.CoreTaskHelper;
import com.jalvilia.rapiddeploy.utilities.exec.LocalScriptRunner;
import com.jalvilia.rapiddeploy.utilities.io.FileServices;
import com.jalvilia.rapiddeploy.utilities.os.OsUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Silently installs IBM WebSphere Base using a generated response file.
 **/
public class IbmWebsphereBaseInstallTask extends AbstractWebSphereBinaryTask {

  /**
   * Shared logger, exposed to the base class through the `getLog` override below.
   */
  private static final Log log = LogFactory.getLog(IbmWebsphereBaseInstallTask.class);

  /**
   * Registering `installPath` as required makes `hasRequiredTaskParams` in `runTask` fail when no
   * install path is supplied.
   */
  public IbmWebsphereBaseInstallTask() {
    // Setup the required task parameters
    getRequiredTaskParams().add("installPath");
  }

  @Override
  protected Log getLog() {
    return log;
  }

  public void runTask(Map<String, Object> jobParameterMap) throws Throwable {
    // A fresh identifier per run goes into the response file name, so repeated runs in the same
    // temp directory get distinct file prefixes.
    PID = getUuid().toString();
    tmpLocation = "";
    // Check the required parameters have been provided to the task.
    if (!hasRequiredTaskParams()) {
      getLog().error("Task [" + getTaskName() + "]...FAILED...With the following exception.");
      throw new RapidDeployException("Not all required parameters have been provided to this task.");
    }
    /**
     * check tmpPath for slashes if we fail to get a tmpPath we assume java tmp dir
     */
    tmpLocation = checkPath(getValueFromScope("tmpPath", getTmpDir(), true));
    // Backslashes become forward slashes, so `C:\WAS\Base` is logged, written to the response file
    // and passed on the command line as `C:/WAS/Base`.
    String installPath = FilenameUtils.separatorsToUnix(getValueFromScope("installPath", "", false));
    getLog().info("Task [ " + getTaskName() + " ]...installPath: " + installPath);
    String profileName = getOptionProfileName();
    if (profileName.startsWith("profileName "))
      profileName = profileName.substring(("profileName ").length());
    // Responses must be built before the file is written, because option validation inside
    // `getResponses` can throw and stop the task before anything is written or run.
    List<String> responses = getResponses(installPath);
    installWebSphere(installPath, createResponseFile(responses, PID, tmpLocation));
    cleanUp(jobParameterMap, null);
  }

  private void installWebSphere(String installPath, String responseFile) throws Exception {
    // The script extension comes from `OsUtils`, so the same code picks the right script on
    // Windows and on other systems.
    String runCmd = getArchiveRoot() + "/bin/install." + OsUtils.getScriptExtension();
    if (!(new File(runCmd).exists())) {
      getLog().info("File [" + runCmd + "] does not exist...Looking for package with the project");
      // Fallback when the archive root holds no installer: unpack the package named by
      // `projectRelativePathToPackage` and use the script inside it.
      runCmd = getInstallCommandFromProjectPackage();
    }
    // The install location is given twice, here on the command line and as an `-OPT` line in the
    // response file; the response file path is already canonical with forward slashes.
    String runCmdWithOptions = runCmd + " -OPT \"installLocation=" + installPath + "\" -options " + responseFile + " -silent";
    try {
      getLog().info("Task [" + getTaskName() + "]... Running the command: " + runCmdWithOptions);
      getLog().info("Task [" + getTaskName() + "]... the install process will take several minutes to complete with no output, please be patient ...");
      // Environment variables for the script come from the task's variable entries; `LIBPATH` is
      // then overwritten with an empty value, whatever the entries held.
      Map<String, String> env = getTaskEntries(TYPE_VARIABLE);
      env.put("LIBPATH", ""); // run the install command with an empty LIBPATH

      // The script runs with its own `bin` directory's parent as the working directory, taken from
      // the resolved command path.
      ArrayList<String> output = LocalScriptRunner.getInstance(getMaskedPasswordLog()).run(runCmdWithOptions, env, new File(runCmd).getParent());
      if (output != null && !output.isEmpty()) {
        getLog().info("Task [" + getTaskName() + "]... Output of the install command:\n" + StringUtils.join(output, "\n") + "\n");
      }
    } catch (Exception e) {
      // Any exception from the run is not rethrown directly; `handleError` checks the installer
      // logs to decide whether the job fails.
      handleError(installPath, e);
    }
  }

  private String getInstallCommandFromProjectPackage() throws Exception {
    String runCmd = "";
    // The package path is the archive root plus the relative setting; a blank setting makes this
    // the archive root followed by a bare separator.
    File projectPackage = new File(getArchiveRoot() + File.separatorChar + getProjectRelativePathToInstallPackage());
    if (!projectPackage.exists())
      throw new RapidDeployException(
          "IBM WASBase package is not with the project please check setting [projectRelativePathToPackage] is correct and the package exists within the project.");
    File projectPackageUnJarDir = unzipPackage(projectPackage);
    runCmd = projectPackageUnJarDir.getAbsolutePath() + "/bin/install." + OsUtils.getScriptExtension();
    // Execute rights are set on the unpacked `bin` directory so the install script can be launched
    // on Unix-like systems.
    changeToExecuteMode(projectPackageUnJarDir.getAbsolutePath() + "/bin");
    return runCmd;
  }

  private File unzipPackage(File projectPackage) throws IOException, Exception {
    // The archive type is the text after the last dot in the path, matched case-sensitively
    // against the enum constants, e.g. `/proj/pkg/was.zip` gives `zip`. An extension with no
    // matching constant makes `valueOf` throw `IllegalArgumentException` before the switch is
    // reached.
    ArchiveType type = ArchiveType.valueOf((projectPackage.getAbsolutePath().substring(projectPackage.getAbsolutePath().lastIndexOf(".") + 1)));
    // `Boolean.valueOf` yields true only for the text `true` in any letter case; anything else,
    // including the default, selects the non-Ant unpacker.
    Boolean lbooleanAntCompression = Boolean.valueOf(getValueFromScope("useAntCompression", "false", true));
    // A random UUID suffix gives each run its own sibling directory next to the package, e.g.
    // `was.zip_<uuid>`, so earlier extractions are not overwritten.
    File projectPackageUnJarDir = new File(projectPackage.getAbsolutePath() + "_" + UUID.randomUUID().toString());
    switch (type) {
      case jar:
      case tar:
      case zip:
        FileServices.createDirectory(projectPackageUnJarDir);
        // `jar`, `tar` and `zip` all go through the same helpers; only the `useAntCompression`
        // flag chooses between the two.
        if (lbooleanAntCompression)
          CoreTaskHelper.unjarAnt(projectPackage, projectPackageUnJarDir);
        else
          CoreTaskHelper.unjar(projectPackage, projectPackageUnJarDir);
        return projectPackageUnJarDir;
      // Enum constants other than the three above land here and stop the task with a plain
      // `Exception`.
      default:
        getLog().error("The package type is not supported/recognised: " + type.name());
        throw new Exception("The package type is not supported/recognised: " + type.name());
    }
  }

  private void changeToExecuteMode(String archiveRoot) {
    // Mode changes are skipped on Windows; on other systems a failure is logged only, so the task
    // goes on and the later script run shows any problem.
    if (isNotWindows()) {
      try {
        FileServices.changeModeUnix(archiveRoot, 755, true);
      } catch (Exception e) {
        getLog().error(e);
      }
    }
  }

  private String getProjectRelativePathToInstallPackage() {
    final String projectRelativePathToPackage = getValueFromScope("projectRelativePathToPackage", "", false);
    // A blank setting is logged as nothing and returns the empty string.
    if (StringUtils.isNotBlank(projectRelativePathToPackage)) {
      getLog().info("Task [ " + getTaskName() + " ]...projectRelativePathToPackage: " + projectRelativePathToPackage);
      return projectRelativePathToPackage;
    }
    return "";
  }

  private void handleError(String installPath, Exception e) {
    boolean installFailed = false;
    final String successString = "INSTCONFSUCCESS";
    // The command log under the archive root is checked first; the installation log under the
    // install path is checked only when the command log shows success. The error is ignored only
    // when both files exist and each has a line containing `INSTCONFSUCCESS`.
    installFailed = handleLogFile(e, successString, getArchiveRoot() + "/logs/log.txt", true);
    if (!installFailed) {
      installFailed = handleLogFile(e, successString, installPath + "/logs/install/log.txt", false);
    }
    // Details were already written by `handleLogFile`, so the exception here only stops the job.
    if (installFailed) {
      // As the error already has been logged just thrown exception to interrupt the job
      throw new RapidDeployException("Task returned non-zero return code from the install command.");
    } else {
      // Reached when both logs report success even though the run threw, so the installation is
      // treated as complete.
      getLog().warn("Ignoring the return code.");
    }
  }

  private boolean handleLogFile(Exception e, final String successString, String logFile, boolean isCommandLogFile) {
    boolean installFailed;
    installFailed = false;
    // A missing log file counts as failure: nothing proves the install succeeded.
    if (!(new File(logFile)).exists()) {
      if (isCommandLogFile)
        getLog().warn("The WAS install command log file [" + logFile + "] does not exist.");
      else
        getLog().warn("The WAS installation log file [" + logFile + "] does not exist.");
      installFailed = true;
    } else {
      try {
        // `readlog` returns false both when the marker is absent and when the file cannot be read,
        // so either case counts as failure here.
        if (!readlog(logFile, successString)) {
          installFailed = true;
          if (isCommandLogFile)
            getLog().error("WAS install command failed");
          else
            getLog().error("WAS installation failed");

          // Log original error...
          getLog().error(e.getCause(), e);
          getLog().error("==================================================================");
          getLog().error("== Contents of " + logFile + " ==");
          getLog().error("==================================================================");
          getLog().error(FileServices.readFileAsString(new File(logFile)));
        }
      } catch (Exception e1) {
        // `installFailed` is already true before the file contents are read, so a read error here
        // still leaves the step marked failed.
        getLog().error("Failed to read the WAS install command log file [" + logFile + "].", e1);
      }
    }
    return installFailed;
  }

  private boolean readlog(String fileName, String searchString) throws Exception {
    boolean stringFound = false;
    try {
      ArrayList<String> fileData = FileServices.readFile(fileName);
      // The loop does not stop at the first match, so every line containing the search string is
      // logged.
      for (String line : fileData) {
        if (StringUtils.isNotBlank(line) && line.contains(searchString)) {
          getLog().info(line);
          stringFound = true;
        }
      }
    } catch (Exception e) {
      // Read errors are logged as a warning and give false, the same result as the string being
      // absent.
      getLog().warn("could not read the file: " + fileName);
    }
    return stringFound;
  }

  /**
   * Create the response file
   * 
   */
  private String createResponseFile(final List<String> responses, String PID, final String tmpLocation) throws Exception {
    getLog().info("Task [" + getTaskName() + "]...create the response file...");
    File responsefile;
    try {
      // The file is created in the given temp directory; `createTempFile` throws if that directory
      // does not exist, and that is wrapped below. The name is `installWASBase_<PID>` plus a
      // generated part and `.txt`.
      responsefile = File.createTempFile("installWASBase_" + PID, ".txt", new File(tmpLocation));
      FileServices.writeToFile(responses, responsefile);
      // The canonical path with forward slashes is what `installWebSphere` places after
      // `-options`.
      return FilenameUtils.separatorsToUnix(responsefile.getCanonicalPath());
    } catch (Exception io) {
      throw new RapidDeployException("Error creating the responsefile", io);
    }
  }

  private ArrayList<String> getResponses(String installPath) {
    ArrayList<String> responses = new ArrayList<String>();
    // General Options...
    addOptionToList(responses, "silentInstallLicenseAcceptance", "true");
    addOptionToList(responses, "if_cip_modifyexistinginstall", "customizationAndMaintenance");
    addOptionToList(responses, "allowNonRootSilentInstall", "true");
    addOptionToList(responses, "disableOSPrereqChecking", "true");
    addOptionToList(responses, "disableNonBlockingPrereqChecking", "true");
    addOptionToList(responses, "installType", "installNew");
    addOptionToList(responses, "installLocation", installPath);
    addOptionToList(responses, "traceFormat", "ALL");
    addOptionToList(responses, "traceLevel", "DEBUG");
    addOptionToList(responses, "feature", "noFeature");
    // IBM WAS Options...
    String enableSecurity = getOptionEnableAdminSecurity();
    // `getOptionEnableAdminSecurity` admits only `true` or `false`, so security is on only for the
    // exact text `true`; then the user name and password are added as well.
    if (StringUtils.isNotBlank(enableSecurity) && Boolean.parseBoolean(enableSecurity)) {
      addOptionToList(responses, "PROF_enableAdminSecurity", "true");
      addOptionToList(responses, "PROF_adminUserName", getOptionAdminUserName());
      addOptionToList(responses, "PROF_adminPassword", getOptionAdminPassword());
    }
    else {
      addOptionToList(responses, "PROF_enableAdminSecurity", "false");
    }
    addOptionToList(responses, "PROF_profileName", getOptionProfileName());
    addOptionToList(responses, "PROF_profilePath", getOptionProfilePath());
    addOptionToList(responses, "PROF_hostName", getOptionHostname());
    // -------------------------------
    // Node Options...
    // -------------------------------
    addOptionToList(responses, "PROF_cellName", getOptionCellName());
    addOptionToList(responses, "PROF_nodeName", getOptionNodeName());
    // -------------------------------
    // Other Options...
    // -------------------------------
    addOptionToList(responses, "PROF_isDefault", getOptionIsDefault());
    addOptionToList(responses, "PROF_omitAction", getOptionOmitAction());
    // -------------------------------
    // Profile Security Options...
    // -------------------------------
    addOptionToList(responses, "PROF_keyStorePassword", getOptionKeyStorePassword());
    // -------------------------------
    // Self signed certs
    // -------------------------------
    addOptionToList(responses, "PROF_personalCertDN", getOptionPersonalCertDN());
    addOptionToList(responses, "PROF_personalCertValidityPeriod", getOptionPersonalCertValidityPeriod());
    addOptionToList(responses, "PROF_signingCertDN", getOptionSigningCertDN());
    addOptionToList(responses, "PROF_signingCertValidityPeriod", getOptionSigningCertValidityPeriod());
    // -------------------------------
    // Import Certs
    // -------------------------------
    addOptionToList(responses, "PROF_importPersonalCertKS", getOptionImportPersonalCertKS());
    addOptionToList(responses, "PROF_importPersonalCertKSType", getOptionImportPersonalCertKSType());
    addOptionToList(responses, "PROF_importPersonalCertKSPassword", getOptionImportPersonalCertKSPassword());
    addOptionToList(responses, "PROF_importPersonalCertKSAlias", getOptionImportPersonalCertKSAlias());
    addOptionToList(responses, "PROF_importSigningCertKS", getOptionImportSigningCertKS());
    addOptionToList(responses, "PROF_importSigningCertKSType", getOptionImportSigningCertKSType());
    addOptionToList(responses, "PROF_importSigningCertKSPassword", getOptionImportSigningCertKSPassword());
    addOptionToList(responses, "PROF_importSigningCertKSAlias", getOptionImportSigningCertKSAlias());
    // -------------------------------
    // The Default ports and port assignments
    // -------------------------------
    addOptionToList(responses, "PROF_defaultPorts", getOptionDefaultPorts());
    addOptionToList(responses, "PROF_startingPort", getOptionStartingPort());
    addOptionToList(responses, "PROF_portsFile", getOptionPortsFile());
    addOptionToList(responses, "PROF_validatePorts", getOptionValidatePorts());
    // -------------------------------
    // Windows Service options
    // -------------------------------
    if (isWindows()) {
      addOptionToList(responses, "PROF_winserviceCheck", getOptionWinserviceCheck());
      addOptionToList(responses, "PROF_winserviceAccountType", getOptionWinserviceAccountType());
      addOptionToList(responses, "PROF_winserviceUserName", getOptionWinserviceUserName());
      addOptionToList(responses, "PROF_winservicePassword", getOptionWinservicePassword());
      addOptionToList(responses, "PROF_winserviceStartupType", getOptionWinserviceStartupType());
    }
    else {
      addOptionToList(responses, "PROF_enableService", getOptionEnableService());
      addOptionToList(responses, "PROF_serviceUserName", getOptionServiceUserName());
    }
    // -------------------------------
    // Management node options
    // -------------------------------
    String profileType = getOptionProfileType();
    // A blank profile type writes no profile-type line; `none` writes only that line; `management`
    // adds the admin-agent server type; `standAlone` adds the server and web server plugin
    // options.
    if (StringUtils.isNotBlank(profileType)) {
      addOptionToList(responses, "profileType", profileType);
      if ("management".equals(profileType)) {
        addOptionToList(responses, "PROF_serverType", "ADMIN_AGENT");
        // -------------------------------
        // Standalone Server Options
        // -------------------------------
      }
      else if ("standAlone".equals(profileType)) {
        addOptionToList(responses, "PROF_serverName", getOptionServerName());
        addOptionToList(responses, "PROF_isDeveloperServer", getOptionIsDeveloperServer());
        // -------------------------------
        // Plugin Options (used in standalone server only)
        // -------------------------------
        addOptionToList(responses, "PROF_webServerCheck", getOptionWebServerCheck());
        addOptionToList(responses, "PROF_webServerType", getOptionWebServerType());
        addOptionToList(responses, "PROF_webServerOS", getOptionWebServerOS());
        addOptionToList(responses, "PROF_webServerName", getOptionWebServerName());
        addOptionToList(responses, "PROF_webServerHostname", getOptionWebServerHostname());
        addOptionToList(responses, "PROF_webServerPort", getOptionWebServerPort());
        addOptionToList(responses, "PROF_webServerInstallPath", getOptionWebServerInstallPath());
        addOptionToList(responses, "PROF_webServerPluginPath", getOptionWebServerPluginPath());
      }
    }
    /**
     * ensure passwords are not written to the log
     */
    List<String> responsesForLog = new ArrayList<String>();
    // Lines are compared after lowercasing, so any line with `password` anywhere, e.g. `-OPT
    // PROF_adminPassword=...`, is left out of the log but kept in the returned list.
    for (String line : responses) {
      if (!line.toLowerCase().contains("password"))
        responsesForLog.add(line);
    }
    getLog().info("Response File Contents:\n" + StringUtils.join(responsesForLog, "\n"));
    return responses;
  }

  private void addOptionToList(ArrayList<String> responses, String optionName, String optionValue) {
    // A null list, blank name or blank value is skipped silently. Otherwise the line is written in
    // the form `-OPT name=value`, e.g. `-OPT installType=installNew`.
    if (responses != null && StringUtils.isNotBlank(optionName) && StringUtils.isNotBlank(optionValue))
      responses.add("-OPT " + optionName + "=" + optionValue);
  }

  private String getOptionAdminUserName() {
    return getStringOption("adminUserName");
  }

  private String getOptionAdminPassword() {
    return getStringOption("adminPassword");
  }

  private String getOptionCellName() {
    return getStringOption("cellName");
  }

  private String getOptionPersonalCertValidityPeriod() {
    return getStringOption("personalCertValidityPeriod");
  }

  /**
   * Only the exact text `true` or `false` passes; other values make `getStringOption` throw.
   */
  private String getOptionDefaultPorts() {
    return getStringOption("defaultPorts", new String[] {"true", "false"});
  }

  private String getOptionEnableAdminSecurity() {
    return getStringOption("enableAdminSecurity", new String[] {"true", "false"});
  }

  private String getOptionHostname() {
    return getStringOption("hostName");
  }

  private String getOptionImportPersonalCertKS() {
    return getStringOption("importPersonalCertKS");
  }

  private String getOptionImportPersonalCertKSType() {
    return getStringOption("importPersonalCertKSType");
  }

  private String getOptionImportPersonalCertKSPassword() {
    return getStringOption("importPersonalCertKSPassword");
  }

  private String getOptionImportPersonalCertKSAlias() {
    return getStringOption("importPersonalCertKSAlias");
  }

  private String getOptionImportSigningCertKS() {
    return getStringOption("importSigningCertKS");
  }

  private String getOptionImportSigningCertKSType() {
    return getStringOption("importSigningCertKSType");
  }

  private String getOptionImportSigningCertKSPassword() {
    return getStringOption("importSigningCertKSPassword");
  }

  private String getOptionImportSigningCertKSAlias() {
    return getStringOption("importSigningCertKSAlias");
  }

  private String getOptionIsDefault() {
    return getStringOption("isDefault", new String[] {"true", "false"});
  }

  private String getOptionOmitAction() {
    return getStringOption("omitAction");
  }

  private String getOptionIsDeveloperServer() {
    return getStringOption("isDeveloperServer", new String[] {"true", "false"});
  }

  private String getOptionKeyStorePassword() {
    return getStringOption("keyStorePassword");
  }

  private String getOptionNodeName() {
    return getStringOption("nodeName");
  }

  private String getOptionPersonalCertDN() {
    return getStringOption("personalCertDN");
  }

  /**
   * Path options get forward slashes through `getFilePathOption` but are not checked to exist.
   */
  private String getOptionPortsFile() {
    return getFilePathOption("portsFile");
  }

  private String getOptionProfileName() {
    return getStringOption("profileName");
  }

  private String getOptionProfileType() {
    // Matching is case-sensitive, so `standalone` is rejected because the allowed value is
    // `standAlone`.
    return getStringOption("profileType", new String[] {"none", "standAlone", "management"});
  }

  private String getOptionProfilePath() {
    return getFilePathOption("profilePath");
  }

  private String getOptionServerName() {
    return getStringOption("serverName");
  }

  private String getOptionSigningCertDN() {
    return getStringOption("signingCertDN");
  }

  private String getOptionSigningCertValidityPeriod() {
    // Passed through `getIntegerOption`, so the value must be made only of digits, e.g. `365`.
    return getIntegerOption("signingCertValidityPeriod");
  }

  private String getOptionStartingPort() {
    return getIntegerOption("startingPort");
  }

  private String getOptionValidatePorts() {
    return getStringOption("validatePorts", new String[] {"true", "false"});
  }

  private String getOptionWebServerCheck() {
    return getStringOption("webServerCheck", new String[] {"true", "false"});
  }

  private String getOptionWebServerHostname() {
    return getStringOption("webServerHostname");
  }

  private String getOptionWebServerInstallPath() {
    return getFilePathOption("webServerInstallPath");
  }

  private String getOptionWebServerName() {
    return getStringOption("webServerName");
  }

  private String getOptionWebServerOS() {
    return getStringOption("webServerOS");
  }

  private String getOptionWebServerPluginPath() {
    return getFilePathOption("webServerPluginPath");
  }

  private String getOptionWebServerPort() {
    return getIntegerOption("webServerPort");
  }

  private String getOptionWebServerType() {
    // The allowed web server types are upper-case constants compared exactly, so `ihs` is
    // rejected.
    return getStringOption("webServerType", new String[] {"IHS", "SUNJAVASYSTEM", "IIS", "DOMINO", "APACHE", "HTTPSERVER_ZOS"});
  }

  private String getOptionWinserviceAccountType() {
    return getStringOption("winserviceAccountType", new String[] {"specifieduser", "localsystem"});
  }

  private String getOptionWinserviceCheck() {
    return getStringOption("winserviceCheck", new String[] {"true", "false"});
  }

  private String getOptionWinservicePassword() {
    return getStringOption("winservicePassword");
  }

  private String getOptionEnableService() {
    return getStringOption("enableService");
  }

  private String getOptionServiceUserName() {
    return getStringOption("serviceUserName");
  }

  private String getOptionWinserviceStartupType() {
    // Only `manual`, `automatic` or `disabled` in lower case are accepted.
    return getStringOption("winserviceStartupType", new String[] {"manual", "automatic", "disabled"});
  }

  private String getOptionWinserviceUserName() {
    return getStringOption("winserviceUserName");
  }

  private String getStringOption(String optionName) {
    // A null array of valid values means no restriction; any non-blank value is returned.
    return getStringOption(optionName, null);
  }

  private String getStringOption(String optionName, String[] validValues) {
    // Each option is read with the empty string as default, so an unset option and a blank one
    // both return `""`.
    String optionValue = getValueFromScope(optionName, "", true);
    if (StringUtils.isNotBlank(optionValue)) {
      if (validValues != null) {
        for (String validValue : validValues) {
          // Exact, case-sensitive comparison; the first matching allowed value is returned, and a
          // value matching none of them falls through to the exception below.
          if (optionValue.equals(validValue)) {
            // Options whose name contains `password` in any letter case are returned but never
            // logged.
            if (!optionName.toLowerCase().contains("password"))
              getLog().info("Task [ " + getTaskName() + " ]..." + optionName + ": " + optionValue);
            return optionValue;
          }
        }
        throw new RapidDeployException("Value [" + optionValue + "] is not valid for the option [" + optionName + "], only valid values are: " + StringUtils.join(validValues, ", "));
      }
      if (!optionName.toLowerCase().contains("password"))
        getLog().info("Task [ " + getTaskName() + " ]..." + optionName + ": " + optionValue);
      return optionValue;
    }
    return "";
  }

  private String getIntegerOption(String optionName) {
    String optionValue = getValueFromScope(optionName, "", true);
    if (StringUtils.isNotBlank(optionValue)) {
      // `StringUtils.isNumeric` accepts digits only, so `9080` passes while `-1`, `1.5` or `9 080`
      // throw. The text is returned as is, not parsed, so no integer range is checked.
      if (!StringUtils.isNumeric(optionValue))
        throw new RapidDeployException("Option [" + optionName + "] is not a numeric value [" + optionValue + "]");
      getLog().info("Task [ " + getTaskName() + " ]..." + optionName + ": " + optionValue);
      return optionValue;
    }
    return "";
  }

  private String getFilePathOption(String optionName) {
    String optionValue = getValueFromScope(optionName, "", true);
    if (StringUtils.isNotBlank(optionValue)) {
      // Backslashes become forward slashes, e.g. `C:\ports\p.props` becomes `C:/ports/p.props`,
      // matching the install path format used elsewhere.
      final String val = FilenameUtils.separatorsToUnix(optionValue);
      getLog().info("Task [ " + getTaskName() + " ]..." + optionName + ": " + val);
      return val;
    }
    return "";
  }
}
