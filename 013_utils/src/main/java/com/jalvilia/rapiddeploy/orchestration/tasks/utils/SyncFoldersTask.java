/*
 * Synchronises one directory tree into another as a deployment task, using one of four modes
 * chosen by the mode task parameter. The constructor registers the three required parameters.
 * runTask reads them along with the optional include and exclude patterns, and checks that both
 * paths are existing directories. It then maps mode to a syncMode constant and delegates the work
 * to AntBasedCopy and AntBasedDelete. The include and exclude patterns are passed to every copy
 * but not to the delete.
 */
package com.jalvilia.rapiddeploy.orchestration.tasks.utils;

import com.jalvilia.rapiddeploy.exceptions.RapidDeployException;
import com.jalvilia.rapiddeploy.orchestration.core.AbstractDeploymentTask;
import com.jalvilia.rapiddeploy.utilities.io.AntBasedCopy;
import com.jalvilia.rapiddeploy.utilities.io.AntBasedDelete;

import java.io.File;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SyncFoldersTask extends AbstractDeploymentTask {

    private final static Log log = LogFactory.getLog(SyncFoldersTask.class);

    @Override
    protected Log getLog() {
        return log;
    }

    /**
     * Registers the parameter names that hasRequiredTaskParams checks; filesetIncludes and
     * filesetExcludes are read later but are not registered as required.
     */
    public SyncFoldersTask() {
        getRequiredTaskParams().add("sourceFolderPath");
        getRequiredTaskParams().add("targetFolderPath");
        getRequiredTaskParams().add("mode");
    }

    public void runTask(Map<String, Object> jobParameterMap) throws Throwable {

        if (!hasRequiredTaskParams()) {
        }

        String sourceFolderPath = getTaskParameterAsString("sourceFolderPath");
        String filesetIncludes = getTaskParameterAsString("filesetIncludes");
        String filesetExcludes = getTaskParameterAsString("filesetExcludes");
        String targetFolderPath = getTaskParameterAsString("targetFolderPath");
        String modeAsString = getTaskParameterAsString("mode");

        File sourceFolderPathAsFile = new File (sourceFolderPath);
        File targetFolderPathAsFile = new File (targetFolderPath);

        // The target is checked before the source, so when both are missing only the target error
        // is raised.
        if (!targetFolderPathAsFile.isDirectory()){
            throw new RapidDeployException("The targetFolderPath: " + targetFolderPath + " must exist and be a directory.");
        }
        if (!sourceFolderPathAsFile.isDirectory()){
            throw new RapidDeployException("The sourceFolderPath: " + sourceFolderPath + " must exist and be a directory.");
        }

        // valueOf matches the constant name exactly and case-sensitively, so a value such as
        // "replace" throws IllegalArgumentException, and a null mode throws NullPointerException,
        // before anything is copied or deleted.
        syncMode mode = syncMode.valueOf(modeAsString);

        switch(mode) {
        case OVERWRITE_ALL:
            // Copies everything from source to target overwriting files as needed
            AntBasedCopy overwrite = new AntBasedCopy();
            overwrite.doCopy(sourceFolderPath, null, targetFolderPath, true, true, filesetIncludes, filesetExcludes);
            break;
        case REPLACE:
            // Deletes everything from the target then copies everything from the source to the target
            AntBasedDelete del = new AntBasedDelete();
            // The delete runs before the copy so that target files absent from the source do not
            // survive; with the order swapped the fresh copy would be wiped. The pattern matches
            // files at every depth and ignores the include and exclude patterns.
            del.doDelete(targetFolderPath, null, true, "**/*", "", null, true, true);
            AntBasedCopy repl = new AntBasedCopy();
            repl.doCopy(sourceFolderPath, null, targetFolderPath, true, true, filesetIncludes, filesetExcludes);
            break;
        case SYNC_BOTH:
            // Compares source to target, those files on the source only, or newer on source are copied to the target
            // Files which are newer on target than source, or on the target but not the source are copied to the source
            AntBasedCopy sync = new AntBasedCopy();
            // The fifth argument is false here, as in OVERWRITE_NEWER, unlike the true used by
            // OVERWRITE_ALL and REPLACE.
            sync.doCopy(sourceFolderPath, null, targetFolderPath, true, false, filesetIncludes, filesetExcludes);
            // The same copy then runs in the reverse direction, so each folder receives the
            // other's files; it runs after the first copy and so sees the target as already
            // updated.
            sync.doCopy(targetFolderPath, null, sourceFolderPath, true, false, filesetIncludes, filesetExcludes);
            break;
        case OVERWRITE_NEWER:
            // Compares source to target, those files on the source only, or newer on source are copied to the target
            AntBasedCopy newer = new AntBasedCopy();
            newer.doCopy(sourceFolderPath, null, targetFolderPath, true, false, filesetIncludes, filesetExcludes);
            break;
        default:
            break;
        }
    }

    /**
     * Each constant's value equals its own name, which is also the string that valueOf matches.
     */
    private enum syncMode {
        OVERWRITE_ALL(
                "OVERWRITE_ALL"),
        REPLACE(
                "REPLACE"),
        SYNC_BOTH(
                "SYNC_BOTH"),
        OVERWRITE_NEWER(
                "OVERWRITE_NEWER");

        private final String value;

        private syncMode(final String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }

        public static List<syncMode> getAll() {
            return Arrays.asList(syncMode.values());
        }

        /**
         * Builds an array the size of values(), filled in declaration order with each constant's
         * name via toString; for example, index 2 holds SYNC_BOTH.
         */
        public static String[] getAllAsString() {
            String[] stringRetVals = new String[getAll().size()];
            Iterator<syncMode> ite = getAll().iterator();
            int i = 0;
            while (ite.hasNext()) {
                stringRetVals[i] = ite.next().toString();
                i++;
            }
            return stringRetVals;
        }
    }

}
