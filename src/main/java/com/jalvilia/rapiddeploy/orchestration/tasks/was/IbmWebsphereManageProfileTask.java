/*
 * Runs the application server's manageprofiles script for one configured action, such as creating
 * or deleting a profile. runTask reads the action and install path from scope. For create and
 * delete it first checks whether the profile exists by running the script with -listProfiles. It
 * then writes the action and its name=value options to a response file in the temp directory and
 * runs the script with -response pointing at that file. On non-Windows hosts, when the current
 * user name contains "root" and a userID is set, each command is wrapped in su so it runs as that
 * user. The PID and tmpLocation fields link each run's response file to cleanUp, which deletes it
 * afterwards.
 */
package com.jalvilia.rapiddeploy.orchestration.tasks.was;

import com.jalvilia.rapiddeploy.exceptions.RapidDeployException;
import com.jalvilia.rapiddeploy.orchestration.core.AbstractControlTask;
import com.jalvilia.rapiddeploy.utilities.exec.LocalScriptRunner;
import com.jalvilia.rapiddeploy.utilities.io.FileListFilter;
import com.jalvilia.rapiddeploy.utilities.io.FileServices;
import com.jalvilia.rapiddeploy.utilities.os.OsUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Task to manage websphere profiles. If websphere uses any user domain user then module provide capability to
 * add user command to "runas" that particular user.
 */
public class IbmWebsphereManageProfileTask extends AbstractControlTask {
    private static final Log log = LogFactory.getLog(IbmWebsphereManageProfileTask.class);

    /**
     * A fresh id for each run, set at the start of runTask. It becomes part of the response file
     * name and builds the filter that cleanUp uses to find that run's temporary files.
     */
    private String PID;

    /**
     * Temporary directory shared by runTask, which writes the response file there, and cleanUp,
     * which lists and deletes files from it.
     */
    private String tmpLocation;

    /**
     * Default constructor
     */
    public IbmWebsphereManageProfileTask() {
        // Registers installPath as mandatory; runTask checks it through hasRequiredTaskParams
        // before doing any work.
        getRequiredTaskParams().add("installPath");
    }

    @Override
    protected Log getLog() {
        return log;
    }

    public void runTask(Map<String, Object> jobParameterMap) throws Throwable {
        // PID and tmpLocation are reset on every call, so state from an earlier run on the same
        // instance never reaches cleanUp.
        PID = getUuid().toString();
        tmpLocation = "";
        if (!hasRequiredTaskParams()) {
            getLog().error("Task [" + this.getTaskName() + "]...FAILED...With the following exception.");
            throw new RapidDeployException("Not all required parameters have been provided to this task.");
        }
        tmpLocation = checkPath(getValueFromScope("tmpPath", getTmpDir(), true));
        // Backslashes become forward slashes, so the "/bin" suffixes added later give one
        // consistent separator style, e.g. "C:\srv\AppServer" becomes "C:/srv/AppServer".
        String installPath = FilenameUtils.separatorsToUnix(getValueFromScope("installPath", "", false));
        getLog().info("Task [ " + this.getTaskName() + " ]...installPath: " + installPath);
        // getOptionProfileName returns "profileName=value" or "". The prefix is stripped because
        // the -listProfiles output holds bare names, e.g. "profileName=AppSrv01" becomes
        // "AppSrv01". With no profileName set the name stays "", and blank list entries are
        // skipped, so create passes the check and delete throws.
        String profileName = getOptionProfileName();
        if (profileName.startsWith("profileName=")) {
            profileName = profileName.substring("profileName=".length());
        }
        String action = getManageProfilesAction();
        // Only create and delete are checked against the existing profiles. Every other valid
        // action goes straight to the response file and script run.
        if ("create".equals(action)) {
            if (checkIfProfileExists(profileName, installPath)) {
                throw new RapidDeployException("Task [" + this.getTaskName() + "]...Cannot create: " + profileName
                        + ", it already exists in cell " + getOptionCellName());
            }
        } else if ("delete".equals(action)) {
            if (!checkIfProfileExists(profileName, installPath)) {
                throw new RapidDeployException("Task [" + this.getTaskName() + "]...Cannot delete: " + profileName
                        + ", it does not exist.");
            }
        }
        // Order matters: the options are built and written to the response file before the script
        // runs, because the script reads the file given after -response.
        List<String> options = getActionOptions(action);
        String responseFileName = createResponseFile(options, PID, tmpLocation);
        manageWebsphereProfile(installPath, responseFileName);
        // After the script deletes a profile, any files left under profilePath are removed. The
        // "profilePath=" prefix is stripped as for profileName. An unset path becomes "", which is
        // not an existing file, so nothing is deleted.
        if ("delete".equals(action)) {
            String profilePath = getOptionProfilePath();
            if (profilePath.startsWith("profilePath=")) {
                profilePath = profilePath.substring("profilePath=".length());
            }
            if (new File(profilePath).exists()) {
                getLog().info("Task [" + this.getTaskName() + "]...delete any remaining files from [" + profilePath
                        + "]...");
                try {
                    // Only the directory's contents are removed, and any failure during the delete
                    // or the pause is rethrown as a RapidDeployException that names the path.
                    FileServices.deleteDirectoryContents(new File(profilePath));
                    // brief pause after deleting the profile directory contents
                    Thread.sleep(2000L);
                } catch (Exception e) {
                    throw new RapidDeployException("Cannot delete: " + profilePath + " contents", e);
                }
            }
        }
        // On success cleanUp is called here directly with a null error, so only the temp files are
        // removed and the base class cleanUp is not invoked.
        cleanUp(jobParameterMap, null);
    }

