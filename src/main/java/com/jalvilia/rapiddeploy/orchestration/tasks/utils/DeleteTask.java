/*
 * Deletes a file or directory named by the task parameters. It can also record how many files
 * FileServices listed beneath that path before deletion, under a job parameter named by
 * deleteCounter. The path comes from deletePath; when that is blank it comes from
 * deletePathWindows or deletePathUnix, depending on the host OS. Nothing runs when
 * hasRequiredTaskParams returns false.
 */
package com.jalvilia.rapiddeploy.orchestration.tasks.utils;

import com.jalvilia.rapiddeploy.orchestration.core.AbstractDeploymentTask;
import com.jalvilia.rapiddeploy.utilities.io.FileServices;

import java.io.File;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DeleteTask extends AbstractDeploymentTask {

    final static private Log log = LogFactory.getLog(DeleteTask.class);

    @Override
    protected Log getLog() {
        return log;
    }

    @Override
    public void runTask(Map<String, Object> jobParameterMap) throws Throwable {
        if (hasRequiredTaskParams()) {
            String deleteDirPath = getTaskParameterAsString("deletePath");
            // deletePath takes priority over the OS-specific parameters, which are read only when
            // it is blank.
            if (StringUtils.isBlank(deleteDirPath)) {
                if (isWindows()) {
                    deleteDirPath = getTaskParameterAsString("deletePathWindows");
                } else {
                    deleteDirPath = getTaskParameterAsString("deletePathUnix");
                }
            }
            String deleteCounter = getTaskParameterAsString("deleteCounter");
            int counter = 0;
            if (!StringUtils.isBlank(deleteDirPath)) {
                File deletePath = new File(deleteDirPath);
                // The writability check is made only for directories; a plain file or a path that
                // does not exist goes straight to delete.
                if (deletePath.isDirectory()) {
                    FileServices.checkDiskWritable(deleteDirPath, getFailOnError());
                }
                if (StringUtils.isNotBlank(deleteCounter)) {
                    // Counting has to happen before FileServices.delete, because listing
                    // afterwards would find nothing.
                    Collection<File> allFiles = FileServices.listFiles(deletePath, null, true);
                    counter = CollectionUtils.size(allFiles);
                }
                FileServices.delete(deletePath);
            } else {
                getLog().warn("DeletePath parameter has no value. Ignoring this task.");
            }
            // The counter is written even when no path was given, and in that case it stays 0.
            if (StringUtils.isNotBlank(deleteCounter)) {
                getJobParams().put(deleteCounter, counter);
                getLog().info("deleteCounter is >" + counter + "<");
            }
        }

    }

    @Override
    public List<String> getParamsIgnoredInReplacement() {
        // deleteCounter holds the name of the job parameter to write, not a value.
        return Arrays.asList("deleteCounter");
    }
}
