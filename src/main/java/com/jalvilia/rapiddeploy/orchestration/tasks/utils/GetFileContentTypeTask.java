/*
 * Finds the content type of an existing file through OsUtils, logs it, and stores it in the job
 * parameters under the name held in outputParameter. Both parameters are required, and runTask
 * skips all work unless hasRequiredTaskParams passes. A blank path or a missing file fails with
 * RapidDeployException.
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

public class GetFileContentTypeTask extends AbstractDeploymentTask {
	
    private static final Log log = LogFactory.getLog(GetFileContentTypeTask.class);
    /**
     * Constructor to specify the required parameters that are needed to
     * run the task.
     */
    public GetFileContentTypeTask() {
        getRequiredTaskParams().add("filePath");
        getRequiredTaskParams().add("outputParameter");  
    }
    
    @Override
    protected Log getLog(){
          return log;
    }

    @Override
    public void runTask(Map<String, Object> jobParameters) throws Throwable {
        // Missing required parameters make the task a silent no-op.
        if (hasRequiredTaskParams()) {
            final String filePath = getTaskParameterAsString("filePath");
            final String outputParameter = getTaskParameterAsString("outputParameter");
            
            // Null, empty or whitespace-only paths are rejected.
            if (StringUtils.isBlank(filePath)) {
                throw new RapidDeployException("filePath cannot be blank.");
            }
            
            final File fileToInvestigate = new File(filePath);
            
            // The message quotes the path as given, not its absolute form.
            if (!fileToInvestigate.exists()) {
                throw new RapidDeployException("A file at: " + filePath + " does not exist.");
            }
            
            // Whatever OsUtils returns is logged and stored as is.
            final String result = OsUtils.getFileContentType(fileToInvestigate);
            // The > and < marks make leading or trailing whitespace in the result visible in the
            // log.
            getLog().info("The content type is: >" + result + "<");
            getJobParams().put(outputParameter, result);
        }
    }

    @Override
    public List<String> getParamsIgnoredInReplacement() {
        // Only the output name is excluded from replacement.
        return Arrays.asList("outputParameter");
    }
}
