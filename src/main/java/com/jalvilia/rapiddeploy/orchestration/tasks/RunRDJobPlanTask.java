/*
 * Starts a job plan by id and, unless runAsynchronously is true, polls the job until it reaches a
 * final status. The job id is parsed from the request output and used for every status poll and
 * the log URL. In synchronous mode a missing job id or a failure status throws a RuntimeException.
 * The polling rules match those of the deployment task, without the job-log check.
 */
package com.jalvilia.rapiddeploy.orchestration.tasks;

import com.jalvilia.rapiddeploy.connector.RapidDeployConnector;
import com.jalvilia.rapiddeploy.orchestration.core.AbstractDeploymentTask;
import com.jalvilia.rapiddeploy.utilities.bool.BooleanUtils;

import java.util.Map;

/**
 * Runs a RapidDeploy job plan and, unless run asynchronously, polls the job until it finishes
 */
public class RunRDJobPlanTask extends AbstractDeploymentTask {

	
    
    /**
     * Only these three are required; runAsynchronously is optional.
     */
    public RunRDJobPlanTask() {
    	getRequiredTaskParams().add("rapidDeployURL");
    	getRequiredTaskParams().add("authToken");
    	getRequiredTaskParams().add("jobPlanId");
    }
       
     @Override
    public void runTask(Map<String, Object> jobParameterMap) throws Throwable {
    
        String authenticationToken = getTaskParameter("authToken");
        String serverUrl = getRapidDeployUrl();
        String jobPlanId = getTaskParameter("jobPlanId");
        
        // Defaults to false, so the task waits for the plan's job unless told otherwise.
        boolean asynchronousJob = BooleanUtils.getSafeValue(getTaskParameter("runAsynchronously", "false"));
        
        String output = RapidDeployConnector.invokeRapidDeployJobPlanPollOutput(authenticationToken, serverUrl, jobPlanId, true);
      
    
        // A null id is only an error in synchronous mode.
        String jobId = RapidDeployConnector.extractJobId(output);
        
        getLog().info("************** Job requested *********************");
        getLog().info("Job #:             " + jobId);
        getLog().info("RapidDeploy URL:   " + serverUrl);
        getLog().info("Job Plan ID:           " + jobPlanId);
        getLog().info("**************************************************");
        
        if (!asynchronousJob) {
            boolean success = true;
            if (jobId != null) {
            	getLog().info("Checking job status every 30 seconds...");
                boolean runningJob = true;
                long milisToSleep = 30 * 1000;
                while (runningJob) {
                    // The sleep comes before each poll, so the first status check happens 30
                    // seconds after the request.
                    Thread.sleep(milisToSleep);
                    String jobDetails = RapidDeployConnector.pollRapidDeployJobDetails(authenticationToken, serverUrl, jobId);
                    String jobStatus = RapidDeployConnector.extractJobStatus(jobDetails);
                    getLog().info("Job status: " + jobStatus);
                    // Running states reset the interval to 30 seconds, for example after a
                    // SCHEDULED phase.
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
                    // A trailing slash is added to the base URL if absent before the job log path
                    // and id are appended.
                    throw new RuntimeException("RapidDeploy job failed. Please check the output here: " + (serverUrl.endsWith("/") ? serverUrl : serverUrl + "/") + "ws/streamer/job/log/" + jobId);
                } else {
                	getLog().info("RapidDeploy job successfully run. Please check the output here: " + (serverUrl.endsWith("/") ? serverUrl : serverUrl + "/") + "ws/streamer/job/log/" + jobId);
                }
            } else {
                throw new RuntimeException("Could not retrieve job id, running asynchronously!");
            }
        } else {
        	getLog().info("Running asynchronously, continuing...");
        	// In asynchronous mode no status is checked, and jobId may be null in this URL.
        	getLog().info("Check the logs here: " + (serverUrl.endsWith("/") ? serverUrl : serverUrl + "/") + "ws/streamer/job/log/" + jobId);
        }
    }

}
