/*
 * Requests a deployment to the target server.installation.configuration and, unless
 * runAsynchronously is true, polls the job until it reaches a final status. The task properties
 * become a data dictionary whose keys are wrapped in @@ markers, and that dictionary is sent with
 * the request. The job id is parsed from the request output. In synchronous mode a failure status
 * throws, and so does a job log containing the failed-package marker text. The deprecated
 * environmentName and appName parameters fill in installationName and configurationName when those
 * are blank.
 */
package com.jalvilia.rapiddeploy.orchestration.tasks;

import com.jalvilia.rapiddeploy.connector.RapidDeployConnector;
import com.jalvilia.rapiddeploy.exceptions.RapidDeployException;
import com.jalvilia.rapiddeploy.orchestration.core.AbstractDeploymentTask;
import com.jalvilia.rapiddeploy.utilities.bool.BooleanUtils;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * Requests a RapidDeploy deployment and, unless run asynchronously, polls the job until it finishes
 */
public class RunRDDeploymentTask extends AbstractDeploymentTask {

	
    
    /**
     * installationName and configurationName are not listed as required, because the deprecated
     * parameters can supply them.
     */
    public RunRDDeploymentTask() {
    	getRequiredTaskParams().add("rapidDeployURL");
    	getRequiredTaskParams().add("authToken");
    	getRequiredTaskParams().add("projectName");
    	getRequiredTaskParams().add("serverName");
    }
       
