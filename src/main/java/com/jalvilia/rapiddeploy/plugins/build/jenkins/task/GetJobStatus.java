/*
 * Reads the last build of a Jenkins job and publishes four values as job parameters: building
 * state, result, start time and raw JSON. runTask connects with optional credentials and throws
 * RapidDeployException when the job lookup returns null. It fills the four strings only when the
 * last build's result is not NOT_BUILT. The strings start empty, so a never-built job still writes
 * four empty values. Each output task parameter supplies the key under which its value is stored.
 */
package com.jalvilia.rapiddeploy.plugins.build.jenkins.task;

import com.jalvilia.rapiddeploy.exceptions.RapidDeployException;
import com.jalvilia.rapiddeploy.orchestration.core.AbstractDeploymentTask;
import com.offbytwo.jenkins.JenkinsServer;
import com.offbytwo.jenkins.model.BuildResult;
import com.offbytwo.jenkins.model.BuildWithDetails;
import com.offbytwo.jenkins.model.Job;

import java.net.URI;
import java.sql.Date;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class GetJobStatus extends AbstractDeploymentTask{

    private static final Log log = LogFactory.getLog(GetJobStatus.class);

    @Override
    protected Log getLog() {
        return log;
    }

    public GetJobStatus() {
        getRequiredTaskParams().add("jenkinsUrl");
        getRequiredTaskParams().add("jenkinsJobName");
    }

    @Override
    public void runTask(Map<String, Object> jobParameterMap) throws Throwable {
        String jenkinsUrl = getTaskParameterAsString("jenkinsUrl");
        String jenkinsJobName = getTaskParameterAsString("jenkinsJobName");
        String username = getTaskParameterAsString("username");
        String password = getTaskParameterAsString("password");
        // These four parameters name the output keys; their values are used as map keys at the
        // end, not as data.
        String jobStatus = getTaskParameterAsString("jobStatus");
        String lastBuildStatus = getTaskParameterAsString("lastBuildStatus");
        String lastBuildStartTime = getTaskParameterAsString("lastBuildStartTime");
        String lastBuildRawData = getTaskParameterAsString("lastBuildRawData");

        getLog().info("Task [ " + getTaskName() + " ]...Getting job from : " + jenkinsUrl + "...");
        getLog().info("Task [ " + getTaskName() + " ]...Getting job      : " + jenkinsJobName + "...");


        String jobStatusStr = "";
        String lastBuildStatusStr = "";
        String lastBuildStartTimeStr = "";
        String lastBuildRawDataStr = "";

        JenkinsServer jenkins = null;

        try {
            //get the last build of the job and read its status
            jenkins = new JenkinsServer(new URI(jenkinsUrl), username, password);
            Job job = jenkins.getJob(jenkinsJobName);
            if(job == null){
                jenkins.close();
                throw new RapidDeployException("Job not found, please check the Jenkins job name.");
            }
            // Two detail fetches: the job's details give the last build, whose own details carry
            // its result, timestamp and building flag.
            BuildWithDetails build=job.details().getLastBuild().details();

            if(BuildResult.NOT_BUILT.equals(build.getResult())){
                getLog().warn("Jenkins job ["+job.getFullName()+"] has never been built.");
            }else{
                // The build timestamp is in epoch milliseconds; it passes through Timestamp and
                // java.sql.Date only to reach the formatter.
                Timestamp ts = new Timestamp(build.getTimestamp());
                Date date = new Date(ts.getTime());
                // Formats as day/month/year followed by 24-hour time with seconds, in the JVM
                // default time zone.
                DateFormat f = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");

                /* BUILDING, WAITING*/
                /*SUCCESS, NOT BUILT, FAILURE*/
                jobStatusStr = (build.isBuilding())?"Building":"Waiting for Next time to Build";
                // A null result becomes an empty string instead of throwing on toString.
                lastBuildStatusStr = (build.getResult() == null) ? "" : build.getResult().toString();
                lastBuildStartTimeStr =  f.format(date);
                // Issues a GET for the build URL plus /api/json through the build's own client,
                // returning the JSON as a string.
                lastBuildRawDataStr = build.getClient().get(build.getUrl()+"/api/json");

                getLog().info("jobStatus is >" + jobStatusStr+ "<");
                getLog().info("lastBuildStatus is >" + lastBuildStatusStr+ "<");
                getLog().info("lastBuildStartTime is >" + lastBuildStartTimeStr+ "<");
                getLog().info("lastBuildRawData is >" + lastBuildRawDataStr+ "<");
            }


        }
        catch (Exception e) {
            throw e;
        } finally {
            if (jenkins != null) {
                jenkins.close();
            }
        }
        // These puts run only when no exception escaped the try block.
        getJobParams().put(jobStatus, jobStatusStr);
        getJobParams().put(lastBuildStatus, lastBuildStatusStr);
        getJobParams().put(lastBuildStartTime, lastBuildStartTimeStr);
        getJobParams().put(lastBuildRawData, lastBuildRawDataStr);
    }

    @Override
    public List<String> getParamsIgnoredInReplacement() {
        // These are the output parameter names read above.
        return Arrays.asList("jobStatus", "lastBuildStatus", "lastBuildStartTime", "lastBuildRawData");
    }
}
