package com.jalvilia.rapiddeploy.orchestration.tasks.utils;

import com.jalvilia.rapiddeploy.orchestration.core.AbstractDeploymentTask;

import java.io.File;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * <p>Create a directory at a given path. </p>
 *
 * <p>Example for <i>xml</i> file:</p>
 * <pre>
 *         &lt;Task name="MkDirTask"&gt;
 *             &lt;path&gt;/path/&lt;/path&gt;
 *         &lt;/Task&gt;
 * </pre>
 *
 * <p>Code sample for scripting:</p>
 * <p><i>Java Swing Panel BeanShell</i></p>
 * <pre>
    // Java Swing Panel BeanShell
    DeploymentTask task = context.loadDeploymentTaskFromXml("&lt;Task name=\"MkDirTask\"&gt;&lt;path&gt;/path/&lt;/path&gt;&lt;/Task&gt;");
    task.run(context.getJobParameters());

    // Script language: clojure, jruby, bsh, python, scala
    def task = context.loadDeploymentTaskFromXml('<Task name="MkDirTask"><path>/path/</path></Task>');
    task.run(context.getJobParameters());
 * </pre>
 *
 * <p><i>Groovy</i></p>
 *
 * <pre>
    // Java Swing Panel Groovy
    Task task = context.loadTaskFromXml("&lt;Task name=\"MkDirTask\"&gt;&lt;path&gt;/path/&lt;/path&gt;&lt;/Task&gt;");
    task.run(context.getJobParameters());

    // Script language: clojure, jruby, bsh, python, scala
    def task = context.loadTaskFromXml('<Task name="MkDirTask"><path>/path/</path></Task>');
    task.run(context.getJobParameters());
 * </pre>
 *
 * <p><i>Java</i></p>
 * <pre>
    DeploymentTask task = new MkDirTask();
    task.setName("task1sadf");
    task.addTaskParameter("path", "/path/");

    context.checkParameters(task);
    task.run(context.getJobParameters()); </pre>
 *
 * <h4>XML Deployment Plan Parameters</h4>
 * <table border="1">
 * <tr><th>parameter name</th><th>required?</th><th>optional name</th><th>description</th></tr>
 * <tr><td>path</td><td>no</td><td></td><td>Direct path of the directory to create.</td></tr>
 * <tr><td></td><td></td><td>unixPath</td><td>A Unix style of directory name, used on non-Windows systems when path is blank.</td></tr>
 * <tr><td></td><td></td><td>windowsPath</td><td>A Windows style of directory name, used on Windows when path is blank.</td></tr>
 * </table>
 *
 * @see java.io.File#mkdirs
 *
 */
public class MkDirTask  extends AbstractDeploymentTask {
    private static final Log log = LogFactory.getLog(MkDirTask.class);

    /** {@inheritDoc) */
    @Override
    protected Log getLog() {
        return log;
    }

    /** {@inheritDoc) */
    public void runTask(Map<String,Object> jobParameterMap) throws Throwable {
        // No parameters are registered as required here, so this check does not stop the task for
        // a missing path.
        if(hasRequiredTaskParams())
        {
            // Retrive directory path
            String directoryPath = getTaskParameterAsString("path");
            // The path parameter takes precedence; the OS-specific path is read only when path is
            // blank.
            if(StringUtils.isBlank(directoryPath))
            {
                if(isWindows())
                  directoryPath = getTaskParameterAsString("windowsPath");
                else
                  directoryPath = getTaskParameterAsString("unixPath");
            }


            // If directory path is blank skip the task
            if(StringUtils.isBlank(directoryPath))
            {
                // When no path is given at all, the task logs a warning and returns without
                // failing.
                getLog().warn("MkDirTask parameter has no value. Ignoring this task.");
                return;
            }

             // If file exists on given path ignore
            File path = new File(directoryPath);
            // An existing path is accepted even if it is a regular file rather than a directory.
            if (!path.exists())
            {
                // mkdirs creates any missing parent directories as well.
                getLog().info("Creating: " + directoryPath);

                // Create all the folders
                boolean result = path.mkdirs();

                // If result is false throw an exception
                if(!result)
                  throw new Exception("Directory creation for: " + path + " failed.");

                getLog().info("Created: " + directoryPath);
            } else {
                getLog().info("Directory/File: " + directoryPath + " exists. Not creating.");
            }
        }
    }

}
