/*
 * Produces a text description of a path through the project's own File type, imported in place of
 * java.io.File, and stores it in the job parameters under the name held in outputParameter. Both
 * parameters are required, and runTask does nothing unless they are present.
 */
package com.jalvilia.rapiddeploy.orchestration.tasks.utils;

import com.jalvilia.rapiddeploy.domain.file.File;
import com.jalvilia.rapiddeploy.orchestration.core.AbstractDeploymentTask;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class GetFilePermissionsInfoTask extends AbstractDeploymentTask {
	
    /**
     * Constructor to specify the required parameters that are needed to
     * run the task.
     */
    public GetFilePermissionsInfoTask() {
        getRequiredTaskParams().add("filePath");
        getRequiredTaskParams().add("outputParameter");

    }

    @Override
    public void runTask(Map<String, Object> jobParameters) throws Throwable {
        // Without the required parameters, nothing is stored.
        if (hasRequiredTaskParams()) {
        	final String filePath = getTaskParameterAsString("filePath"); 
            final String outputParameter = getTaskParameterAsString("outputParameter");
            // Unlike the other file tasks, this one does no blank or existence check first.
            // Handling of a bad path is left to the domain File type.
            final File fileToInvestigate = new File(filePath);
            // The stored value is exactly the string returned by getFileTreeAsString.
            final String filePermissionInfo = fileToInvestigate.getFileTreeAsString();
            getJobParams().put(outputParameter, filePermissionInfo);
        }
    }

    @Override
    public List<String> getParamsIgnoredInReplacement() {
        // filePath stays subject to replacement.
        return Arrays.asList("outputParameter");
    }
}
