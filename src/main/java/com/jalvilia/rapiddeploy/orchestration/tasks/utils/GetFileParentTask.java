/*
 * Walks up a given number of directory levels from a path and stores the resulting absolute
 * directory path in the job parameters under the name held in outputParameter. All three
 * parameters are required. numberOfParents must parse as an integer of at least 1, the path must
 * not be blank, and climbing past the filesystem root fails. Each failure is reported with
 * RapidDeployException, except a non-numeric count, which fails with NumberFormatException.
 */
package com.jalvilia.rapiddeploy.orchestration.tasks.utils;

import com.jalvilia.rapiddeploy.exceptions.RapidDeployException;
import com.jalvilia.rapiddeploy.orchestration.core.AbstractDeploymentTask;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class GetFileParentTask extends AbstractDeploymentTask {

    private static final Log log = LogFactory.getLog(GetFileParentTask.class);
    /**
     * Constructor to specify the required parameters that are needed to
     * run the task.
     */
    public GetFileParentTask() {
        getRequiredTaskParams().add("filePath");
        getRequiredTaskParams().add("outputParameter");  
        getRequiredTaskParams().add("numberOfParents");
        
    }
    
    @Override
    protected Log getLog(){
          return log;
    }

    @Override
    public void runTask(Map<String, Object> jobParameters) throws Throwable {
        // The task does nothing when a required parameter is absent.
        if (hasRequiredTaskParams()) {
            final String filePath               = getTaskParameterAsString("filePath");
            final String outputParameter        = getTaskParameterAsString("outputParameter");
            // parseInt throws NumberFormatException for text such as "two" or for null. This
            // happens before the blank-path check runs.
            final Integer numberOfParents       = Integer.parseInt(getTaskParameterAsString("numberOfParents"));
            
            // A count of 0 or less is rejected, so the result is never the file itself.
            if (numberOfParents < 1) {
                throw new RapidDeployException("The numberOfParents parameter cannot be less than 1.");
            }
            
            if (StringUtils.isBlank(filePath)) {
                throw new RapidDeployException("The filePath parameter cannot be left blank.");
            }
            
            // The file itself need not exist; the path is made absolute first, so
            // "a/b/c.txt" with 2 levels gives "a" under the working directory.
            File fileToInvestigate = new File(filePath).getAbsoluteFile();
            Integer parentNumber; // how many levels have been walked up so far
            
            // Starting from "/opt/app/conf/x.xml" with a count of 2, the first step gives
            // "/opt/app/conf" and the second gives "/opt/app". Starting from "/opt" with a count
            // of 2, the second step reaches null.
            for (parentNumber = 1; parentNumber <= numberOfParents; parentNumber++) {
            	fileToInvestigate = fileToInvestigate.getParentFile();
            	// Walking up past the root directory runs out of parents.
            	if (fileToInvestigate == null) {
            	    throw new RapidDeployException("The file does not have such a parent.");
            	}
            }
            
            if (StringUtils.isBlank(fileToInvestigate.getAbsolutePath())) {
                throw new RapidDeployException("The file does not have such a parent.");
            }
            
            getLog().info("The returned path is: >" + fileToInvestigate.getAbsolutePath() + "<");
            // The absolute path that was logged is the value stored under the output name.
            getJobParams().put(outputParameter, fileToInvestigate.getAbsolutePath());
        }
    }

    @Override
    public List<String> getParamsIgnoredInReplacement() {
        // filePath and numberOfParents stay subject to replacement.
        return Arrays.asList("outputParameter");
    }
}
