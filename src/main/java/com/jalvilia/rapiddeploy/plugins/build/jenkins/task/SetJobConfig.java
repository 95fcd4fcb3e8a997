/*
 * Replaces the configuration of an existing Jenkins job with XML supplied as a task parameter.
 * runTask opens a JenkinsServer connection with optional credentials and sends the jobConfig text
 * as the job's new configuration. It logs success and closes the connection in the finally block
 * whether or not the update throws.
 */
package com.jalvilia.rapiddeploy.plugins.build.jenkins.task;

import com.jalvilia.rapiddeploy.orchestration.core.AbstractDeploymentTask;
import com.offbytwo.jenkins.JenkinsServer;

import java.net.URI;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 
 * Task to update the config of a Jenkins job
 */
public class SetJobConfig extends AbstractDeploymentTask{

    private static final Log log = LogFactory.getLog(SetJobConfig.class);

    @Override
    protected Log getLog() {
        return log;
    }

    public SetJobConfig() {
        getRequiredTaskParams().add("jenkinsUrl");
        getRequiredTaskParams().add("jenkinsJobName");
    }

    @Override
    public void runTask(Map<String, Object> jobParameterMap) throws Throwable {
        String jenkinsUrl = getTaskParameterAsString("jenkinsUrl");
        String jenkinsJobName = getTaskParameterAsString("jenkinsJobName");
        // Unlike the URL and job name, jobConfig is not registered as required; here its value is
        // the XML itself, not a key name.
        String jobConfig = getTaskParameterAsString("jobConfig");
        String username = getTaskParameterAsString("username");
        String password = getTaskParameterAsString("password");

        getLog().info("Task [ " + getTaskName() + " ]...Invoking job from : " + jenkinsUrl + "...");
        getLog().info("Task [ " + getTaskName() + " ]...Invoking job      : " + jenkinsJobName + "...");


        JenkinsServer jenkins = null;

        try {
            // set the job config
            jenkins = new JenkinsServer(new URI(jenkinsUrl), username, password);
            jenkins.updateJob(jenkinsJobName, jobConfig);
            getLog().info("Job [" + jenkinsJobName + "] has been updated.");

        }
        catch (Exception e) {
            // Exceptions propagate unchanged to the caller after the finally block closes the
            // connection.
            throw e;
        } finally {
            if (jenkins != null) {
                jenkins.close();
            }
        }
    }
}
