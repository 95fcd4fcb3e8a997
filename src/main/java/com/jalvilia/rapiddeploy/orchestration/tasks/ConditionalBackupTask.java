/*
 * Copies a list of files and directories into a backup location, but only when a named file is
 * found, and records what was copied in the shared job parameters. runTask first calls
 * getResourceList, which validates every parameter and stores it in fields; fileExists and
 * backupFiles then read those fields, so that order is required. backupFiles writes
 * restoreRequired, backupLocation and backedUpFiles to the job map. getResourceList reads
 * restoreRequired and backedUpFiles back from it, so a later run of this task in the same job
 * appends its list to the earlier one instead of replacing it.
 */
package com.jalvilia.rapiddeploy.orchestration.tasks;

import com.jalvilia.rapiddeploy.orchestration.core.AbstractWebSphereBinaryTask;
import com.jalvilia.rapiddeploy.utilities.io.FileServices;

import java.io.File;
import java.util.Map;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ConditionalBackupTask extends AbstractWebSphereBinaryTask {

    private static final Log log = LogFactory.getLog(ConditionalBackupTask.class);

    /**
     * Canonical form of the installPath scope value, used by the install and profile lookups and
     * to expand a backupRoot of install.
     */
    private String           installPath;

    /**
     * Only the value fileExists enables the backup; any other value leaves checkIfFileExists
     * false, so runTask loads the parameters and copies nothing.
     */
    private String           checkType;
    private String           backupRoot;
    /**
     * Entries of the semicolon-separated backupList parameter. When backupRoot is set they are
     * rewritten in place to prefixed paths, and those rewritten paths are what get recorded in
     * backedUpFiles.
     */
    private String[]         backupList;
    /**
     * Paths recorded by an earlier backup in the same job; read only when restoreRequired is true.
     */
    private String[]         previousBackupList;
    private String           backupLocation;
    private boolean          checkIfFileExists;
    private String           fileName;
    private String           fileLocation;
    private String[]         profiles;
    /**
     * Boxed because it is taken directly from the job map; it is set to false when the map has no
     * entry.
     */
    private Boolean             restoreRequired;

    public ConditionalBackupTask() {

        getRequiredTaskParams().add("checkType");
        getRequiredTaskParams().add("backupList");
        getRequiredTaskParams().add("installPath");

    }

    @Override
    protected Log getLog() {
        return log;
    }

    /**
     * getResourceList must run first because fileExists and backupFiles rely on the fields it
     * sets.
     */
    public void runTask(Map<String, Object> jobParameterMap) throws Throwable {
        getResourceList();
        if (checkIfFileExists) {
            if (fileExists())
                backupFiles();
        }
    }

    // ===================================================================
    /**
     * getResourceList
     * 
     * Gather resources from TMS for the running servers.
     * 
     * @throws Exception
     */
    void getResourceList() throws Exception {

        // =================================================================
        // Set variable
        // =================================================================
        PID = getUuid().toString();

        // =============================================================
        // Required Parameters
        // =============================================================
        if (!hasRequiredTaskParams()) {
            getLog().error("Task [" + getTaskName() + "]...FAILED...With the following exception.");
            throw new Exception("Not all required parameters have been provided to this task.");
        }
        // =============================================================
        // Parameter Data
        // =============================================================

        // =============================================================
        // First Parameter - CheckType
        // =============================================================

        checkType = getTaskParameterAsString("checkType");
        if (checkType == null || checkType.equals("")) {
            getLog().error("Task [" + getTaskName() + "]...FAILED...checkType was not provided to this task.");
            throw new Exception("checkType was not provided to this task.");
        }

        // The fileName and fileLocation checks run only in fileExists mode, so other check types
        // need neither parameter.
        if (checkType.equals("fileExists")) {
            checkIfFileExists = true;

            // =============================================================
            // Second Parameter - fileName
            // =============================================================

            fileName = getTaskParameterAsString("fileName");
            if (fileName == null || fileName.equals("")) {
                getLog().error("Task [" + getTaskName() + "]...FAILED...fileName was not provided to this task.");
                throw new Exception("fileName was not provided to this task.");
            }

            // =============================================================
            // Third Parameter - fileLocation
            // =============================================================

            fileLocation = getTaskParameterAsString("fileLocation");
            if (fileLocation == null || fileLocation.equals("")) {
                getLog().error("Task [" + getTaskName() + "]...FAILED...fileLocation was not provided to this task.");
                throw new Exception("fileLocation was not provided to this task.");
            }
        }

        // =============================================================
        // Fourth - backupRoot - optional
        // =============================================================

        backupRoot = getTaskParameterAsString("backupRoot");
        if (backupRoot == null || backupRoot.equals("")) {
            // Normalised to an empty string so that backupFiles can test it with equals without a
            // null check.
            backupRoot = "";
        }

        // =============================================================
        // Fifth Parameter - backupList
        // =============================================================

        String tmpString = getTaskParameterAsString("backupList");
        if (tmpString == null || tmpString.equals("")) {
            getLog().error("Task [" + getTaskName() + "]...FAILED...backupList was not provided to this task.");
            throw new Exception("backupList was not provided to this task.");
        } else {
            // Split on semicolons, so logs;conf/httpd.conf gives the two entries logs and
            // conf/httpd.conf.
            backupList = tmpString.split(";");
        }

        // =============================================================
        // Sixth Parameter - backupLocation (optional)
        // =============================================================

        backupLocation = getTaskParameterAsString("backupLocation");
        // The fallback order is backupLocation, then tmpPath, then getTmpDir(). checkPath is
        // applied only to the fallback values, so an explicit backupLocation is used exactly as
        // given.
        if (backupLocation == null || backupLocation.equals("")) {
            backupLocation = getTaskParameterAsString("tmpPath");
            if (backupLocation == null || backupLocation.equals("")) {
                backupLocation = getTmpDir();
            }
            backupLocation = checkPath(backupLocation);
        }

        // =============================================================
        // Next Parameter - installPath
        // =============================================================

        installPath = getValueFromScope("installPath", "", false);

        File installDir = new File(installPath);

        // The canonical form resolves relative segments and symbolic links, so the profile lookup,
        // the install lookup and the backupRoot expansion all see the same absolute path.
        installPath = installDir.getCanonicalPath();

        // =============================================================
        // OPTIONAL Parameter - restoreRequired
        // =============================================================

        Object tmpObject = getJobParams().get("restoreRequired");
        if (tmpObject == null)
            restoreRequired = false;
        else
            restoreRequired = (Boolean) tmpObject;

        // Reads what an earlier backup recorded, so that backupFiles can append to that list.
        if (restoreRequired)
            previousBackupList = (String[]) getJobParams().get("backedUpFiles");

    }

    // ==================================================================
    /**
     * fileExists
     * 
     * Checks whether fileName exists in any profile, in the install
     * directory or in the given fileLocation.
     * 
     * @return true if the file was found
     * @throws Exception
     */

    private boolean fileExists() throws Exception {
        boolean result = false;

        getLog().info("Task [" + getTaskName() + "]...checking if " + fileName + " exists...");

        // ==================================================================
        // Check if the fileLocation location is profile
        // ==================================================================

        if (fileLocation.equals("profile")) {

            // Profile mode checks every profile returned for the install and does not stop at the
            // first hit. Each match is logged, and the result is true if any profile holds the
            // file.
            profiles = getProfiles(installPath);

            for (String profile : profiles) {
                // An empty profile name is logged as a warning and skipped, so no path is built
                // from it.
                if (profile.length() == 0) {
                    getLog().warn("no profile found");
                } else {
                    getLog().debug("found profile: " + profile);
                    String profilePath = getProfilePath(installPath, profile);
                    getLog().debug("with profile path: " + profilePath);
                    File checkFile = new File(profilePath + sep + fileName);
                    getLog().info("Task [" + getTaskName() + "]...looking in " + profilePath);

                    if (checkFile.exists()) {
                        getLog().info("Task [" + getTaskName() + "]..." + checkFile.getAbsoluteFile() + " exists");
                        result = true;
                    }

                }

            }
        } 
        
        else if (fileLocation.equals("install"))
        {
        	// Install mode looks directly under the canonical install path.
        	getLog().info("Task [" + getTaskName() + "]...looking in " + installPath);
        	
        	File checkFile = new File(installPath + sep + fileName);

            if (checkFile.exists()) {
                getLog().info("Task [" + getTaskName() + "]..." + checkFile.getAbsoluteFile() + " exists");
                result = true;
            }
        }
        else {
            // Any other value is treated as a directory path. For example, /opt/app with fileName
            // x.conf checks /opt/app followed by the separator and x.conf.
            File checkFile = new File(fileLocation + sep + fileName);
            getLog().info("Task [" + getTaskName() + "]...looking in " + fileLocation);
            if (checkFile.exists()) {

                getLog().info("Task [" + getTaskName() + "]..." + checkFile.getAbsoluteFile() + " exists");
                result = true;
            }
        }

        return result;
    }

    /**
     * Copies each backupList entry into backupLocation, using copyDir for directories and copy for
     * files, and then records the list in the job map.
     */
    private void backupFiles() throws Exception {
        File targetDir = new File(backupLocation);

        FileServices.createDirectory(targetDir);

        // ==============================================================
        // Backup specified files and directories
        // ==============================================================
        getJobParams().put("restoreRequired", true);

        // This entry and restoreRequired are written before any copy, so both stay set even if a
        // copy below throws.
        getJobParams().put("backupLocation", backupLocation);

        // With backupRoot set, expandBackupRoot resolves the root and every entry is then prefixed
        // with it. For example, backupRoot install with install path /opt/IHS turns conf into
        // /opt/IHS followed by the separator and conf.
        if (!backupRoot.equals("")) {
            expandBackupRoot();
            for (int i = 0; i < backupList.length; i++) {
                backupList[i] = backupRoot + sep + backupList[i];
            }
        }

        for (String element : backupList) {
            File sourceFile = new File(element);
            getLog().debug("Task [" + getTaskName() + "]...backing up  " + sourceFile.getAbsolutePath());
            getLog().debug("Task [" + getTaskName() + "]...to location " + targetDir.getAbsolutePath());
            if (sourceFile.isDirectory()) {
                FileServices.copyDir(sourceFile, targetDir, false);
            } else {
                FileServices.copy(sourceFile, targetDir, false);
            }
            getLog().info("Task [" + getTaskName() + "]...backed up " + sourceFile.getName() + " ...");
        }

        // When an earlier backup ran in this job, its paths come first and this run's paths
        // follow. ArrayUtils.addAll returns a copy of the second array when the first is null.
        if (restoreRequired) {
            String[] both = ArrayUtils.addAll(previousBackupList, backupList);
            getJobParams().put("backedUpFiles", both);
        } else
            getJobParams().put("backedUpFiles", backupList);

    }

    /**
     * Replaces the keyword install with the canonical install path. It throws if the resulting
     * root does not exist, which stops backupFiles before any entry is copied.
     */
    private void expandBackupRoot() throws Exception {
        getLog().info("Task [" + getTaskName() + "]...checking if backup Root exists...");

        // ==================================================================
        // Check if the the backupRoot location is install
        // ==================================================================
        if (backupRoot.equals("install"))
            backupRoot = new String(installPath);
        // ==================================================================
        // Check if the backupRoot exists
        // ==================================================================
        File checkFile = new File(backupRoot);

        if (checkFile.exists()) {
            getLog().info("Task [" + getTaskName() + "]...backup Root [" + checkFile.getAbsolutePath() + "] exists");
        } else {
            String exceptionMessage = "backupRoot [" + backupRoot + "] does not exist";
            getLog().error("Task [" + getTaskName() + "]...FAILED - " + exceptionMessage + "...");
            throw new Exception(exceptionMessage);
        }

    }

}
