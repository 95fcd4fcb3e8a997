package com.jalvilia.rapiddeploy.orchestration.tasks.utils;

import com.jalvilia.rapiddeploy.exceptions.RapidDeployException;
import com.jalvilia.rapiddeploy.orchestration.core.AbstractDeploymentTask;
import com.jalvilia.rapiddeploy.utilities.io.FileServices;

import java.io.File;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * <p>Allows to list files in a given directory</p>
 *
 * <p>Example for <i>xml</i> file:</p>
 * <pre>
 *         &lt;Task name="ListFilesTask"&gt;
 *             &lt;directoryPath&gt;/foo/&lt;/directoryPath&gt;
 *             &lt;showFullFilePaths&gt;true&lt;/showFullFilePaths&gt;
 *             &lt;outputParameter&gt;listingOutput&lt;/outputParameter&gt;
 *             &lt;outputCounter&gt;foldersCounter&lt;/outputCounter&gt;
 *         &lt;/Task&gt;
 * </pre>
 *
 * <p>Code sample for scripting:</p>
 * <p><i>Java Swing Panel BeanShell</i></p>
 * <pre>
    // Java Swing Panel BeanShell
    DeploymentTask task = context.loadDeploymentTaskFromXml("&lt;Task name=\"ListFilesTask\"&gt;&lt;directoryPath&gt;/foo/&lt;/directoryPath&gt;&lt;outputParameter&gt;listingOutput&lt;/outputParameter&gt;&lt;outputCounter&gt;foldersCounter&lt;/outputCounter&gt;&lt;/Task&gt;");
    task.run(context.getJobParameters());

    // Script language: clojure, jruby, bsh, python, scala
    def task = context.loadDeploymentTaskFromXml('<Task name="ListFilesTask"><directoryPath>/foo/</directoryPath><outputParameter>listingOutput</outputParameter><outputCounter>foldersCounter</outputCounter></Task>');
    task.run(context.getJobParameters());
 * </pre>
 *
 * <p><i>Groovy</i></p>
 *
 * <pre>
    // Java Swing Panel Groovy
    Task task = context.loadTaskFromXml("&lt;Task name=\"ListFilesTask\"&gt;&lt;directoryPath&gt;/foo/&lt;/directoryPath&gt;&lt;outputParameter&gt;listingOutput&lt;/outputParameter&gt;&lt;outputCounter&gt;foldersCounter&lt;/outputCounter&gt;&lt;/Task&gt;");
    task.run(context.getJobParameters());

    // Script language: clojure, jruby, bsh, python, scala
    def task = context.loadTaskFromXml('<Task name="ListFilesTask"><directoryPath>/foo/</directoryPath><outputParameter>listingOutput</outputParameter><outputCounter>foldersCounter</outputCounter></Task>');
    task.run(context.getJobParameters());
 * </pre>
 *
 * <p><i>Java</i></p>
 * <pre>
    DeploymentTask task = new ListFilesTask();
    task.setName("task1sadf");
    task.addTaskParameter("directoryPath", "/foo/");
    task.addTaskParameter("outputParameter", "listingOutput");
    task.addTaskParameter("outputCounter", "foldersCounter");

    context.checkParameters(task);
    task.run(context.getJobParameters()); </pre>
 *
 *
 * <h4>XML Deployment Plan Parameters</h4>

 <table border="1">
 <tr><th>parameter name</th><th>required?</th><th>optional name</th><th>description</th></tr>
 <tr><td>directoryPath</td><td>yes</td><td>path</td><td>Path of the directory to list.</td></tr>
 <tr><td>recursive</td><td>no</td><td>text</td><td>If set to 'true' then it will attempt to retrieve sub-files from a given directory.</td></tr>
 <tr><td>showFullFilePaths</td><td>no</td><td>text</td><td>If set to 'true' the full file paths are listed, otherwise only the file names.</td></tr>
 <tr><td>outputParameter</td><td>yes</td><td>name of output parameter</td><td>A parameter name to store the listing.</td></tr>
 <tr><td>outputCounter</td><td>no</td><td>name of output counter</td><td>A parameter name to store a number of found files.</td></tr>
 </table>
 *
 * @see com.jalvilia.rapiddeploy.utilities.io.FileServices#listFiles
 *
 */
public class ListFilesTask extends AbstractDeploymentTask {

    /**
     * <p>Default constructor that defined required parameter names</p>
     */
    public ListFilesTask()
    {
        getRequiredTaskParams().add("directoryPath");
        getRequiredTaskParams().add("outputParameter");
    }

    /** {@inheritDoc) */
    public void runTask(Map<String, Object> jobParameters) throws Throwable {
        if(hasRequiredTaskParams())
        {
            String directoryPath = getTaskParameterAsString("directoryPath");
            String outputParameter = getTaskParameterAsString("outputParameter");
            // Optional: when it is null or blank, no count is stored.
            String outputCounter = getTaskParameterAsString("outputCounter");

            String recursiveOptionString = getTaskParameterAsString("recursive");
            // Boolean.valueOf gives true only for "true", case-insensitively; null or any other
            // text gives false.
            Boolean recursive = Boolean.valueOf(recursiveOptionString);

            String showFullFilePathsOptionString = getTaskParameterAsString("showFullFilePaths");
            Boolean showFullFilePaths = Boolean.valueOf(showFullFilePathsOptionString);

            File directoryToSearch = new File(directoryPath);
            // A nonexistent path and a non-directory each get their own error message.
            if(!directoryToSearch.exists()) throw new RapidDeployException("ERROR: Given directory doesn't exist");
            if(!directoryToSearch.isDirectory()) throw new RapidDeployException("ERROR: Given file is not a directory");

            // The null argument is passed as is; the recursive flag decides whether subdirectories
            // are included.
            Collection<File> files = FileServices.listFiles(directoryToSearch, null, recursive);

            if(StringUtils.isNotBlank(outputCounter))
            {
                // CollectionUtils.size returns 0 for a null collection.
                int count = CollectionUtils.size(files);
                // The count is stored as an Integer, not as a String.
                getJobParams().put(outputCounter, count);
                getLog().info("outputCounter is >"+count +"<");
            }
            StringBuilder filesListBuilder = new StringBuilder();
            // Every entry, including the last one, ends with the platform line separator.
            String newline = System.getProperty("line.separator");
            for (File file : files) {
                // Without full paths, files with the same name in different subdirectories look
                // the same in the output.
                filesListBuilder.append(showFullFilePaths ? file.getAbsolutePath() : file.getName());
                filesListBuilder.append(newline);
            }

            getJobParams().put(outputParameter, filesListBuilder.toString());
            getLog().info("outputParameter is >"+filesListBuilder.toString() +"<");
        }
    }

    public List<String> getParamsIgnoredInReplacement() {
        // Both output names are used as keys, so both are excluded from replacement.
        return Arrays.asList("outputParameter", "outputCounter");
    }

}