     @Override
    public void runTask(Map<String, Object> jobParameterMap) throws Throwable {
    
        String authenticationToken = getTaskParameter("authToken");
        String serverUrl = getRapidDeployUrl();
        String projectName = getTaskParameter("projectName");
        String serverName = getTaskParameter("serverName");
        String installationName = getTaskParameter("installationName");
        String configurationName = getTaskParameter("configurationName");
        String environmentName = getTaskParameter("environmentName");
        String appName = getTaskParameter("appName");

        // environmentName is used, trimmed, only when installationName is blank; when both are
        // set, installationName wins and only a warning is logged.
        if (StringUtils.isNotBlank(environmentName) && StringUtils.isBlank(installationName)) {
            getLog().warn("DEPRECATED: The 'environmentName' parameter has been deprecated and will be removed " +
                    "in a future version. Please use the 'installationName' parameter instead.");
            installationName = environmentName.trim();
        } else if (StringUtils.isNotBlank(environmentName) && StringUtils.isNotBlank(installationName))    {
        	getLog().warn("DEPRECATED: Both 'environmentName' and 'installationName' have been set as task parameters. " +
                    "The 'environmentName' parameter will be ignored as it is deprecated, using 'installationName' instead.");
        }

        // Same fallback for configuration: appName, trimmed, fills a blank configurationName and
        // is otherwise ignored.
        if (StringUtils.isNotBlank(appName) && StringUtils.isBlank(configurationName)) {
            getLog().warn("DEPRECATED: The 'appName' parameter has been deprecated and will be removed in a future version. " +
                    "Please use the 'configurationName' parameter instead.");
            configurationName = appName.trim();
        } else if (StringUtils.isNotBlank(appName) && StringUtils.isNotBlank(configurationName)) {
            getLog().warn("DEPRECATED: Both 'appName' and 'configurationName' have been set as task parameters. " +
                    "The 'appName' parameter will be ignored as it is deprecated, using 'configurationName' instead.");
        }
        
        // Example: serverName web01, installation PROD and configuration default give
        // web01.PROD.default.
        String targetEnvironment = serverName+"."+installationName+"."+configurationName;
      
        // Without a packageName parameter the request asks for LATEST.
        String packageName = getTaskParameter("packageName", "LATEST");

        // runAsynchronously defaults to false, so the task waits for the job unless told
        // otherwise; allowFailedPkg defaults to true and is passed with the request.
        boolean asynchronousJob = BooleanUtils.getSafeValue(getTaskParameter("runAsynchronously", "false"));
        
        boolean allowFailedPkg = BooleanUtils.getSafeValue(getTaskParameter("allowFailedPkg", "true"));
        
        Map<String,String> dataDictionary = prepareDictionaryItems(getTaskEntries(TYPE_PROPERTY));
          String output = RapidDeployConnector.invokeRapidDeployDeploymentPollOutput(authenticationToken, serverUrl, projectName,
        		targetEnvironment,  packageName, false, null, null, null, null, null, true, allowFailedPkg, dataDictionary);
      
    
        // This job id drives all later polling and log URLs.
        String jobId = RapidDeployConnector.extractJobId(output);
        
        getLog().info("************** Job requested *********************");
        getLog().info("Job #:             " + jobId);
        getLog().info("RapidDeploy URL:   " + serverUrl);
        getLog().info("Project:           " + projectName);
        getLog().info("Server:            " + serverName);
        getLog().info("Installation:      " + installationName);
        getLog().info("Configuration:     " + configurationName);
        getLog().info("Version:           " + packageName);
        getLog().info("Data dictionary:   " + dataDictionary);
        getLog().info("**************************************************");
        
        if (!asynchronousJob) {
            boolean success = true;
            if (jobId != null) {
            	getLog().info("Checking job status every 30 seconds...");
                boolean runningJob = true;
                // The task sleeps before each poll, so the first status check happens 30 seconds
                // after the request.
                long milisToSleep = 30 * 1000;
                while (runningJob) {
                    Thread.sleep(milisToSleep);
                    String jobDetails = RapidDeployConnector.pollRapidDeployJobDetails(authenticationToken, serverUrl, jobId);
                    String jobStatus = RapidDeployConnector.extractJobStatus(jobDetails);
                    getLog().info("Job status: " + jobStatus);
                    // Running states reset the interval to 30 seconds, so a job that moves from
                    // SCHEDULED to EXECUTING returns to 30-second checks.
                    if (jobStatus.equals("DEPLOYING") || jobStatus.equals("QUEUED") || jobStatus.equals("STARTING") || jobStatus.equals("EXECUTING")) {
                    	getLog().info("Job running, next check in 30 seconds...");
                        milisToSleep = 30 * 1000;
                    } else if (jobStatus.equals("REQUESTED") || jobStatus.equals("REQUESTED_SCHEDULED")) {
                    	getLog().info("Job in a REQUESTED state. Approval may be required in RapidDeploy to continue with the execution, next check in 30 seconds...");
                    } else if (jobStatus.equals("SCHEDULED")) {
                    	getLog().info("Job in a SCHEDULED state, the execution will start in a future date, next check in 5 minutes...");
                        getLog().info("Printing out job details: ");
                        getLog().info(jobDetails);
                        milisToSleep = 5*60 * 1000;
                    } else {
                        runningJob = false;
                        getLog().info("Job finished with status: " + jobStatus);
                        if (jobStatus.equals("FAILED") || jobStatus.equals("REJECTED") || jobStatus.equals("CANCELLED") || jobStatus.equals("UNEXECUTABLE") || jobStatus.equals("TIMEDOUT") || jobStatus.equals("UNKNOWN")) {
                            success = false;
                        }
                    }
                }
                if (!success) {
                    // The base URL gets a trailing slash if it lacks one before
                    // ws/streamer/job/log/<jobId> is appended.
                    throw new RuntimeException("RapidDeploy job failed. Please check the output here: " + (serverUrl.endsWith("/") ? serverUrl : serverUrl + "/") + "ws/streamer/job/log/" + jobId);
                } else {
                    // A successful status is checked once more: the full job log is fetched, and
                    // the task fails if the log contains the failed-package marker.
                    String logs = RapidDeployConnector.pollRapidDeployJobLog(authenticationToken, serverUrl, jobId);

                    if (logs.contains("Job Package has failed last execution time") ) {
                        throw new RapidDeployException("'allowFailedPkg' is set to 'false' and there is a previous deployment failure for this package.");
                    }
                	getLog().info("RapidDeploy job successfully run. Please check the output here: " + (serverUrl.endsWith("/") ? serverUrl : serverUrl + "/") + "ws/streamer/job/log/" + jobId);
                }
            } else {
                // In synchronous mode a request whose output yields no job id fails here instead
                // of polling.
                throw new RuntimeException("Could not retrieve job id, running asynchronously!");
            }
        } else {
        	getLog().info("Running asynchronously, continuing...");
        	// No status is checked in asynchronous mode, and jobId may be null in this URL.
        	getLog().info("Check the logs here: " + (serverUrl.endsWith("/") ? serverUrl : serverUrl + "/") + "ws/streamer/job/log/" + jobId);
        }
    }


    private Map<String, String> prepareDictionaryItems(Map<String, String> taskEntries) {
        Map<String, String> dataDictionary =  new HashMap<String,String>();
        for (Map.Entry<String, String> entry : taskEntries.entrySet()) {
            dataDictionary.put("@@"+entry.getKey()+"@@", entry.getValue());
        }
        return dataDictionary;
    }

}
