/*
 * Writes inputString to filePath, either replacing or appending to the existing content according
 * to writeMode, and creates the file when it does not exist. Nothing happens if any of the three
 * required parameters is missing.
 */
package com.jalvilia.rapiddeploy.orchestration.tasks.utils;

import com.jalvilia.rapiddeploy.exceptions.RapidDeployException;
import com.jalvilia.rapiddeploy.orchestration.core.AbstractDeploymentTask;
import com.jalvilia.rapiddeploy.utilities.io.FileServices;

import java.io.File;
import java.util.Map;

public class WriteStringToFileTask extends AbstractDeploymentTask {
    /**
     * writeMode is compared with these strings exactly, so case matters: overwrite in lowercase
     * matches neither.
     */
    private static final String OVERWRITE_MODE = "Overwrite";
    private static final String APPEND_MODE = "Append";

    public WriteStringToFileTask() {
        getRequiredTaskParams().add("filePath");
        getRequiredTaskParams().add("inputString");
        getRequiredTaskParams().add("writeMode");
    }

    @Override
    public void runTask(Map<String, Object> jobParameters) throws Throwable {
        if (hasRequiredTaskParams()) {
            String filePath = getTaskParameterAsString("filePath");
            String inputString = getTaskParameterAsString("inputString");
            String writeMode = getTaskParameterAsString("writeMode");

            File fileToRead = new File(filePath);
            // Append needs the existing content, so an existing file whose extension is marked not
            // readable to a string is refused before any write.
            if (fileToRead.exists() && !FileServices.isReadableToString(fileToRead.getName())) {
                throw new RapidDeployException("ERROR: This file exists but it is not possible to read current content because the extension is not recognized as a readable to String. Please check your file.extensions.not.readable.to.string setting in rapiddeploy.properties file. ");

            }
            if (fileToRead.exists()) {
                // The old content is read before any clearing, which is what lets Append rebuild
                // it: for example, existing ab plus input cd gives abcd. A writeMode that matches
                // neither constant leaves an existing file unchanged.
                String output = FileServices.readFileAsString(fileToRead);
                StringBuilder fileContentBuilder = new StringBuilder();

                if (writeMode.equals(OVERWRITE_MODE)) {
                    FileServices.setContents(fileToRead, "");
                    FileServices.setContents(fileToRead, inputString);
                } else if (writeMode.equals(APPEND_MODE)) {
                    FileServices.setContents(fileToRead, "");
                    fileContentBuilder.append(output);
                    fileContentBuilder.append(inputString);
                    FileServices.setContents(fileToRead, fileContentBuilder.toString());
                }
            } else {
                //there is not file, lets create one
                fileToRead.createNewFile();
                FileServices.setContents(fileToRead, inputString);
            }
        }
    }
}
