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
 * Checks if the given path is residing on NFS filesystem. This task relies on mightUseNFS() method.
 *
 * <p>Example for <i>xml</i> file:</p>
 * <pre>
 *         &lt;Task name="IsNfsTask"&gt;
 *             &lt;filePath&gt;/foo/&lt;/filePath&gt;
 *             &lt;outputParameter&gt;isNfs&lt;/outputParameter&gt;
 *         &lt;/Task&gt;
 * </pre>
 *
 * <p>Code sample for scripting:</p>
 * <p><i>Java Swing Panel BeanShell</i></p>
 * <pre>
    // Java Swing Panel BeanShell
    DeploymentTask task = context.loadDeploymentTaskFromXml("&lt;Task name=\"IsNfsTask\"&gt;&lt;filePath&gt;/foo/&lt;/filePath&gt;&lt;outputParameter&gt;isNfs&lt;/outputParameter&gt;&lt;/Task&gt;");
    task.run(context.getJobParameters());

    // Script language: clojure, jruby, bsh, python, scala
    def task = context.loadDeploymentTaskFromXml('<Task name="IsNfsTask"><filePath>/foo/</filePath><outputParameter>isNfs</outputParameter></Task>');
    task.run(context.getJobParameters());
 * </pre>
 *
 * <p><i>Groovy</i></p>
 *
 * <pre>
    // Java Swing Panel Groovy
    Task task = context.loadTaskFromXml("&lt;Task name=\"IsNfsTask\"&gt;&lt;filePath&gt;/foo/&lt;/filePath&gt;&lt;outputParameter&gt;isNfs&lt;/outputParameter&gt;&lt;/Task&gt;");
    task.run(context.getJobParameters());

    // Script language: clojure, jruby, bsh, python, scala
    def task = context.loadTaskFromXml('<Task name="IsNfsTask"><filePath>/foo/</filePath><outputParameter>isNfs</outputParameter></Task>');
    task.run(context.getJobParameters());
 * </pre>
 *
 * <p><i>Java</i></p>
 * <pre>
    DeploymentTask task = new IsNfsTask();
    task.setName("task1sadf");
    task.addTaskParameter("filePath", "/foo/");
    task.addTaskParameter("outputParameter", "isNfs");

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
public class IsNfsTask extends AbstractDeploymentTask {
    private static final Log log = LogFactory.getLog(IsNfsTask.class);

    /**
     * <p>Default constructor that defined required parameter names</p>
     */
    public IsNfsTask()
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

            // Blank paths fail the task; existence is not checked before mightUseNFS is called.
            if(StringUtils.isBlank(filePath)) throw new RapidDeployException("The filePath parameter cannot be left blank.");

            File fileToInvestigate = new File(filePath);
            // The result comes directly from mightUseNFS, so it shows only what that method
            // reports for the given path.
            boolean result = OsUtils.mightUseNFS(new File[] { fileToInvestigate });

            getLog().info("The path is: >"+fileToInvestigate.getAbsolutePath() +"<");
            getLog().info("Is on NFS filesystem?: >"+result +"<");

            // The primitive boolean is autoboxed to a Boolean when it is stored.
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
