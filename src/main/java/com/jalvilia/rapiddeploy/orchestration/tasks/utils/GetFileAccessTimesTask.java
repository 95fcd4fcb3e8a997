/*
 * Reads the creation, modification and last access times of an existing file through OsUtils and
 * publishes each one as a string. Each value goes into the job parameters under a name that the
 * caller supplies in its own task parameter. The constructor registers all four parameters as
 * required, and runTask does nothing unless they are present. A blank path or a missing file stops
 * the task with RapidDeployException.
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

public class GetFileAccessTimesTask extends AbstractDeploymentTask {
	
    private static final Log log = LogFactory.getLog(GetFileAccessTimesTask.class);
    /**
     * Constructor to specify the required parameters that are needed to
     * run the task.
     */
    public GetFileAccessTimesTask() {
        getRequiredTaskParams().add("filePath");
        getRequiredTaskParams().add("createTimeOutputParameter"); 
        getRequiredTaskParams().add("modifyTimeOutputParameter");
        getRequiredTaskParams().add("accessTimeOutputParameter");
    }
    
    @Override
    protected Log getLog(){
          return log;
    }

    @Override
    public void runTask(Map<String, Object> jobParameters) throws Throwable {
        // If any required parameter is absent, no times are read and no outputs are written.
        if (hasRequiredTaskParams()) {
            final String filePath = getTaskParameterAsString("filePath");
            final String createTimeOutputParameter = getTaskParameterAsString("createTimeOutputParameter");
            final String modifyTimeOutputParameter = getTaskParameterAsString("modifyTimeOutputParameter");
            final String accessTimeOutputParameter = getTaskParameterAsString("accessTimeOutputParameter");            
            
            // This rejects null, empty and whitespace-only paths.
            if (StringUtils.isBlank(filePath)) {
                throw new RapidDeployException("The filePath parameter cannot be left blank.");
            }
            
            final File fileToInvestigate = new File(filePath);
            
            // Existence is checked against the path as given; a relative path resolves against the
            // working directory.
            if (!fileToInvestigate.exists()) {
                throw new RapidDeployException("The file does not exist at: " + fileToInvestigate.getAbsolutePath());
            }
            
            getLog().info("The returned path is: >" + fileToInvestigate.getAbsolutePath() + "<");
            // Each value is the toString of what OsUtils returns, so the format follows that type.
            // All three are read before any are stored, so if one read throws, the job parameters
            // are left unchanged.
            final String createTime = OsUtils.getFileCreationTime(fileToInvestigate).toString();
            final String modifyTime = OsUtils.getFileModifiedTime(fileToInvestigate).toString();
            final String accessTime = OsUtils.getFileAccessTime(fileToInvestigate).toString();
            // If two output names are the same, the later put wins. For example, using "t" for
            // both modify and access leaves the access time in t.
            getJobParams().put(createTimeOutputParameter, createTime);
            getJobParams().put(modifyTimeOutputParameter, modifyTime);
            getJobParams().put(accessTimeOutputParameter, accessTime);
            getLog().info("The returned create time is: >" + createTime + "<");
            getLog().info("The returned modify time is: >" + modifyTime + "<");
            getLog().info("The returned access time is: >" + accessTime + "<");
        }
    }

    @Override
    public List<String> getParamsIgnoredInReplacement() {
        // All three output-name parameters are excluded from replacement, but filePath is not.
        return Arrays.asList("createTimeOutputParameter"
                           , "modifyTimeOutputParameter"
                           , "accessTimeOutputParameter");
    }
}