    /**
     * Deletes the files in tmpLocation selected by a filter built from this run's PID, logging
     * each name. When an error is passed, it also logs the failure and hands off to the base class
     * cleanUp.
     */
    @Override
    protected void cleanUp(Map<String, Object> jobParameterMap, Throwable error) {
        getLog().info("Task [" + this.getTaskName() + "]...remove temporary files");
        File directory = new File(tmpLocation);
        File[] fileList = FileServices.listFilesAsArray(directory, new FileListFilter(PID), false);
        for (File file : fileList) {
            getLog().info(file.getName());
            FileServices.delete(file);
        }
        if (error != null) {
            this.getLog().error("Task [" + this.getTaskName() + "]...FAILED...With the following exception.");
            this.getLog().error(error.getCause(), error);
            super.cleanUp(jobParameterMap, error);
        }
    }

    private void manageWebsphereProfile(String installPath, String responseFile) throws Exception {
        String runAs = checkUser();
        String wrapper = checkUserWrapper();
        String startDir = installPath + "/bin";
        String runCmd = runAs + wrapper + installPath + "/bin/manageprofiles." + OsUtils.getScriptExtension()
                + " -response " + responseFile + wrapper;
        Map<String, String> env = new HashMap<>();
        // Uses a new environment map holding only an empty LIBPATH, unlike getWebSphereProfiles,
        // which starts from the task's variable entries.
        env.put("LIBPATH", "");
        try {
            ArrayList<String> output = LocalScriptRunner.getInstance(getMaskedPasswordLog()).run(runCmd, env, startDir);
            if (output != null) {
                for (String line : output) {
                    this.getLog().info(line);
                }
            }
        } catch (Exception e) {
            getLog().error("manage profile command failed");
            getLog().error(e.getCause(), e);
            throw e;
        }
    }

    /**
     * Returns the su prefix only on non-Windows hosts, when the current user name contains "root"
     * as a substring and userID is not blank. Otherwise it returns "", which also turns off the
     * quote wrapper. The userID is trimmed, e.g. " deploy " gives "su - deploy -c ".
     */
    private String checkUser() {
        String runAs = "";
        if (isNotWindows()) {
            String userID = getValueFromScope("userID", "", true);
            if (getUserName().contains("root") && (StringUtils.isNotBlank(userID))) {
                runAs = "su - " + userID.trim() + " -c ";
            }
        }
        return runAs;
    }

    /**
     * Quotes are added whenever checkUser returns the su prefix, whose -c takes the quoted command
     * as one argument.
     */
    private String checkUserWrapper() {
        return !checkUser().isEmpty() ? "\"" : "";
    }

