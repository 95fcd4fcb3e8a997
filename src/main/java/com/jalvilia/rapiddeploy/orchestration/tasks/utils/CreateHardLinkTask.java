/*
 * Creates a hard link at the sourceLink path that points at targetFile, using OsUtils, and stores
 * the string OsUtils returns in the job parameters under the name held in outputParameter. The
 * constructor registers the three required task parameters, and runTask does nothing unless
 * hasRequiredTaskParams reports them all present. Blank paths and a link path that already exists
 * are rejected with RapidDeployException before the filesystem is touched.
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

public class CreateHardLinkTask extends AbstractDeploymentTask {
	
    /**
     * Per-class logger, handed out by the getLog override below.
     */
    private static final Log log = LogFactory.getLog(CreateHardLinkTask.class);
    /**
     * Constructor to specify the required parameters that are needed to
     * run the task.
     */
    public CreateHardLinkTask() {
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
        // If a required parameter is missing, the method returns quietly: it creates no link,
        // writes no output and throws nothing.
        if (hasRequiredTaskParams()) {
            final String sourceLink = getTaskParameterAsString("sourceLink");
            final String targetFile = getTaskParameterAsString("targetFile");  
            final String outputParameter = getTaskParameterAsString("outputParameter");
            
            // isBlank treats null, empty and whitespace-only strings alike, so a value of "  " is
            // rejected here.
            if (StringUtils.isBlank(targetFile) || StringUtils.isBlank(sourceLink)) {
                throw new RapidDeployException("The sourceLink and targetFile parameters cannot be left blank.");
            }
            
            final File sourceLinkFile = new File(sourceLink);
            final File targetFileFile = new File(targetFile);
            
            // Only the link path is checked, so an existing file is never replaced; whether
            // targetFile exists is left to OsUtils.
            if (sourceLinkFile.exists()) {
                throw new RapidDeployException("The sourceLink file already exists.");
            }
            
            final String result = OsUtils.createHardLink(sourceLinkFile, targetFileFile);
            getLog().info("Link Path: >" + result + "<");
            // outputParameter names the key. For example, a value of "linkPath" makes the result
            // readable later as the job parameter linkPath.
            getJobParams().put(outputParameter, result);
        }
    }

    @Override
    public List<String> getParamsIgnoredInReplacement() {
        // Only outputParameter is listed; sourceLink and targetFile stay subject to replacement.
        return Arrays.asList("outputParameter");
    }
}
