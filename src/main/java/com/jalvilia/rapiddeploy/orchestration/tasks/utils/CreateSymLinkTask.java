/*
 * Creates a symbolic link at the sourceLink path that points at targetFile, using OsUtils, and
 * publishes the string OsUtils returns as the job parameter named by outputParameter. Three task
 * parameters are registered as required in the constructor, and runTask acts only when
 * hasRequiredTaskParams is satisfied. Blank paths, or a link path that already exists, stop the
 * task with RapidDeployException before any link is made.
 */
package com.jalvilia.rapiddeploy.orchestration.tasks.utils;

import com.jalvilia.rapiddeploy.exceptions.RapidDeployException;
import com.jalvilia.rapiddeploy.orchestration.core.AbstractDeploymentTask;
import com.jalvilia.rapiddeploy.utilities.os.OsUtils;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class CreateSymLinkTask extends AbstractDeploymentTask {

    /**
     * Per-class logger, returned from getLog.
     */
    private static final Log log = LogFactory.getLog(CreateSymLinkTask.class);
    /**
     * Constructor to specify the required parameters that are needed to
     * run the task.
     */
    public CreateSymLinkTask() {
        getRequiredTaskParams().add("sourceLink");
        getRequiredTaskParams().add("targetFile");  
        getRequiredTaskParams().add("outputParameter");
    }
    
    @Override
    protected Log getLog(){
          return log;
    }

    @Override
    public void runTask(Map<String, Object> jobParameters) throws Throwable {
        // Without the required parameters the task ends silently, with no link and no output
        // value.
        if (hasRequiredTaskParams()) {
            final String sourceLink = getTaskParameterAsString("sourceLink");
            final String targetFile = getTaskParameterAsString("targetFile");  
            final String outputParameter = getTaskParameterAsString("outputParameter");
            
            // A null, empty or whitespace-only value for either path fails here.
            if (StringUtils.isBlank(targetFile) || StringUtils.isBlank(sourceLink)) {
                throw new RapidDeployException("The sourceLink and targetFile parameters cannot be left blank.");
            }
            
            final File sourceLinkFile = new File(sourceLink);
            final File targetFileFile = new File(targetFile);
            
            // This refuses to overwrite an existing path. The link target is not checked for
            // existence here, so that is left to OsUtils.
            if (sourceLinkFile.exists()) {
                throw new RapidDeployException("The sourceLink file already exists.");
            }
            
            // The result string is passed on unchanged, both to the log and to the job parameters.
            final String result = OsUtils.createSymbolicLink(sourceLinkFile, targetFileFile);
            getLog().info("Link Path: >" + result + "<");
            // The value of outputParameter is used as the key, so "linkPath" stores the result as
            // job parameter linkPath.
            getJobParams().put(outputParameter, result);
        }
    }

    @Override
    public List<String> getParamsIgnoredInReplacement() {
        // Only outputParameter is excluded from replacement; both path parameters are still
        // replaced.
        return Arrays.asList("outputParameter");
    }
}