    /**
     * Returns true when any non-blank entry of the -listProfiles result equals profileName
     * exactly, case included. A null list, meaning no output or no bracketed line, counts as not
     * existing.
     */
    private boolean checkIfProfileExists(String profileName, String installPath) throws Exception {
        String[] profiles = getWebSphereProfiles(installPath);
        boolean returnVal = false;
        if (profiles != null) {
            for (String profile : profiles) {
                if (StringUtils.isNotBlank(profile)) {
                    getLog().debug("Task [" + this.getTaskName() + "]..checkIfProfileExists: found profile named: ["
                            + profile + "], testing with [" + profileName + "].");
                    if (profileName.equals(profile)) {
                        getLog().debug(
                                "Task [" + this.getTaskName() + "]..checkIfProfileExists: match found: " + profileName);
                        returnVal = true;
                    }
                }
            }
        }
        return returnVal;
    }

    /**
     * Runs manageprofiles -listProfiles, using the same su wrapping as manageWebsphereProfile, and
     * parses the profile names from its output.
     */
    private String[] getWebSphereProfiles(String installPath) throws Exception {
        String runAs = checkUser();
        String wrapper = checkUserWrapper();
        String startDir = installPath + "/bin";
        String runCmd = runAs + wrapper + installPath + "/bin/manageprofiles." + OsUtils.getScriptExtension()
                + " -listProfiles" + wrapper;
        // The environment starts from the task's variable entries, and LIBPATH is then set to
        // empty in that map.
        Map<String, String> env = this.getTaskEntries(TYPE_VARIABLE);
        env.put("LIBPATH", "");
        try {
            ArrayList<String> ret = LocalScriptRunner.getInstance(getMaskedPasswordLog()).run(runCmd, env, startDir);
            if (ret == null) {
                return null;
            }
            String profiles = null;
            for (String line : ret) {
                getLog().info(line);
                // Only the first output line starting with "[" is taken as the profile list. Every
                // line is still logged.
                if ((profiles == null) && (line.startsWith("["))) {
                    profiles = line;
                }
            }
            if (profiles == null) {
                return null;
            }
            // Brackets and every space are removed before splitting on commas, e.g. "[AppSrv01,
            // Dmgr01]" becomes {"AppSrv01", "Dmgr01"}. An empty list "[]" becomes {""}, which
            // checkIfProfileExists skips as blank.
            profiles = profiles.replaceAll("\\[", "");
            profiles = profiles.replaceAll("\\]", "");
            profiles = profiles.replaceAll(" ", "");
            return profiles.split(",");
        } catch (Exception e) {
            getLog().error("getWebSphereProfiles: " + e.getCause(), e);
            throw e;
        }
    }

    /**
     * Writes one option per line to a new temp file named "manageProfile_" + PID + a generated
     * part + ".txt" in tmpLocation. Returns its canonical path with forward slashes, e.g.
     * "C:\tmp\manageProfile_x.txt" becomes "C:/tmp/manageProfile_x.txt". Any failure in creating
     * or writing the file is wrapped in a RapidDeployException.
     */
    private String createResponseFile(List<String> responses, String PID, String tmpLocation) throws Exception {
        getLog().info("Task [" + this.getTaskName() + "]...create the response file...");
        try {
            File responsefile = File.createTempFile("manageProfile_" + PID, ".txt", new File(tmpLocation));
            FileServices.writeToFile(responses, responsefile);
            try {
                // The file is readable by all users only when su is used, so the switched user can
                // read it. Only the owner may write it. If setting the permissions fails, this is
                // only logged and the file is still used.
                boolean ownerOnly = checkUser().isEmpty();
                // Each permission is cleared for everyone before it is granted, so afterwards the
                // file keeps only the read and write bits set here, and no execute bit.
                responsefile.setReadable(false, false);
                responsefile.setReadable(true, ownerOnly);
                responsefile.setWritable(false, false);
                responsefile.setWritable(true, true);
                responsefile.setExecutable(false, false);
            } catch (Exception e) {
                getLog().error("Could not set permissions on " + responsefile.getAbsolutePath(), e);
            }
            return FilenameUtils.separatorsToUnix(responsefile.getCanonicalPath());
        } catch (Exception io) {
            throw new RapidDeployException("Error creating the responsefile", io);
        }
    }

