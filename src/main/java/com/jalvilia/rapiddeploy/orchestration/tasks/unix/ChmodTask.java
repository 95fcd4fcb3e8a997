package com.jalvilia.rapiddeploy.orchestration.tasks.unix;

import com.jalvilia.rapiddeploy.orchestration.core.AbstractDeploymentTask;
import com.jalvilia.rapiddeploy.utilities.io.AntBasedChmod;
import com.jalvilia.rapiddeploy.utilities.os.OsUtils;

import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The ChmodTask can be used to conveniently chmod file(s) or directory(s).
 *
 *
 *  Parameters:
 *
 *  permissions     - (required) The permissions of the file or directory in chmod
 *                               (octal or symbolic (e.g. ugo+x) format.
 *  targetFile       - (required) The target file or directory.  If Pattern matching is desired then targetDirectory
 *                               must be defined and targetFile MUST be blank.
 *  targetRelativeToArchiveRoot - (optional) - If defined the targetFile or targetDirectory is relative to the archive
 *                              root - values: true|false.   Default: false
 *  targetDirectory  - (required used  when applying Pattern matching). The base directory for Pattern matching.
 *                     If targetDirectory is defined then targetFile MUST be blank.
 *
 *  filesetIncludes   - (optional) The Pattern matches (using Ant pattern matching format)
 *                      to include when changing attributes.
 *  filesetExcludes   - (optional) The Pattern matches (using Ant pattern matching format)
 *                      to exclude when changing attributes.
 *  operationType     - (optional) The type of chmod operation semantics.
 *                          (Default - file)
 *  maxParallel       - (optional) the number of chmod operations to perform concurrently.
 *                      This makes sense when chmod'ing multiple files.
 *  verbose           - (optional) output verbose logging of what is being chmod'ed
 *                      valid values: true or false
 *                        (Default - false)
 *
 */
public class ChmodTask extends AbstractDeploymentTask {
    /**
     * The task is configured by the parameters described above; the work is done by AntBasedChmod.
     */
    private static final Log log = LogFactory.getLog(ChmodTask.class);

    @Override
    protected Log getLog() {
        return log;
    }

    @SuppressWarnings("unchecked")
    public void runTask(Map<String, Object> jobParameterMap) throws Throwable {

        // The result of the required-parameter check is ignored, so the task continues even when
        // parameters are missing.
        if (!hasRequiredTaskParams())
            ;
        // Set required parameters
        String targetFile = getValueFromScope("targetFile");
        String targetDir = getValueFromScope("targetDirectory");
        // Only the exact value "true", ignoring case, makes the paths relative; any other value or
        // absence leaves them as given.
        Boolean targetRelative = Boolean.valueOf(getTaskParameterAsString("targetRelativeToArchiveRoot"));
        String filesetIncludes = getTaskParameterAsString("filesetIncludes");
        String filesetExcludes = getTaskParameterAsString("filesetExcludes");
        String perm = getTaskParameterAsString("permissions");
        String operationType = getTaskParameterAsString("operationType");
        String maxParallel = getTaskParameterAsString("maxParallel");
        Boolean verbose = Boolean.valueOf(getTaskParameterAsString("verbose"));


        Integer maxParallelInt = 0;
        if (!StringUtils.isEmpty(maxParallel)) {
            // A non-numeric value throws NumberFormatException; 0 is passed when absent.
            maxParallelInt = Integer.parseInt(maxParallel);
        }

        if (StringUtils.isEmpty(perm))
            throw new Exception("The permissions parameter may not be empty.");
        if (StringUtils.isEmpty(filesetIncludes)) {
            filesetIncludes = "";
        }
        if (StringUtils.isEmpty(filesetExcludes)) {
            filesetExcludes = "";
        }

        if (targetRelative) {
            if (!StringUtils.isEmpty(targetDir)) {
                // The path is joined with the file separator, so archive root /opt/ar and "bin"
                // give /opt/ar/bin; an absolute target gets the root prefixed too.
                targetDir = getArchiveRoot() + OsUtils.getFileSep() + targetDir;
            }
            // Prefixing applies only to non-empty values, so a blank targetFile stays blank and
            // pattern matching on targetDir is kept.
            if (!StringUtils.isEmpty(targetFile)) {
                targetFile = getArchiveRoot() + OsUtils.getFileSep() + targetFile;
            }
        }

        if (StringUtils.isBlank(operationType)) {
            operationType = "file";
        }

        AntBasedChmod antBasedChmod = new AntBasedChmod();
        antBasedChmod.doChmod(targetDir, targetFile, getFailOnError(), perm, filesetIncludes, filesetExcludes,
                verbose, maxParallelInt, operationType);

    }
}
