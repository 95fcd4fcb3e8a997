package com.jalvilia.rapiddeploy.orchestration.tasks.unix;

import com.jalvilia.rapiddeploy.orchestration.core.AbstractDeploymentTask;
import com.jalvilia.rapiddeploy.utilities.io.AntBasedChgrp;

import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The ChgrpTask can be used to conveniently change the group of file(s) or directory(s).
 *
 *
 *  Parameters:
 *
 *  group            - (required) The group to change to.
 *  targetFile       - (required) The target file or directory.  If Pattern matching is desired then targetDirectory
 *                               must be defined and targetFile MUST be blank.
 *  targetDirectory  - (required used  when applying Pattern matching). The base directory for Pattern matching.
 *                     If targetDirectory is defined then targetFile MUST be blank.
 *
 *  filesetIncludes   - (optional) The Pattern matches (using Ant pattern matching format)
 *                      to include when changing attributes.
 *  filesetExcludes   - (optional) The Pattern matches (using Ant pattern matching format)
 *                      to exclude when changing attributes.
 *  operationType     - (optional) The type of chgrp operation semantics.
 *                          (Default - file)
 *  maxParallel       - (optional) the number of chgrp operations to perform concurrently.
 *                      This makes sense when chgrping multiple files.
 *  verbose           - (optional) output verbose logging of what is being chgrped
 *                      valid values: true or false
 *                        (Default - false)
 *
 */
public class ChgrpTask extends AbstractDeploymentTask {
    /**
     * The task is configured by the parameters described above; the work is done by AntBasedChgrp.
     */
    private static final Log log = LogFactory.getLog(ChgrpTask.class);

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
        String filesetIncludes = getTaskParameterAsString("filesetIncludes");
        String filesetExcludes = getTaskParameterAsString("filesetExcludes");
        String operationType = getTaskParameterAsString("operationType");
        String maxParallel = getTaskParameterAsString("maxParallel");
        String group = getTaskParameterAsString("group");
        Boolean verbose = Boolean.valueOf(getTaskParameterAsString("verbose"));


        Integer maxParallelInt = 0;
        if (!StringUtils.isEmpty(maxParallel)) {
            // A non-numeric value throws NumberFormatException here; 0 is passed when the value is
            // absent.
            maxParallelInt = Integer.parseInt(maxParallel);
        }

        // The group is checked after maxParallel is parsed, so a bad number fails before an empty
        // group is reported.
        if (StringUtils.isEmpty(group))
            throw new Exception("The group parameter may not be empty.");
        // Missing patterns are passed as empty strings rather than null.
        if (StringUtils.isEmpty(filesetIncludes)) {
            filesetIncludes = "";
        }
        if (StringUtils.isEmpty(filesetExcludes)) {
            filesetExcludes = "";
        }
        if (StringUtils.isBlank(operationType)) {
            operationType = "file";
        }

        AntBasedChgrp antBasedChgrp = new AntBasedChgrp();
        antBasedChgrp.doChgrp(targetDir, targetFile, getFailOnError(), group, filesetIncludes, filesetExcludes,
                verbose, maxParallelInt, operationType);

    }
}
