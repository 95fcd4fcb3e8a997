package com.jalvilia.rapiddeploy.orchestration.tasks.utils;

import com.jalvilia.rapiddeploy.orchestration.core.AbstractDeploymentTask;
import com.jalvilia.rapiddeploy.utilities.os.OsUtils;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Displays detected OS name and version.
 *
 * <p>Example for <i>xml</i> file:</p>
 * <pre>
 *         &lt;Task name="GetOSInfoTask"&gt;
 *             &lt;outputParameter&gt;$os&lt;/outputParameter&gt;
 *         &lt;/Task&gt;
 * </pre>
 *
 * <p>Code sample for scripting:</p>
 * <p><i>Java Swing Panel BeanShell</i></p>
 * <pre>
    // Java Swing Panel BeanShell
    DeploymentTask task = context.loadDeploymentTaskFromXml("&lt;Task name=\"GetOSInfoTask\"&gt;&lt;outputParameter&gt;$os&lt;/outputParameter&gt;&lt;/Task&gt;");
    task.run(context.getJobParameters());

    // Script language: clojure, jruby, bsh, python, scala
    def task = context.loadDeploymentTaskFromXml('<Task name="GetOSInfoTask"><outputParameter>$os</outputParameter></Task>');
    task.run(context.getJobParameters());
 * </pre>
 *
 * <p><i>Groovy</i></p>
 *
 * <pre>
    // Java Swing Panel Groovy
    Task task = context.loadTaskFromXml("&lt;Task name=\"GetOSInfoTask\"&gt;&lt;outputParameter&gt;\$os&lt;/outputParameter&gt;&lt;/Task&gt;");
    task.run(context.getJobParameters());

    // Script language: clojure, jruby, bsh, python, scala
    def task = context.loadTaskFromXml('<Task name="GetOSInfoTask"><outputParameter>$os</outputParameter></Task>');
    task.run(context.getJobParameters());
 * </pre>
 *
 * <p><i>Java</i></p>
 * <pre>
    DeploymentTask task = new GetOSInfoTask();
    task.setName("task1sadf");
    task.addTaskParameter("outputParameter", "$os");

    context.checkParameters(task);

    task.run(context.getJobParameters()); </pre>
 *
 * <h4>XML Deployment Plan Parameters</h4>
 * <table border="1">
 * <tr><th>parameter name</th><th>required?</th><th>name</th><th>description</th></tr>
 * <tr><td>outputParameter</td><td>yes</td><td>name of output parameter</td><td>Parameter name in which the value is to be stored.</td></tr>
 * </table>
 *
 * @see OsUtils#getOsName()
 * @see OsUtils#getOsVersion()
 *
 */
public class GetOSInfoTask extends AbstractDeploymentTask {

    /**
     * <p>Default constructor that defined required parameter names</p>
     */
    public GetOSInfoTask()
    {
        // outputParameter is the only input this task uses.
        getRequiredTaskParams().add("outputParameter");
    }

    /** {@inheritDoc) */
    public void runTask(Map<String, Object> jobParameters) throws Throwable {
        // When outputParameter is missing, nothing is stored.
        if(hasRequiredTaskParams())
        {
            String outputParameter = getTaskParameterAsString("outputParameter");

            StringBuilder osInfoBuilder = new StringBuilder();
            // The result is the name and the version joined by a single space. A null from either
            // call is appended as the text "null".
            osInfoBuilder.append(OsUtils.getOsName()).append(" ").append(OsUtils.getOsVersion());
            getJobParams().put(outputParameter, osInfoBuilder.toString());
        }
    }

    /**
     * The output name is used as a key as written, so it is left out of replacement.
     */
    public List<String> getParamsIgnoredInReplacement() {
        return Arrays.asList("outputParameter");
    }

}
