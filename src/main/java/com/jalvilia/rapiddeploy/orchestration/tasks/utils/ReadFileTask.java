/*
 * Reads a text file whole into a string and stores it in the job parameters under the name that
 * outputParameter gives. The task does nothing when filePath or outputParameter is missing.
 */
package com.jalvilia.rapiddeploy.orchestration.tasks.utils;

import com.jalvilia.rapiddeploy.exceptions.RapidDeployException;
import com.jalvilia.rapiddeploy.orchestration.core.AbstractDeploymentTask;
import com.jalvilia.rapiddeploy.utilities.io.FileServices;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class ReadFileTask extends AbstractDeploymentTask {

    public ReadFileTask() {
        getRequiredTaskParams().add("filePath");
        getRequiredTaskParams().add("outputParameter");
    }
    @Override
    public void runTask(Map<String, Object> jobParameters) throws Throwable {
        if (hasRequiredTaskParams()) {
            String filePath = getTaskParameterAsString("filePath");
            String outputParameter = getTaskParameterAsString("outputParameter");
            File fileToRead = new File(filePath);
            // The extension check runs only for an existing file and rejects names whose extension
            // the configured setting marks as not readable to a string.
            if (fileToRead.exists() && !FileServices.isReadableToString(fileToRead.getName())) {
                throw new RapidDeployException("ERROR: This file extension is not recognized as a readable to String. Please check your file.extensions.not.readable.to.string setting in rapiddeploy.properties file. ");
            }
            String output = FileServices.readFileAsString(fileToRead);
            // The value of outputParameter is the key, not the stored value, so later tasks reach
            // the file text through that name.
            this.getJobParams().put(outputParameter, output);
        }

    }

    @Override
    public List<String> getParamsIgnoredInReplacement() {
        return Arrays.asList("outputParameter");
    }
}