    /**
     * The configured action must equal one of these names exactly, case included. A blank or
     * unknown value throws with the full list in the message.
     */
    private String getManageProfilesAction() {
        String[] validManageProfileActions = { "create", "delete", "augment", "unaugment", "unaugmentAll",
                "deleteAll", "listProfiles", "listAugments", "getName", "getPath", "validateRegistry",
                "validateAndUpdateRegistry", "getDefaultName", "setDefaultName", "backupProfile", "restoreProfile",
                "response", };
        String manageProfileAction = getValueFromScope("manageProfileAction", "", false);

        boolean isValidAction = false;
        for (String action : validManageProfileActions) {
            if (action.equals(manageProfileAction)) {
                isValidAction = true;
                break;
            }
        }
        if (!isValidAction) {
            throw new RapidDeployException("Invalid manage profile action [" + manageProfileAction
                    + "] only available action are " + StringUtils.join(validManageProfileActions, ", "));
        }
        return manageProfileAction;
    }

    /**
     * The first line is always the bare action name; the lines after it are "name=value" options,
     * or fixed flag words, depending on the action. Actions with no branch here, such as
     * listProfiles or deleteAll, produce a response file holding only the action line.
     */
    private List<String> getActionOptions(String manageProfileAction) {
        ArrayList<String> responses = new ArrayList<>();
        responses.add(manageProfileAction);

        // Only the create branch goes through addOptionToList, which drops options that are unset.
        // The Windows service options are added only when the host is Windows.
        if ("create".equals(manageProfileAction)) {
            addOptionToList(responses, getOptionProfileName());
            addOptionToList(responses, getOptionTemplatePath());
            addOptionToList(responses, getOptionProfilePath());
            addOptionToList(responses, getOptionNodeName());
            addOptionToList(responses, getOptionCellName());
            addOptionToList(responses, getOptionHostname());
            addOptionToList(responses, getOptionEnableAdminSecurity());
            addOptionToList(responses, getOptionAdminUserName());
            addOptionToList(responses, getOptionAdminPassword());
            addOptionToList(responses, getOptionServerType());
            addOptionToList(responses, getOptionPersonalCertDN());
            addOptionToList(responses, getOptionPersonalCertValidityPeriod());
            addOptionToList(responses, getOptionSigningCertDN());
            addOptionToList(responses, getOptionSigningCertValidityPeriod());
            addOptionToList(responses, getOptionKeyStorePassword());
            if (isWindows()) {
                addOptionToList(responses, getOptionWinserviceCheck());
                addOptionToList(responses, getOptionWinserviceAccountType());
                addOptionToList(responses, getOptionWinserviceUserName());
                addOptionToList(responses, getOptionWinserviceStartupType());
                addOptionToList(responses, getOptionWinservicePassword());
            }
            addOptionToList(responses, getOptionIsDefault());
            addOptionToList(responses, getOptionOmitAction());

            addOptionToList(responses, getOptionImportPersonalCertKS());
            addOptionToList(responses, getOptionImportPersonalCertKSType());
            addOptionToList(responses, getOptionImportPersonalCertKSPassword());
            addOptionToList(responses, getOptionImportPersonalCertKSAlias());
            addOptionToList(responses, getOptionImportSigningCertKS());
            addOptionToList(responses, getOptionImportSigningCertKSType());
            addOptionToList(responses, getOptionImportSigningCertKSPassword());
            addOptionToList(responses, getOptionImportSigningCertKSAlias());
            addOptionToList(responses, getOptionPortsFile());
            addOptionToList(responses, getOptionStartingPort());
            addOptionToList(responses, getOptionDefaultPorts());
            addOptionToList(responses, getOptionValidatePorts());
            addOptionToList(responses, getOptionWebServerCheck());
            addOptionToList(responses, getOptionWebServerName());
            addOptionToList(responses, getOptionWebServerHostname());
            addOptionToList(responses, getOptionWebServerPort());
            addOptionToList(responses, getOptionWebServerInstallPath());
            addOptionToList(responses, getOptionWebServerPluginPath());
            addOptionToList(responses, getOptionWebServerOS());
            addOptionToList(responses, getOptionWebServerType());
            addOptionToList(responses, getOptionAppServerNodeName());
            addOptionToList(responses, getOptionDebug());
            addOptionToList(responses, getOptionDmgrAdminPassword());
            addOptionToList(responses, getOptionDmgrAdminUserName());
            addOptionToList(responses, getOptionDmgrHost());
            addOptionToList(responses, getOptionDmgrPort());
            addOptionToList(responses, getOptionDmgrProfilePath());
            addOptionToList(responses, getOptionFederateLater());
            addOptionToList(responses, getOptionIgnoreStack());
            addOptionToList(responses, getOptionIsDeveloperServer());
            addOptionToList(responses, getOptionApplyPerfTuningSetting());
            addOptionToList(responses, getOptionNodeDefaultPorts());
            addOptionToList(responses, getOptionNodePortsFile());
            addOptionToList(responses, getOptionNodeProfilePath());
            addOptionToList(responses, getOptionSecurityLevel());
            addOptionToList(responses, getOptionServerName());
            addOptionToList(responses, getOptionSupportedProtocols());
            addOptionToList(responses, getOptionUnaugment());
            addOptionToList(responses, getOptionUnaugmenAll());
            addOptionToList(responses, getOptionUnaugmentDependents());
        } else if ("delete".equals(manageProfileAction)) {
            responses.add(getOptionProfileName());
        } else if ("augment".equals(manageProfileAction)) {
            responses.add(getOptionProfileName());
            responses.add(getOptionTemplatePath());
        } else if ("listAugments".equals(manageProfileAction)) {
            responses.add(getOptionProfileName());
        } else if ("getName".equals(manageProfileAction)) {
            responses.add(getOptionProfilePath());
        } else if ("getPath".equals(manageProfileAction)) {
            responses.add(getOptionProfileName());
        } else if ("setDefaultName".equals(manageProfileAction)) {
            responses.add(getOptionProfileName());
        } else if ("backupProfile".equals(manageProfileAction)) {
            responses.add(getOptionProfileName());
            responses.add(getOptionBackupFileName());
        } else if ("restoreProfile".equals(manageProfileAction)) {
            responses.add(getOptionProfileName());
            responses.add(getOptionBackupFileName());
        } else if ("getDefaultName".equals(manageProfileAction)) {
            responses.add(getOptionProfileName());
        }
        // The logged copy leaves out every line whose lowercase form contains "password", e.g.
        // "adminPassword=..." or "keyStorePassword=...". The returned list still holds them, so
        // secrets reach the response file but not the log.
        List<String> responsesForLog = new ArrayList<>();
        for (String line : responses) {
            if (!line.toLowerCase().contains("password")) {
                responsesForLog.add(line);
            }
        }
        getLog().info("Response File Contents:\n" + StringUtils.join(responsesForLog, "\n"));

        return responses;
    }

