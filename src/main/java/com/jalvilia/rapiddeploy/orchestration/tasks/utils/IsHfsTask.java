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
 * Checks if the given path is residing on HFS filesystem. This task relies on getFsInfo() method.
 *
 * <p>Example for <i>xml</i> file:</p>
 * <pre>
 *         &lt;Task name="IsHfsTask"&gt;
 *             &lt;filePath&gt;/foo/&lt;/filePath&gt;
 *             &lt;outputParameter&gt;isHfs&lt;/outputParameter&gt;
 *         &lt;/Task&gt;
 * </pre>
 *
 * <p>Code sample for scripting:</p>
 * <p><i>Java Swing Panel BeanShell</i></p>
 * <pre>
    // Java Swing Panel BeanShell
    DeploymentTask task = context.loadDeploymentTaskFromXml("&lt;Task name=\"IsHfsTask\"&gt;&lt;filePath&gt;/foo/&lt;/filePath&gt;&lt;outputParameter&gt;isHfs&lt;/outputParameter&gt;&lt;/Task&gt;");
    task.run(context.getJobParameters());

    // Script language: clojure, jruby, bsh, python, scala
    def task = context.loadDeploymentTaskFromXml('<Task name="IsHfsTask"><filePath>/foo/</filePath><outputParameter>isHfs</outputParameter></Task>');
    task.run(context.getJobParameters());
 * </pre>
 *
 * <p><i>Groovy</i></p>
 *
 * <pre>
    // Java Swing Panel Groovy
    Task task = context.loadTaskFromXml("&lt;Task name=\"IsHfsTask\"&gt;&lt;filePath&gt;/foo/&lt;/filePath&gt;&lt;outputParameter&gt;isHfs&lt;/outputParameter&gt;&lt;/Task&gt;");
    task.run(context.getJobParameters());

    // Script language: clojure, jruby, bsh, python, scala
    def task = context.loadTaskFromXml('<Task name="IsHfsTask"><filePath>/foo/</filePath><outputParameter>isHfs</outputParameter></Task>');
    task.run(context.getJobParameters());
 * </pre>
 *
 * <p><i>Java</i></p>
 * <pre>
    DeploymentTask task = new IsHfsTask();
    task.setName("task1sadf");
    task.addTaskParameter("filePath", "/foo/");
    task.addTaskParameter("outputParameter", "isHfs");

    context.checkParameters(task);

    task.run(context.getJobParameters()); </pre>
 *
 * <h4>XML Deployment Plan Parameters</h4>
 * <table border="1">
 * <tr><th>parameter name</th><th>required?</th><th>name</th><th>description</th></tr>
 * <tr><td>filePath</td><td>yes</td><td>path</td><td>Path of file to check.</td></tr>
 * <tr><td>outputParameter</td><td>yes</td><td>name of output parameter</td><td>Parameter name in which a value of <b>true</b> or <b>false</b> should be stored.</td></tr>
 * </table>
 *
 */
public class IsHfsTask extends AbstractDeploymentTask {
    private static final Log log = LogFactory.getLog(IsHfsTask.class);

    /**
     * <p>Default constructor that defined required parameter names</p>
     */
    public IsHfsTask()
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
        if(hasRequiredTaskParams())
        {
            String filePath = getTaskParameterAsString("filePath");
            String outputParameter = getTaskParameterAsString("outputParameter");

            // Blank paths are rejected before getFsInfo is called; the path does not have to
            // exist.
            if(StringUtils.isBlank(filePath)) throw new RapidDeployException("The filePath parameter cannot be left blank.");

            File fileToInvestigate = new File(filePath);
            String fs = OsUtils.getFsInfo(new File[] { fileToInvestigate });

            Boolean result = false;
            // The match is a case-insensitive substring, so any filesystem description that
            // contains "hfs" counts as true. A null fs would throw a NullPointerException here.
            if (fs.toLowerCase().contains("hfs")) {
                result = true;
            }

            getLog().info("The path is: >"+fileToInvestigate.getAbsolutePath() +"<");
            getLog().info("Is on HFS filesystem?: >"+result +"<");

            // A Boolean object is stored, not the text "true" or "false".
            getJobParams().put(outputParameter, result);
        }
    }

    /**
     * The output name is excluded from replacement.
     */
    public List<String> getParamsIgnoredInReplacement() {
        return Arrays.asList("outputParameter");
    }

}
