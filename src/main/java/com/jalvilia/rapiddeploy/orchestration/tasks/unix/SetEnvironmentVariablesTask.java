/*
 * Writes "export KEY=value" lines into a Unix user's shell profile. The variables come either from
 * a properties file or from the task's variable entries. runTask finds the target user's home
 * directory, picks the profile file, then calls updateProfile once per variable. updateProfile
 * reads the profile again through getProfileDataFromFile on every call, then either rewrites an
 * existing export line in place with sed or appends a new line, so each later variable sees the
 * writes of earlier ones. On Windows the task only logs a warning and returns.
 */
package com.jalvilia.rapiddeploy.orchestration.tasks.unix;

import com.jalvilia.rapiddeploy.exceptions.RapidDeployException;
import com.jalvilia.rapiddeploy.orchestration.core.AbstractDeploymentTask;
import com.jalvilia.rapiddeploy.utilities.exec.LocalScriptRunner;
import com.jalvilia.rapiddeploy.utilities.io.FileServices;
import com.jalvilia.rapiddeploy.utilities.io.sed;
import com.jalvilia.rapiddeploy.utilities.lang.StringUtils;
import com.jalvilia.rapiddeploy.utilities.os.OsUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SetEnvironmentVariablesTask extends AbstractDeploymentTask {
	private static final Log log = LogFactory.getLog(SetEnvironmentVariablesTask.class);

	@Override
	protected Log getLog() {
		return log;
	}

    /**
     * Profile names tried in this order when no profileName is given; the loop stops at the first
     * readable one.
     */
    private static final String[] DEFAULT_PROFILES = {".bash_profile", ".profile"};

    public SetEnvironmentVariablesTask() {
        // Only setFromEnvironmentFile is mandatory; profileName, username and envPropertyFilePath
        // are read as optional parameters.
        this.getRequiredTaskParams().add("setFromEnvironmentFile");
    }

    public void runTask(Map<String, Object> jobParameterMap) throws Throwable {

        // Boolean.valueOf(String) gives true only for "true" in any letter case, so a missing
        // value or text such as "yes" selects the variable-entry path below.
        final Boolean setFromEnvironmentFile = Boolean
                .valueOf(this.getTaskParameterAsString("setFromEnvironmentFile"));

        final String profileName = this.getTaskParameterAsString("profileName");
        String username = this.getTaskParameterAsString("username");
        File userHomeDir = null;

        File profileFile = null;

        if (this.isWindows()) {
            this.getLog().warn("Task only valid on Linux/Unix Platforms");
            return;
        } else if (username != null && !username.trim().equals("")) {
            // When the requested user is the one running this process, its known home is used
            // directly and no shell is started.
            if (username.equals(this.getUserName())) {
                userHomeDir = new File(this.getUserHome());
                this.getLog().info("RapidDeploy username and entered username match: " + this.getUserName());
            } else {
                // Running as root is only logged; as any other account a warning is logged, but
                // the task still goes on.
                if (this.getUserName().equals("root")) {
                    this.getLog().info("RapidDeploy running as: " + this.getUserName());
                } else {
                    this.getLog().warn("The profile for the username entered may not be editable by this process.");
                }

                // Let the shell expand ~username to the user's home directory
                final String[] args = {OsUtils.getCommandShell(),
                        "-c",
                        OsUtils.getUnixExecutablePath("echo")
                                + " ~"
                                + username};
                // The first output line, trimmed, is taken as the home path; for user "app" the
                // shell runs "echo ~app" and prints that user's home.
                final ArrayList<String> userHomeDirAsString = LocalScriptRunner.getInstance(this.getMaskedPasswordLog()).run(args, this.getArchiveRoot());
                userHomeDir = new File(userHomeDirAsString.get(0).trim());
            }
        } else {

            // With no username given, the task targets the process's own user, and a null home is
            // a hard failure.
            if (this.getUserHome() == null) {
                throw new RapidDeployException("The user home directory is not set for user: "
                        + this.getUserName());
            }
            username = this.getUserName();
            userHomeDir = new File(this.getUserHome());
        }

        this.getLog().info("Found home directory: " + userHomeDir + " for user: " + username);

        // Checked whichever branch produced the path, so a shell result that is not a directory
        // stops the task here.
        if (!userHomeDir.isDirectory()) {
            throw new RapidDeployException("The user home directory is not a valid directory: "
                    + userHomeDir);
        }

        if (profileName == null || profileName.trim().equals("")) {
            // Trace: if .bash_profile is unreadable and .profile is readable, the loop stops on
            // .profile; if neither is readable, profileFile still points at .profile and the
            // canRead check below throws "No profile found".
            for (final String profile : SetEnvironmentVariablesTask.DEFAULT_PROFILES) {
                profileFile = new File(userHomeDir.getAbsolutePath() + sep + profile);
                if (profileFile.canRead()) {
                    break;
                }
            }
        } else {
            // An explicit name is taken relative to the home directory and is only checked for
            // readability below.
            profileFile = new File(userHomeDir.getAbsolutePath() + sep + profileName);
        }

        if (profileFile != null && profileFile.canRead()) {
            this.getLog().info(
                    "Task [ " + this.getTaskName()
                    + " ]...Initiating profile update for              : " + profileName + "...");
            this.getLog().info(
                    "Task [ " + this.getTaskName()
                    + " ]...Initiating profile update file based       : " + setFromEnvironmentFile
                    + "...");

            if (setFromEnvironmentFile) {
                final String envPropertyFilePath = this
                        .getTaskParameterAsString("envPropertyFilePath");
                if (envPropertyFilePath == null) {
                    throw new Exception("The configuration file is not set.");
                }
                final File envPropertyFile = new File(envPropertyFilePath);
                // With failOnError false an unreadable file only warns, and loading still proceeds
                // with failOnError false passed on to loadPropertiesByFile.
                if (!envPropertyFile.canRead()) {
                    if (this.getFailOnError()) {
                        throw new Exception("The file with environment properties cannot be read.");
                    } else {
                        this.getLog().warn("The file with environment properties cannot be read.");
                    }
                }
                final Properties properties = FileServices.loadPropertiesByFile(envPropertyFile,
                        this.getFailOnError());
                final Set<Map.Entry<Object, Object>> myObjSet = properties.entrySet();
                final Iterator<Map.Entry<Object, Object>> it = myObjSet.iterator();
                // Each key and value is cast to String and applied in the Properties iteration
                // order, which need not match the order in the file.
                while (it.hasNext()) {
                    final Map.Entry<?, ?> entry = it.next();
                    this.updateProfile(profileFile, (String) entry.getKey(),
                            (String) entry.getValue());
                }
            } else {
                final Map<String, String> environmentVariables = this.getTaskEntries(AbstractDeploymentTask.TYPE_VARIABLE);
                // A null or empty variable map leaves the profile untouched, and the task still
                // completes without error.
                if (environmentVariables == null || environmentVariables.isEmpty()) {
                    log.info("No environment variable set. Please check your orchestration.");
                } else {
                    for (final String envVarKey : environmentVariables.keySet()) {
                        this.updateProfile(profileFile, envVarKey, environmentVariables.get(envVarKey));
                    }
                }
            }
        } else {
            throw new RapidDeployException("No profile found for user: " + username);
        }
    }

    /**
     * Returns the profile as a list of lines, or null when the file cannot be read; it checks
     * readability again on every call.
     */
    private ArrayList<String> getProfileDataFromFile(final File profileFile) throws Exception {
        if (profileFile.canRead()) {
            this.getLog().info("Reading profile: " + profileFile.getAbsolutePath());
            return FileServices.readFile(profileFile.getAbsolutePath());
        }
        return null;
    }

    private ArrayList<String> updateProfile(final File profileFile, final String key, final String value) throws Exception {
        final ArrayList<String> profileData = this.getProfileDataFromFile(profileFile);

        // If StringUtils.isStringInList finds the key in the profile lines, the existing export
        // line is rewritten; otherwise a new line is appended and the whole list is written back.
        if (StringUtils.isStringInList(key, profileData)) {
            // The escaped spaces let the pattern match "export", any spaces, the key, any spaces,
            // "=" and the rest of the line, so for key JAVA_HOME and value /opt/jdk, "export
            // JAVA_HOME = /old" becomes "export JAVA_HOME=/opt/jdk".
            final String newSearchKey = "export\\ *" + key + "\\ *=.*";
            final String newSearchValue = "export " + key + "=" + value;
            // Source and target are the same file, so the profile is edited in place.
            sed.replaceAll(profileFile, profileFile, newSearchKey, newSearchValue, false);
        } else {
            profileData.add("export " + key + "=" + value);
            FileServices.writeToFile(profileData, profileFile);
        }

        // In the sed branch this is the content as read before the edit, not the rewritten text.
        return profileData;
    }
}
