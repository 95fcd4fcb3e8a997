/*
 * Triggers a Jenkins job, forwarding the task's own parameters as build parameters, and can wait
 * for that build and log its console output. runTask resolves the job and records the next build
 * number before triggering. It splits every non-excluded task parameter into string or file
 * parameters and starts a build with or without them. When waitForBuild is true it polls the
 * recorded build number until the build exists and stops building; otherwise it logs the number
 * and returns. The finally block closes the connection on every path.
 */
package com.jalvilia.rapiddeploy.plugins.build.jenkins.task;

import com.jalvilia.rapiddeploy.exceptions.RapidDeployException;
import com.jalvilia.rapiddeploy.orchestration.core.AbstractDeploymentTask;
import com.offbytwo.jenkins.JenkinsServer;
import com.offbytwo.jenkins.model.Build;
import com.offbytwo.jenkins.model.Job;

import java.io.File;
import java.net.URI;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 
 * Task to invoke a Jenkins job
 */
public class InvokeJob extends AbstractDeploymentTask {

    private static final Log log = LogFactory.getLog(InvokeJob.class);

    /**
     * Task parameters that configure this task itself and are never sent to Jenkins; every other
     * entry in the task parameter map is forwarded.
     */
    private static final List<String> EXCLUDED_RESOURCES = new ArrayList<>(Arrays.asList("failOnError",
            "skipOnFailure", "jenkinsUrl", "jenkinsJobName", "waitForBuild", "username", "password"));
    /**
     * Keys with this prefix become file parameters with the prefix removed, so file_artifact with
     * value /tmp/a.zip becomes file parameter artifact pointing at that path.
     */
    private static final String FILE_PARAM_PREFIX = "file_";

    @Override
    protected Log getLog() {
        return log;
    }

    public InvokeJob() {
        getRequiredTaskParams().add("jenkinsUrl");
        getRequiredTaskParams().add("jenkinsJobName");
    }

    @Override
    public void runTask(Map<String, Object> jobParameterMap) throws Throwable {
        String jenkinsUrl = getTaskParameterAsString("jenkinsUrl");
        String jenkinsJobName = getTaskParameterAsString("jenkinsJobName");
        // Boolean.valueOf yields true only for the text true in any letter case; null or any other
        // value means no waiting.
        Boolean waitForBuild = Boolean.valueOf(getTaskParameterAsString("waitForBuild"));
        String username = getTaskParameterAsString("username");
        String password = getTaskParameterAsString("password");

        getLog().info("Task [ " + getTaskName() + " ]...Initiating job from : " + jenkinsUrl + "...");
        getLog().info("Task [ " + getTaskName() + " ]...Initiating job      : " + jenkinsJobName + "...");


        JenkinsServer jenkins = null;

        try {
            //get the job
            jenkins = new JenkinsServer(new URI(jenkinsUrl), username, password);
            Job job = jenkins.getJob(jenkinsJobName);
            if(job == null){
                jenkins.close();
                throw new RapidDeployException("Job not found, please check the Jenkins job name.");
            }
        
            // Number the build about to be triggered is expected to get
            int currentBuildNumber = job.details().getNextBuildNumber();

            getLog().debug("Populating the Jenkins job parameters maps:");
            //Now we send the task params to the job params
            Map<String, String> stringParameters = new HashMap<>();
            Map<String, File> fileParameters = new HashMap<>();

            for(Map.Entry<String, Object> resource : getTaskParams().entrySet()) {
                if(!EXCLUDED_RESOURCES.contains(resource.getKey())) {

                    // Values pass through String.valueOf and are trimmed, so a null value becomes
                    // the text null.
                    String strValue = String.valueOf(resource.getValue()).trim();
                    // must check parameter type and load file or value

                    if(resource.getKey().startsWith(FILE_PARAM_PREFIX)) {

                        File fileParam = new File(strValue);
                        // The name is cut from the trimmed key, dropping exactly the five prefix
                        // characters.
                        fileParameters.put(resource.getKey().trim().substring(FILE_PARAM_PREFIX.length()), fileParam);
                        getLog().debug("  [File parameter] "+resource.getKey().trim()+" = "+strValue);
                    } else {
                        stringParameters.put(resource.getKey().trim(), strValue);
                        getLog().debug("  [String parameter] "+resource.getKey().trim()+" = "+strValue);
                    }
                }
            }
            getLog().debug("Done!");

            // With both maps empty the job is built without parameters; otherwise both maps go in
            // one call, even if one of them is empty.
            if(stringParameters.isEmpty() && fileParameters.isEmpty()){
                getLog().info("Invoking Jenkins job without parameters...");
                job.build(true);
            }else{
                getLog().info("Invoking Jenkins job with parameters...");
                job.build(stringParameters, fileParameters, true);
            }

            if(waitForBuild){
                DateTimeFormatter dtf = DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm:ss");
                LocalDateTime startTime = LocalDateTime.now();
                getLog().info("Jenkins job ["+job.getFullName()+"] build ["+currentBuildNumber+"]");
                getLog().info("=============================================");
                getLog().info("Jenkins job requested at: "+ dtf.format(startTime));
                getLog().info("=============================================");
                // This first lookup can return null, which the loop below tolerates.
                Build build = job.details().getBuildByNumber(currentBuildNumber);

                boolean running = true;
                // Repeats until a build with the recorded number exists and its details report it
                // is not building, re-fetching job and build details on each pass without pausing.
                while((build==null) || (running)) {
                    build = job.details().getBuildByNumber(currentBuildNumber);
                    if(build!=null){
                       running = build.details().isBuilding();
                    }
                }
                // The loop exits only with a non-null build, so its full console text can be
                // logged here.
                getLog().info(build.details().getConsoleOutputText());
                getLog().info("============================================");
                LocalDateTime endTime = LocalDateTime.now();
                getLog().info("Jenkins job finished at: "+ dtf.format(endTime));
            }else{
                getLog().info("Running Jenkins job ["+job.getFullName()+"] build ["+(currentBuildNumber)+"] asynchronously, please go to the Jenkins web console for further information.");
            }
        }
        catch (Exception e) {
            throw e;
        } finally {
            if (jenkins != null) {
                jenkins.close();
            }
        }
    }

}
