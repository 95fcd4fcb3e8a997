/*
 * Appends one block to a target file. The block is made of a source file's contents framed by a
 * start line with a timestamp, the deployment archive, server.environment.application, and an end
 * marker. copySource and copyTarget are required. The source path can be resolved against the
 * archive root. The source is checked for readability first, and an unreadable source throws when
 * failOnError is set.
 */
package com.jalvilia.rapiddeploy.orchestration.tasks;

import com.jalvilia.rapiddeploy.orchestration.core.AbstractDeploymentTask;
import com.jalvilia.rapiddeploy.utilities.io.FileServices;

import java.io.File;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class UpdateVersionFileTask extends AbstractDeploymentTask {

    private static final Log log = LogFactory.getLog(UpdateVersionFileTask.class);

    @Override
    protected Log getLog() {
        return log;
    }

    public UpdateVersionFileTask() {
        getRequiredTaskParams().add("copySource");
        getRequiredTaskParams().add("copyTarget");
    }

    @Override
    public void runTask(Map<String, Object> jobParameterMap) throws Throwable {
        if (hasRequiredTaskParams()) {
            String copySource = getTaskParameterAsString("copySource");
            String copyTarget = getTaskParameterAsString("copyTarget");
            Boolean isSourceRelativeToArchiveRoot = Boolean.valueOf(getTaskParameterAsString("sourceRelativeToArchiveRoot"));

            // With sourceRelativeToArchiveRoot true and copySource "version.txt", the path becomes
            // the archive root plus a separator plus "version.txt". Any value other than "true"
            // (in any letter case) leaves copySource as given.
            if (isSourceRelativeToArchiveRoot) {
                copySource = getArchiveRoot() + File.separatorChar + copySource;
            }

            File copySourceAsFile = new File(copySource);
            File copyTargetAsFile = new File(copyTarget);

            if (!copySourceAsFile.canRead()) {
                if (getFailOnError()) {
                    throw new Exception("Cannot read: " + copySource);
                } else {
                    getLog().error("Cannot read: " + copySource);
                    getLog().info("Continuing as failOnError: " + getFailOnError());
                }
            }
            getLog().info("Copying from file: " + copySource + ", appending to file: " + copyTarget);

            String aContents = FileServices.readFileAsString(copySourceAsFile);
            // The block starts with a blank line, so it stays separate from what the target
            // already ends with; nl is the inherited line separator.
            StringBuffer details = new StringBuffer();

            details.append(nl);
            details.append("--START-- Deployment timestamp at: " + FileServices.createDateForFileName() + nl);
            details.append("         Details: " + nl);
            details.append("         " + getDeploymentArchiveFile() + nl);
            details.append("         " + getServer() + "." + getEnvironment() + "." + getApplication() + nl);
            details.append(aContents);
            details.append("--END--" + nl);

            // The target's existing contents are kept and the new block is added after them, so
            // each deployment adds one more block.
            FileServices.addContents(copyTargetAsFile, details.toString());
        }
    }
}
