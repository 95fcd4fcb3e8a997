/*
 * Moves a source file or directory tree to one destination, which is either a destination file or
 * a destination directory, and never both. AntBasedMove does the work, using options read from
 * scope. When moveCounter is set, the source tree is listed before and after the move. The
 * difference between the two counts is then stored in the job parameters under the key that
 * moveCounter names.
 */
package com.jalvilia.rapiddeploy.orchestration.tasks.utils;

import com.jalvilia.rapiddeploy.orchestration.core.AbstractDeploymentTask;
import com.jalvilia.rapiddeploy.utilities.io.AntBasedMove;
import com.jalvilia.rapiddeploy.utilities.io.FileServices;

import java.io.File;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MoveTask extends AbstractDeploymentTask {
    private static final Log log = LogFactory.getLog(MoveTask.class);

    @Override
    protected Log getLog() {
        return log;
    }

    /**
     * source is the only required parameter; the two destinations are optional one by one, but
     * runTask checks them together.
     */
    public MoveTask() {
        getRequiredTaskParams().add("source");
    }

    @Override
    public void runTask(Map<String, Object> jobParameterMap) throws Throwable {
        if (!hasRequiredTaskParams()) {
            throw new Exception("Please specify the required parameter source");
        }
        // Each option is read with a null default, and the cast picks the Boolean or String
        // overload of getValueFromScope, so an unset option reaches doMove as null.
        Boolean overwrite       = getValueFromScope("overwrite", (Boolean)null, true);
        Boolean preserve        = getValueFromScope("preserve", (Boolean)null, true);
        Boolean includeEmpty    = getValueFromScope("includeEmpty", (Boolean)null, true);
        Boolean flatten         = getValueFromScope("flatten",  (Boolean)null, true);
        Boolean verbose         = getValueFromScope("verbose",  (Boolean)null, true);
        String destinationFileStr  = getValueFromScope("destinationFile",  (String)null, true);
        String destinationDirectoryStr  = getValueFromScope("destinationDirectory",  (String)null, true);
        String source           = getValueFromScope("source", (String)null, true);
        String filesetIncludes    = getValueFromScope("filesetIncludes", (String)null, true);
        String filesetExcludes    = getValueFromScope("filesetExcludes", (String)null, true);

        String moveCounter = getTaskParameterAsString("moveCounter");
        File destinationFile = null;
        File destinationDirectory = null;

        // A blank or whitespace-only destination counts as unset, so exactly one of the two must
        // hold non-blank text or one of the checks below throws.
        if (destinationFileStr != null && !"".equals(destinationFileStr.trim())) {
            destinationFile = new File(destinationFileStr);
        }
        if (destinationDirectoryStr != null  && !"".equals(destinationDirectoryStr.trim())) {
            destinationDirectory        = new File(destinationDirectoryStr);
        }
        if (destinationFile != null && destinationDirectory != null) {
            throw new Exception("Please specify only one of destinationFile or destinationDirectory");
        } else if (destinationFile == null && destinationDirectory == null) {
            throw new Exception("Please specify one of destinationFile or destinationDirectory");
        }
        AntBasedMove move = new AntBasedMove();
        File sourceFile = new File(source);
        if (StringUtils.isNotBlank(moveCounter)) {
            int counter = 0;

            // This listing is taken before the move so that its size can be compared with a second
            // listing taken after it.
            Collection<File> allFiles = FileServices.listFiles(sourceFile, null, true);

            move.doMove(sourceFile,
                destinationDirectory,
                destinationFile,
                getFailOnError(),
                filesetIncludes,
                filesetExcludes,
                overwrite,
                preserve,
                includeEmpty,
                flatten,
                verbose);
            Collection<File> notMovedFiles = FileServices.listFiles(sourceFile, null, true);
            // Files still found under the source are counted as not moved: for example, 10 listed
            // before and 3 after give a counter of 7.
            counter = allFiles.size() - notMovedFiles.size();
            getJobParams().put(moveCounter, counter);
            getLog().info("moveCounter is >" + counter + "<");
        } else {
            move.doMove(sourceFile,
                destinationDirectory,
                destinationFile,
                getFailOnError(),
                filesetIncludes,
                filesetExcludes,
                overwrite,
                preserve,
                includeEmpty,
                flatten,
                verbose);
        }
    }

    @Override
    public List<String> getParamsIgnoredInReplacement() {
        // moveCounter holds a job-parameter key rather than content, and it is the only name this
        // task returns here.
        return Arrays.asList("moveCounter");
    }
}
