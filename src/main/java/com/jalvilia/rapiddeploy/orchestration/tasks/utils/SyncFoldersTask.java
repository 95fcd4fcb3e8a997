/*
 * Synchronises two existing directories in one of four modes chosen by the mode parameter. Every
 * mode uses AntBasedCopy, and REPLACE also uses AntBasedDelete to clear the target first. runTask
 * checks the required parameters, confirms both paths are directories, parses the mode name into
 * the private enum, and then switches to the copy calls for that mode. The optional
 * filesetIncludes and filesetExcludes are passed unchanged to every copy.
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

    /**
     * Each constant's value equals its own name, so valueOf on the mode text and getValue agree,
     * and matching is case-sensitive.
     */
    private enum syncMode {
        OVERWRITE_ALL("OVERWRITE_ALL"),
        REPLACE("REPLACE"),
        SYNC_BOTH("SYNC_BOTH"),
        OVERWRITE_NEWER("OVERWRITE_NEWER");

        private final String value;
        syncMode(final String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }

        public static List<syncMode> getAll() {
            return Arrays.asList(values());
        }

        /**
         * Builds the names in declaration order: for example, index 0 is OVERWRITE_ALL and index 3
         * is OVERWRITE_NEWER.
         */
        public static String[] getAllAsString() {
            String[] stringRetVals = new String[getAll().size()];
            Iterator<syncMode> ite = getAll().iterator();
            int i = 0;
            while(ite.hasNext()) {
                stringRetVals[i] = ite.next().toString();
                i++;
            }
            return stringRetVals;
        }
    }

    private static final Log log = LogFactory.getLog(SyncFoldersTask.class);

    @Override
    protected Log getLog() {
        return log;
    }

    public SyncFoldersTask() {
        getRequiredTaskParams().add("sourceFolderPath");
        getRequiredTaskParams().add("targetFolderPath");
        getRequiredTaskParams().add("mode");
    }

    @Override
    public void runTask(Map<String, Object> jobParameterMap) throws Throwable {
        if (!hasRequiredTaskParams()) {
            throw new RapidDeployException("Not all required parameters have been provided to this task.");
        }
        String sourceFolderPath = getTaskParameterAsString("sourceFolderPath");
        String filesetIncludes = getTaskParameterAsString("filesetIncludes");
        String filesetExcludes = getTaskParameterAsString("filesetExcludes");
        String targetFolderPath = getTaskParameterAsString("targetFolderPath");
        String modeAsString = getTaskParameterAsString("mode");
        File sourceFolderPathAsFile = new File(sourceFolderPath);
        File targetFolderPathAsFile = new File(targetFolderPath);
        // The target is checked before the source, so when both are invalid the error names the
        // target.
        if (!targetFolderPathAsFile.isDirectory()) {
            throw new RapidDeployException("The targetFolderPath: " + targetFolderPath + " must exist and be a directory.");
        }
        if (!sourceFolderPathAsFile.isDirectory()) {
            throw new RapidDeployException("The sourceFolderPath: " + sourceFolderPath + " must exist and be a directory.");
        }

        // valueOf throws IllegalArgumentException for any text that is not exactly one constant
        // name, such as lowercase replace, so an unknown mode fails before anything is copied or
        // deleted.
        syncMode mode = syncMode.valueOf(modeAsString);

        // Every enum constant has a case, so any mode that passed valueOf reaches exactly one
        // branch.
        switch(mode) {
            case OVERWRITE_ALL:
                // from source to target, no flatten, always overwrite
                AntBasedCopy overwrite = new AntBasedCopy();
                overwrite.doCopy(sourceFolderPath,
                        null,
                        targetFolderPath,
                        true,
                        true,
                        filesetIncludes,
                        filesetExcludes);
                break;
            case REPLACE:
                // kind of like mirror
                // clean target
                AntBasedDelete del = new  AntBasedDelete();
                // This delete must come before the copy below; in the reverse order it would act
                // on the files just copied.
                del.doDelete(targetFolderPath, null, true, "**/*", "", null, true, true);
                // copy
                AntBasedCopy repl = new AntBasedCopy();
                repl.doCopy(sourceFolderPath,
                        null,
                        targetFolderPath,
                        true,
                        true,
                        filesetIncludes,
                        filesetExcludes);
                break;
            case SYNC_BOTH:
                // from source to target and target to source, no flatten, never overwrite
                AntBasedCopy sync = new AntBasedCopy();
                sync.doCopy(sourceFolderPath,
                        null,
                        targetFolderPath,
                        true,
                        false,
                        filesetIncludes,
                        filesetExcludes);
                // The reverse pass runs after the first, so files just copied into the target are
                // already there; it passes the same false fifth argument as the first pass.
                sync.doCopy(targetFolderPath,
                        null,
                        sourceFolderPath,
                        true,
                        false,
                        filesetIncludes,
                        filesetExcludes);
                break;
            case OVERWRITE_NEWER:
                // from source to target, no flatten, overwrite if newer
                AntBasedCopy newer = new AntBasedCopy();
                // The arguments match the first SYNC_BOTH pass, including false as the fifth, but
                // no reverse copy follows.
                newer.doCopy(sourceFolderPath,
                        null,
                        targetFolderPath,
                        true,
                        false,
                        filesetIncludes,
                        filesetExcludes);
                break;
        }

    }
}
