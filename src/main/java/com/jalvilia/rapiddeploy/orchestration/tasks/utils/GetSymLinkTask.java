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
 * Allows to get the target path of a given link.
 *
 * <p>Example for <i>xml</i> file:</p>
 * <pre>
 *         &lt;Task name="GetSymLinkTask"&gt;
 *             &lt;filePath&gt;/myfile/myapp/jetty/&lt;/filePath&gt;
 *             &lt;outputParameter&gt;$targetPath&lt;/outputParameter&gt;
 *         &lt;/Task&gt;
 * </pre>
 *
 * <p>Code sample for scripting:</p>
 * <p><i>Java Swing Panel BeanShell</i></p>
 * <pre>
    // Java Swing Panel BeanShell
    DeploymentTask task = context.loadDeploymentTaskFromXml("&lt;Task name=\"GetSymLinkTask\"&gt;&lt;filePath&gt;/myfile/myapp/jetty/&lt;/filePath&gt;&lt;outputParameter&gt;$targetPath&lt;/outputParameter&gt;&lt;/Task&gt;");
    task.run(context.getJobParameters());

    // Script language: clojure, jruby, bsh, python, scala
    def task = context.loadDeploymentTaskFromXml('<Task name="GetSymLinkTask"><filePath>/myfile/myapp/jetty/</filePath><outputParameter>$targetPath</outputParameter></Task>');
    task.run(context.getJobParameters());
 * </pre>
 *
 * <p><i>Groovy</i></p>
 *
 * <pre>
    // Java Swing Panel Groovy
    Task task = context.loadTaskFromXml("&lt;Task name=\"GetSymLinkTask\"&gt;&lt;filePath&gt;/myfile/myapp/jetty/&lt;/filePath&gt;&lt;outputParameter&gt;\$targetPath&lt;/outputParameter&gt;&lt;/Task&gt;");
    task.run(context.getJobParameters());

    // Script language: clojure, jruby, bsh, python, scala
    def task = context.loadTaskFromXml('<Task name="GetSymLinkTask"><filePath>/myfile/myapp/jetty/</filePath><outputParameter>$targetPath</outputParameter></Task>');
    task.run(context.getJobParameters());
 * </pre>
 *
 * <p><i>Java</i></p>
 * <pre>
    context.defineParameter("param1", "cymple");

    DeploymentTask task = new GetSymLinkTask();
    task.setName("task1sadf");
    task.addTaskParameter("filePath", "${param1}");
    task.addTaskParameter("outputParameter", "$targetPath");

    context.checkParameters(task);
    task.run(context.getJobParameters()); </pre>
 *
 * <h4>XML Deployment Plan Parameters</h4>
 * <table border="1">
 * <tr><th>parameter name</th><th>required?</th><th>name</th><th>description</th></tr>
 * <tr><td>filePath</td><td>yes</td><td>path</td><td>Path to the symbolic link.</td></tr>
 * <tr><td>outputParameter</td><td>yes</td><td>name of output parameter</td><td>Parameter name in which the link target path is to be stored.</td></tr>
 * </table>
 *
 * @see OsUtils#getSymbolicLinkTarget(File)
 *
 */
public class GetSymLinkTask extends AbstractDeploymentTask {
    private static final Log log = LogFactory.getLog(GetSymLinkTask.class);

    /**
     * <p>Default constructor that defined required parameter names</p>
     */
    public GetSymLinkTask()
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

            // Blank paths are rejected before any file system access.
            if(StringUtils.isBlank(filePath)) throw new RapidDeployException("The filePath parameter cannot be left blank.");

            File sourceLinkFile = new File(filePath);

            // Checking for a link first means getSymbolicLinkTarget is called only on paths that
            // OsUtils reports as links. Other paths fail the task instead of storing a value.
            if(!OsUtils.isSymbolicLink(sourceLinkFile))
              throw new RapidDeployException("The filePath file is not a symbolic link.");

            // The target is stored exactly as OsUtils returns it; it is not resolved to an
            // absolute path here.
            String result = OsUtils.getSymbolicLinkTarget(sourceLinkFile);
            getLog().info("Link target: >"+result +"<");

            // The result is stored as a String under the name given by outputParameter.
            getJobParams().put(outputParameter, result);
        }
    }

    /**
     * outputParameter is a name, not a value, so it is kept out of replacement.
     */
    public List<String> getParamsIgnoredInReplacement() {
        return Arrays.asList("outputParameter");
    }

}
