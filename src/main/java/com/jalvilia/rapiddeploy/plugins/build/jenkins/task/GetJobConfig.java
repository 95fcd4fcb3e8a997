/*
 * Fetches the XML configuration of one Jenkins job and publishes it as a job parameter for later
 * tasks. runTask connects with optional credentials and reads the job XML. It closes the
 * connection in the finally block and then stores the XML under the key named by the jobConfig
 * task parameter.
 */
package com.jalvilia.rapiddeploy.plugins.build.jenkins.task;

import com.jalvilia.rapiddeploy.orchestration.core.AbstractDeploymentTask;
import com.offbytwo.jenkins.JenkinsServer;

import java.net.URI;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 
 * Task to get the jenkins Job Config
 */
public class GetJobConfig extends AbstractDeploymentTask{

    private static final Log log = LogFactory.getLog(GetJobConfig.class);

    @Override
    protected Log getLog() {
        return log;
    }

    /**
     * Only the URL and job name are required; username, password and jobConfig are read without
     * being registered here.
     */
    public GetJobConfig() {
        getRequiredTaskParams().add("jenkinsUrl");
        getRequiredTaskParams().add("jenkinsJobName");
    }

    @Override
    public void runTask(Map<String, Object> jobParameterMap) throws Throwable {
        String jenkinsUrl = getTaskParameterAsString("jenkinsUrl");
        String jenkinsJobName = getTaskParameterAsString("jenkinsJobName");
        String username = getTaskParameterAsString("username");
        String password = getTaskParameterAsString("password");
        // jobConfig holds the name of the output key, not XML; the fetched XML is stored under
        // this name at the end.
        String jobConfig = getTaskParameterAsString("jobConfig");

        getLog().info("Task [ " + getTaskName() + " ]...Invoking job from : " + jenkinsUrl + "...");
        getLog().info("Task [ " + getTaskName() + " ]...Invoking job      : " + jenkinsJobName + "...");


        String jobConfigStr = "";
        JenkinsServer jenkins = null;

        try {
            //get the job config and store it in the jobConfigStr
            jenkins = new JenkinsServer(new URI(jenkinsUrl), username, password);
            jobConfigStr = jenkins.getJobXml(jenkinsJobName);
            getLog().info("jobConfig is >" + jobConfigStr+ "<");


        }
        catch (Exception e) {
            throw e;
        } finally {
            if (jenkins != null) {
                jenkins.close();
            }
        }
        // Reached only if the fetch succeeded, since any exception is rethrown before this put.
        getJobParams().put(jobConfig, jobConfigStr);
    }

    @Override
    public List<String> getParamsIgnoredInReplacement() {
        return Arrays.asList("jobConfig");
    }
}
