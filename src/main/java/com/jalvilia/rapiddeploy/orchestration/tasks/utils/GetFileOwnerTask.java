/*
 * Looks up the owner of an existing file through FileServices and stores it in the job parameters
 * under the name held in outputParameter. Both parameters are required, and runTask does nothing
 * without them. A blank path or a missing file fails with RapidDeployException.
 */
package com.jalvilia.rapiddeploy.orchestration.tasks.utils;

import com.jalvilia.rapiddeploy.exceptions.RapidDeployException;
import com.jalvilia.rapiddeploy.orchestration.core.AbstractDeploymentTask;
import com.jalvilia.rapiddeploy.utilities.io.FileServices;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class GetFileOwnerTask extends AbstractDeploymentTask {
	
    /**
     * Constructor to specify the required parameters that are needed to
     * run the task.
     */
    public GetFileOwnerTask() {
        getRequiredTaskParams().add("filePath");        
        getRequiredTaskParams().add("outputParameter");

    }

    @Override
    public void runTask(Map<String, Object> jobParameters) throws Throwable {
        // If either required parameter is missing, the task returns without a result.
        if (hasRequiredTaskParams()) {
            final String filePath = getTaskParameterAsString("filePath");
            final String outputParameter = getTaskParameterAsString("outputParameter");
            
            if (StringUtils.isBlank(filePath)) {
                throw new RapidDeployException("filePath cannot be blank.");
            }
            
            final File fileToInvestigate = new File(filePath);
            
            // Existence is tested on the path as given; a relative path resolves against the
            // working directory.
            if (!fileToInvestigate.exists()) {
                throw new RapidDeployException("A file at: " + filePath + " does not exist.");
            }
            
            // The owner comes from the raw path string, not from the File object.
            final String owner = FileServices.getOwner(filePath);
            getJobParams().put(outputParameter, owner);
        }
    }

    @Override
    public List<String> getParamsIgnoredInReplacement() {
        // filePath stays subject to replacement.
        return Arrays.asList("outputParameter");
    }
}