    /**
     * Skips null, empty and whitespace-only values, so unset options never produce a line.
     */
    private void addOptionToList(ArrayList<String> responses, String optionValue) {
        if (StringUtils.isNotBlank(optionValue)) {
            responses.add(optionValue);
        }
    }

    private String getOptionAppServerNodeName() {
        return getStringOption("appServerNodeName");
    }

    private String getOptionAdminUserName() {
        return getStringOption("adminUserName");
    }

    private String getOptionAdminPassword() {
        return getStringOption("adminPassword");
    }

    private String getOptionBackupFileName() {
        return getFilePathOption("backupFile");
    }

    private String getOptionCellName() {
        return getStringOption("cellName");
    }

    private String getOptionDebug() {
        // This flag option ignores the value itself: any non-blank setting gives the fixed text "
        // debug", with its leading space, and an unset one gives "". The other flag getters below
        // work the same way with their own words.
        return StringUtils.isNotBlank(getStringOption("debug")) ? " debug" : "";
    }

    private String getOptionPersonalCertValidityPeriod() {
        return getStringOption("personalCertValidityPeriod");
    }

    private String getOptionDefaultPorts() {
        return StringUtils.isNotBlank(getStringOption("defaultPorts")) ? " defaultPorts" : "";
    }

    private String getOptionDmgrAdminPassword() {
        return getStringOption("dmgrAdminPassword");
    }

