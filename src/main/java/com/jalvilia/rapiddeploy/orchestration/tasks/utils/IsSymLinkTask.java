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
 * Check if a file is a symbolic link
 *
 * <p>Example for <i>xml</i> file:</p>
 * <pre>
 *         &lt;Task name="IsSymLinkTask"&gt;
 *             &lt;filePath&gt;/myfile/myappX/&lt;/filePath&gt;
 *             &lt;outputParameter&gt;$islink&lt;/outputParameter&gt;
 *         &lt;/Task&gt;
 * </pre>
 *
 * <p>Code sample for scripting:</p>
 * <p><i>Java Swing Panel BeanShell</i></p>
 * <pre>
    // Java Swing Panel BeanShell
    DeploymentTask task = context.loadDeploymentTaskFromXml("&lt;Task name=\"IsSymLinkTask\"&gt;&lt;filePath&gt;/myfile/myappX/&lt;/filePath&gt;&lt;outputParameter&gt;$islink&lt;/outputParameter&gt;&lt;/Task&gt;");
    task.run(context.getJobParameters());

    // Script language: clojure, jruby, bsh, python, scala
    def task = context.loadDeploymentTaskFromXml('<Task name="IsSymLinkTask"><filePath>/myfile/myappX/</filePath><outputParameter>$islink</outputParameter></Task>');
    task.run(context.getJobParameters());
 * </pre>
 *
 * <p><i>Groovy</i></p>
 *
 * <pre>
    // Java Swing Panel Groovy
    Task task = context.loadTaskFromXml("&lt;Task name=\"IsSymLinkTask\"&gt;&lt;filePath&gt;/myfile/myappX/&lt;/filePath&gt;&lt;outputParameter&gt;\$islink&lt;/outputParameter&gt;&lt;/Task&gt;");
    task.run(context.getJobParameters());

    // Script language: clojure, jruby, bsh, python, scala
    def task = context.loadTaskFromXml('<Task name="IsSymLinkTask"><filePath>/myfile/myappX/</filePath><outputParameter>$islink</outputParameter></Task>');
    task.run(context.getJobParameters());
 * </pre>
 *
 * <p><i>Java</i></p>
 * <pre>
    context.defineParameter("param1", "cymple");

    DeploymentTask task = new IsSymLinkTask();
    task.setName("task1sadf");
    task.addTaskParameter("filePath", "${param1}");
    task.addTaskParameter("outputParameter", "$islink");

    context.checkParameters(task);
    task.run(context.getJobParameters()); </pre>
 *
 * <h4>XML Deployment Plan Parameters</h4>
 * <table border="1">
 * <tr><th>parameter name</th><th>required?</th><th>name</th><th>description</th></tr>
 * <tr><td>filePath</td><td>yes</td><td>path</td><td>Path to the symbolic link.</td></tr>
 * <tr><td>outputParameter</td><td>yes</td><td>name of output parameter</td><td>Parameter name in which a boolean value with result should be stored.</td></tr>
 * </table>
 *
 * @see OsUtils#isSymbolicLink(File)
 *
 */
public class IsSymLinkTask extends AbstractDeploymentTask {
    private static final Log log = LogFactory.getLog(IsSymLinkTask.class);

    /**
     * <p>Default constructor that defined required parameter names</p>
     */
    public IsSymLinkTask()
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

            if(StringUtils.isBlank(filePath)) throw new RapidDeployException("The filePath parameter cannot be left blank.");

            File sourceLinkFile = new File(filePath);
            // exists() follows the link, so a link whose target is missing fails here, even though
            // it is itself a link.
            if(!sourceLinkFile.exists()) throw new RapidDeployException("The filePath file does not exist.");

            // Autoboxing turns the result into a Boolean, and that object is what gets stored.
            Boolean result = OsUtils.isSymbolicLink(sourceLinkFile);
            getLog().info("isSymbolicLink: >"+result +"<");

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
