/*
 * Copies backed-up files and directories from a backup directory back to their original locations,
 * then deletes each backup copy. The work runs only when the restoreRequired parameter is "true".
 * The original paths are read from the "backedUpFiles" job parameter, which must already hold a
 * String array. Each backup copy is found in backupLocation by the file name of its original path.
 */
package com.jalvilia.rapiddeploy.orchestration.tasks;

import com.jalvilia.rapiddeploy.orchestration.core.AbstractControlTask;
import com.jalvilia.rapiddeploy.utilities.io.FileServices;

import java.io.File;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RestoreTask
        extends AbstractControlTask
{
    private final static Log log = LogFactory.getLog(RestoreTask.class);

    @Override
    protected Log getLog() {
        return log;
    }

    // parameters to control execution of the task
    private boolean restoreRequired;

    // parameters of per file execution and destination
    private  String[] backupList;
    private  String backupDir;

    public void runTask(Map<String, Object> jobParameterMap)
            throws Throwable
    {

        getResourceList();
        // restoreFiles depends on backupDir and backupList, which getResourceList sets only when
        // restoreRequired is true.
        if (restoreRequired) {
            restoreFiles();
        } else {
            getLog().info("Task [" + getTaskName() + "]...no files to restore...");
        }
    }

    /**
     * Reads the task parameters and the list of backed up files from the job params map.
     *
     * @throws Exception
     */
    void getResourceList()
            throws Exception
    {
        if(!hasRequiredTaskParams()) {
            getLog().error("Task [" + getTaskName() + "]...FAILED...With the following exception.");
            throw new Exception("Not all required parameters have been provided to this task.");
        }

        String tmpObject = getTaskParameterAsString("restoreRequired");
        if (tmpObject == null) {
            restoreRequired = false;
        } else {
            // Boolean.valueOf gives true only for "true" in any letter case, so any other value
            // means no restore.
            restoreRequired = Boolean.valueOf(tmpObject).booleanValue();
        }
        if (restoreRequired) {
            backupDir  = getTaskParameterAsString("backupLocation");
            // restoreFiles iterates this array directly, so it must be present in the job params
            // whenever a restore is required.
            backupList = (String[])getJobParams().get("backedUpFiles");
        }
    }

    void restoreFiles()
            throws Exception
    {
        for(String element : backupList) {
            File backedUpFile = new File(element);
            // Only the file name is used, so originals with the same name in different directories
            // map to the same backup copy.
            File sourceFile =  new File(backupDir + sep + backedUpFile.getName());
            File targetDir =  new File(backedUpFile.getParent());
            getLog().debug("Task [" + getTaskName() + "]...restoring file  " + sourceFile.getAbsolutePath() );
            getLog().debug("Task [" + getTaskName() + "]...to location " + targetDir.getAbsolutePath() );
            if(sourceFile.isDirectory()) {
                // A directory is copied with copyDir and a plain file with copy, in both cases
                // into the parent directory of the original path.
                FileServices.copyDir(sourceFile, targetDir, false);
            } else {
                FileServices.copy(sourceFile, targetDir, false);
            }
            getLog().info("Task [" + getTaskName() + "]...restored file " + sourceFile.getName() + " ..." );
            // The backup copy is removed after it is restored, so a second restore finds nothing
            // to copy.
            FileServices.delete(sourceFile, false);
            getLog().info("Task [" + getTaskName() + "]...deleted backup copy of " + sourceFile.getName() + " ..." );
        }
    }
}