    private String getOptionDmgrAdminUserName() {
        return getStringOption("dmgrAdminUserName");
    }

    private String getOptionDmgrHost() {
        return getStringOption("dmgrHost");
    }

    private String getOptionDmgrPort() {
        // Port numbers and validity periods go through getIntegerOption, so anything that is not
        // all digits fails the task instead of reaching the response file.
        return getIntegerOption("dmgrPort");
    }

    private String getOptionDmgrProfilePath() {
        return getFilePathOption("dmgrProfilePath");
    }

    private String getOptionEnableAdminSecurity() {
        // Boolean-style options accept only the lowercase strings "true" and "false"; "TRUE" or
        // "yes" throw.
        return getStringOption("enableAdminSecurity", new String[] { "true", "false" });
    }

    private String getOptionFederateLater() {
        return getStringOption("federateLater", new String[] { "true", "false" });
    }

    private String getOptionHostname() {
        return getStringOption("hostName");
    }

    private String getOptionIgnoreStack() {
        return StringUtils.isNotBlank(getStringOption("ignoreStack")) ? " ignoreStack" : "";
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
        return StringUtils.isNotBlank(getStringOption("isDefault")) ? " isDefault" : "";
    }

    private String getOptionIsDeveloperServer() {
        return StringUtils.isNotBlank(getStringOption("isDeveloperServer")) ? " isDeveloperServer" : "";
    }

    private String getOptionApplyPerfTuningSetting() {
        return getStringOption("applyPerfTuningSetting", new String[] { "standard", "production", "development" });
    }

    private String getOptionKeyStorePassword() {
        return getStringOption("keyStorePassword");
    }

    private String getOptionNodeDefaultPorts() {
        return StringUtils.isNotBlank(getStringOption("nodeDefaultPorts")) ? " nodeDefaultPorts" : "";
    }

    private String getOptionNodePortsFile() {
        return getFilePathOption("nodePortsFile");
    }

    private String getOptionNodeProfilePath() {
        return getFilePathOption("nodeProfilePath");
    }

    private String getOptionNodeName() {
        return getStringOption("nodeName");
    }

    private String getOptionOmitAction() {
        return getStringOption("omitAction");
    }

    private String getOptionPersonalCertDN() {
        return getStringOption("personalCertDN");
    }

    private String getOptionPortsFile() {
        return getFilePathOption("portsFile");
    }

    private String getOptionProfileName() {
        return getStringOption("profileName");
    }

    private String getOptionProfilePath() {
        return getFilePathOption("profilePath");
    }

    private String getOptionSecurityLevel() {
        return getStringOption("securityLevel", new String[] { "low", "medium", "high" });
    }

    private String getOptionServerName() {
        return getStringOption("serverName");
    }

    private String getOptionServerType() {
        return getStringOption("serverType", new String[] { "DEPLOYMENT_MANAGER", "ADMIN_AGENT", "JOB_MANAGER" });
    }

    private String getOptionSigningCertDN() {
        return getStringOption("signingCertDN");
    }

    private String getOptionSigningCertValidityPeriod() {
        return getIntegerOption("signingCertValidityPeriod");
    }

    private String getOptionStartingPort() {
        return getIntegerOption("startingPort");
    }

    private String getOptionSupportedProtocols() {
        // "HTTP,SIP" is one allowed value; "SIP,HTTP" is not in the list and throws.
        return getStringOption("supportedProtocols", new String[] { "SIP", "HTTP", "HTTP,SIP" });
    }

    private String getOptionTemplatePath() {
        return getFilePathOption("templatePath");
    }

    private String getOptionUnaugment() {
        return StringUtils.isNotBlank(getStringOption("unaugment")) ? " unaugment" : "";
    }

    private String getOptionUnaugmenAll() {
        return StringUtils.isNotBlank(getStringOption("unaugmentAll")) ? " unaugmentAll" : "";
    }

