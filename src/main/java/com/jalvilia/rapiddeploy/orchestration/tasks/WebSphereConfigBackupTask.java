/*
 * Backs up the configuration of each profile under an install path by running its backupConfig
 * script. Profiles whose path contains "dmgr" or "nodeagent" are skipped. Each backup is a zip
 * named with a date stamp in the profile's bin directory. The -nostop option leaves the servers
 * running during the backup. The string returned by the script runner is only logged, so the task
 * does not check it.
 */
package com.jalvilia.rapiddeploy.orchestration.tasks;

import com.jalvilia.rapiddeploy.orchestration.core.AbstractWebSphereBinaryTask;
import com.jalvilia.rapiddeploy.utilities.exec.LocalScriptRunner;
import com.jalvilia.rapiddeploy.utilities.io.FileServices;
import com.jalvilia.rapiddeploy.utilities.os.OsUtils;

import java.io.File;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class WebSphereConfigBackupTask
        extends AbstractWebSphereBinaryTask
{
    private final static Log log = LogFactory.getLog(WebSphereConfigBackupTask.class);

    @Override
    protected Log getLog() {
        return log;
    }

    public WebSphereConfigBackupTask()
    {
        getRequiredTaskParams().add("installPath");
    }

    public void runTask(Map<String, Object> jobParameterMap)
            throws Throwable
    {

        // Unlike some other tasks, a missing parameter here throws rather than being skipped
        // silently.
        if(!hasRequiredTaskParams()) {
            getLog().error("Task [ " + getTaskName() + " ]...FAILED...With the following exception.");
            throw new Exception("Task [ " + getTaskName() + " ]...Not all required parameters have been provided to this task.");
        }

        // installDir
        String installPath = getValueFromScope("installPath", "", false);
        File installDir = new File(installPath);
        // The canonical form is used for the profile lookup, while getProfilePath below receives
        // installPath as given.
        String installTxt = installDir.getCanonicalPath();

        // get profiles
        String[] profiles = getProfiles(installTxt);
        for(String profile : profiles){
            getLog().info("found profile: " + profile);
            String profilePath = getProfilePath(installPath, profile);
            getLog().info("with profile path: " + profilePath);
            // This is a case-sensitive substring test on the whole profile path, so any directory
            // in the path containing "dmgr" or "nodeagent" causes a skip.
            if(profilePath.contains("dmgr") || profilePath.contains("nodeagent")) {
                getLog().info("Task [ " + getTaskName() + " ]...Skipping " + profilePath + "...");
            } else {
                getLog().info("Task [ " + getTaskName() + " ]...Backing up config for " + profilePath + "...");
                // backup the configuration
                String backupCmd = profilePath +"/bin/backupConfig." + OsUtils.getScriptExtension() + " " + profilePath + "/bin/WebSphereConfig_" + FileServices.createDateForFileName() + ".zip -nostop";
                String ret = LocalScriptRunner.getInstance(getMaskedPasswordLog()).run(backupCmd);
                getLog().info("Task [ " + getTaskName() + " ]...Backup config for " + profilePath + " returned: " + ret);
            }
        }
    }
}
