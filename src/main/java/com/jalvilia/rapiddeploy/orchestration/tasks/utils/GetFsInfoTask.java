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

/**
 * Displays the type of the filesystem used by a given path.
 *
 * <p>Example for <i>xml</i> file:</p>
 * <pre>
 *         &lt;Task name="GetFsInfoTask"&gt;
 *             &lt;filePath&gt;/foo/&lt;/filePath&gt;
 *             &lt;outputParameter&gt;nfsType&lt;/outputParameter&gt;
 *         &lt;/Task&gt;
 * </pre>
 *
 * <p>Code sample for scripting:</p>
 * <p><i>Java Swing Panel BeanShell</i></p>
 * <pre>
    // Java Swing Panel BeanShell
    DeploymentTask task = context.loadDeploymentTaskFromXml("&lt;Task name=\"GetFsInfoTask\"&gt;&lt;filePath&gt;/foo/&lt;/filePath&gt;&lt;outputParameter&gt;nfsType&lt;/outputParameter&gt;&lt;/Task&gt;");
    task.run(context.getJobParameters());

    // Script language: clojure, jruby, bsh, python, scala
    def task = context.loadDeploymentTaskFromXml('<Task name="GetFsInfoTask"><filePath>/foo/</filePath><outputParameter>nfsType</outputParameter></Task>');
    task.run(context.getJobParameters());
 * </pre>
 *
 * <p><i>Groovy</i></p>
 *
 * <pre>
    // Java Swing Panel Groovy
    Task task = context.loadTaskFromXml("&lt;Task name=\"GetFsInfoTask\"&gt;&lt;filePath&gt;/foo/&lt;/filePath&gt;&lt;outputParameter&gt;nfsType&lt;/outputParameter&gt;&lt;/Task&gt;");
    task.run(context.getJobParameters());

    // Script language: clojure, jruby, bsh, python, scala
    def task = context.loadTaskFromXml('<Task name="GetFsInfoTask"><filePath>/foo/</filePath><outputParameter>nfsType</outputParameter></Task>');
    task.run(context.getJobParameters());
 * </pre>
 *
 * <p><i>Java</i></p>
 * <pre>
    DeploymentTask task = new GetFsInfoTask();
    task.setName("task1sadf");
    task.addTaskParameter("filePath", "/foo/");
    task.addTaskParameter("outputParameter", "nfsType");

    context.checkParameters(task);

    task.run(context.getJobParameters()); </pre>
 *
 * <h4>XML Deployment Plan Parameters</h4>
 * <table border="1">
 * <tr><th>parameter name</th><th>required?</th><th>name</th><th>description</th></tr>
 * <tr><td>filePath</td><td>yes</td><td>path</td><td>Path of file to check type.</td></tr>
 * <tr><td>outputParameter</td><td>yes</td><td>name of output parameter</td><td>Parameter name in which the value is to be stored.</td></tr>
 * </table>
 *
 */
public class GetFsInfoTask extends AbstractDeploymentTask {
    private static final Log log = LogFactory.getLog(GetFsInfoTask.class);

    /**
     * <p>Default constructor that defined required parameter names</p>
     */
    public GetFsInfoTask()
    {
        getRequiredTaskParams().add("filePath");
        getRequiredTaskParams().add("outputParameter");
    }

    /** {@inheritDoc) */
    @Override
    protected Log getLog() {
        return log;
    }

    /** {@inheritDoc) */
    public void runTask(Map<String, Object> jobParameters) throws Throwable {
        // When a required parameter is missing, runTask returns without writing the output
        // parameter.
        if(hasRequiredTaskParams())
        {
            String filePath = getTaskParameterAsString("filePath");
            String outputParameter = getTaskParameterAsString("outputParameter");

            // A blank path is rejected before OsUtils is called. Nonexistent paths are not checked
            // here.
            if(StringUtils.isBlank(filePath)) throw new RapidDeployException("The filePath parameter cannot be left blank.");

            File fileToInvestigate = new File(filePath);
            // getFsInfo takes an array, and only this one path is passed.
            String result = OsUtils.getFsInfo(new File[] { fileToInvestigate });

            // Relative paths are logged in resolved form, against the JVM working directory.
            getLog().info("The path is: >"+fileToInvestigate.getAbsolutePath() +"<");
            getLog().info("Filesystem: >"+result +"<");

            // The string from getFsInfo is stored unchanged.
            getJobParams().put(outputParameter, result);
        }
    }

    /**
     * outputParameter is used as a key in the job parameters, so it must not be put through
     * parameter replacement.
     */
    public List<String> getParamsIgnoredInReplacement() {
        return Arrays.asList("outputParameter");
    }

}