    private String getOptionUnaugmentDependents() {
        return StringUtils.isNotBlank(getStringOption("unaugmentDependents")) ? " unaugmentDependents" : "";
    }

    private String getOptionValidatePorts() {
        return StringUtils.isNotBlank(getStringOption("validatePorts")) ? " validatePorts" : "";
    }

    private String getOptionWebServerCheck() {
        return getStringOption("webServerCheck", new String[] { "true", "false" });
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
        return getStringOption("webServerType", new String[] { "IHS", "SUNJAVASYSTEM", "IIS", "DOMINO", "APACHE",
                "HTTPSERVER_ZOS" });
    }

    private String getOptionWinserviceAccountType() {
        return getStringOption("winserviceAccountType", new String[] { "specifieduser", "localsystem" });
    }

    private String getOptionWinserviceCheck() {
        return getStringOption("winserviceCheck", new String[] { "true", "false" });
    }

    private String getOptionWinservicePassword() {
        return getStringOption("winservicePassword");
    }

    private String getOptionWinserviceStartupType() {
        return getStringOption("winserviceStartupType", new String[] { "manual", "automatic", "disabled" });
    }

    private String getOptionWinserviceUserName() {
        return getStringOption("winserviceUserName");
    }

    /**
     * Plain string option with no value check. It returns "name=value" when set and "" when blank.
     */
    private String getStringOption(String optionName) {
        return getStringOption(optionName, null);
    }

    /**
     * Reads the option from scope. A blank value gives "". A set value gives "name=value", e.g.
     * "cellName=cell01". When validValues is given, the value must equal one entry exactly or the
     * task fails.
     */
    private String getStringOption(String optionName, String[] validValues) {
        String optionValue = getValueFromScope(optionName, "", true);
        if (StringUtils.isNotBlank(optionValue)) {
            if (validValues != null) {
                for (String validValue : validValues) {
                    if (optionValue.equals(validValue)) {
                        // Values of options whose name contains "password", in any case, are
                        // returned but never logged.
                        if (!optionName.toLowerCase().contains("password")) {
                            getLog().info("Task [ " + this.getTaskName() + " ]..." + optionName + ": " + optionValue);
                        }
                        return optionName + "=" + optionValue;
                    }
                }
                // Reached only when the loop found no match, so a set value outside the list stops
                // the task instead of being dropped.
                throw new RapidDeployException("Value [" + optionValue + "] is not valid for the option [" + optionName
                        + "], only valid values are: " + StringUtils.join(validValues, ", "));
            }
            if (!optionName.toLowerCase().contains("password")) {
                getLog().info("Task [ " + this.getTaskName() + " ]..." + optionName + ": " + optionValue);
            }
            return optionName + "=" + optionValue;
        }
        return "";
    }

    /**
     * Accepts only values made entirely of digits: "9060" gives "startingPort=9060", while "-1",
     * "80.5" or " 80" throw. A blank value gives "". The value is always logged.
     */
    private String getIntegerOption(String optionName) {
        String optionValue = getValueFromScope(optionName, "", true);
        if (StringUtils.isNotBlank(optionValue)) {
            if (!StringUtils.isNumeric(optionValue)) {
                throw new RapidDeployException("Option [" + optionName + "] is not a numeric value [" + optionValue
                        + "]");
            }
            getLog().info("Task [ " + this.getTaskName() + " ]..." + optionName + ": " + optionValue);
            return optionName + "=" + optionValue;
        }
        return "";
    }

    /**
     * Converts backslashes to forward slashes before building the pair, e.g. "C:\srv\profiles"
     * gives "profilePath=C:/srv/profiles". runTask strips the same prefix when it needs the bare
     * path.
     */
    private String getFilePathOption(String optionName) {
        String optionValue = getValueFromScope(optionName, "", true);
        if (StringUtils.isNotBlank(optionValue)) {
            String val = FilenameUtils.separatorsToUnix(optionValue);
            getLog().info("Task [ " + this.getTaskName() + " ]..." + optionName + ": " + val);
            return optionName + "=" + val;
        }
        return "";
    }
}
