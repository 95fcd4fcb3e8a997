package com.jalvilia.rapiddeploy.orchestration.tasks.utils;

import com.jalvilia.rapiddeploy.exceptions.RapidDeployException;
import com.jalvilia.rapiddeploy.orchestration.core.AbstractDeploymentTask;
import com.jalvilia.rapiddeploy.utilities.io.FileServices;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Strings;
import org.apache.tools.ant.taskdefs.ExecuteOn;
import org.apache.tools.ant.types.DirSet;
import org.apache.tools.ant.types.FileSet;
import org.apache.tools.ant.types.resources.FileResource;

/**
 * Allows to list files in a given fileset
 *
 * <p>Example for <i>xml</i> file:</p>
 * <pre>
 *         &lt;Task name="ListFilesetTask"&gt;
 *             &lt;directoryPath&gt;/foo/&lt;/directoryPath&gt;
 *             &lt;showFullFilePaths&gt;true&lt;/showFullFilePaths&gt;
 *             &lt;filesetIncludes&gt;*.war&lt;/filesetIncludes&gt;
 *             &lt;filesetExcludes&gt;*.ear&lt;/filesetExcludes&gt;
 *             &lt;operationType&gt;both&lt;/operationType&gt;
 *             &lt;outputSeparator&gt;newline&lt;/outputSeparator&gt;
 *             &lt;outputParameter&gt;listingOutput&lt;/outputParameter&gt;
 *             &lt;outputCounter&gt;foldersCounter&lt;/outputCounter&gt;
 *         &lt;/Task&gt;
 * </pre>
 *
 * <p>Code sample for scripting:</p>
 * <p><i>Java Swing Panel BeanShell</i></p>
 * <pre>
    // Java Swing Panel BeanShell
    DeploymentTask task = context.loadDeploymentTaskFromXml("&lt;Task name=\"ListFilesetTask\"&gt;&lt;directoryPath&gt;/foo/&lt;/directoryPath&gt;&lt;filesetIncludes&gt;*.war&lt;/filesetIncludes&gt;&lt;operationType&gt;file&lt;/operationType&gt;&lt;outputParameter&gt;listingOutput&lt;/outputParameter&gt;&lt;outputCounter&gt;foldersCounter&lt;/outputCounter&gt;&lt;/Task&gt;");
    task.run(context.getJobParameters());

    // Script language: clojure, jruby, bsh, python, scala
    def task = context.loadDeploymentTaskFromXml('<Task name="ListFilesetTask"><directoryPath>/foo/</directoryPath><filesetIncludes>*.war</filesetIncludes><operationType>file</operationType><outputParameter>listingOutput</outputParameter><outputCounter>foldersCounter</outputCounter></Task>');
    task.run(context.getJobParameters());
 * </pre>
 *
 * <p><i>Groovy</i></p>
 *
 * <pre>
    // Java Swing Panel Groovy
    Task task = context.loadTaskFromXml("&lt;Task name=\"ListFilesetTask\"&gt;&lt;directoryPath&gt;/foo/&lt;/directoryPath&gt;&lt;filesetIncludes&gt;*.war&lt;/filesetIncludes&gt;&lt;operationType&gt;file&lt;/operationType&gt;&lt;outputParameter&gt;listingOutput&lt;/outputParameter&gt;&lt;outputCounter&gt;foldersCounter&lt;/outputCounter&gt;&lt;/Task&gt;");
    task.run(context.getJobParameters());

    // Script language: clojure, jruby, bsh, python, scala
    def task = context.loadTaskFromXml('<Task name="ListFilesetTask"><directoryPath>/foo/</directoryPath><filesetIncludes>*.war</filesetIncludes><operationType>file</operationType><outputParameter>listingOutput</outputParameter><outputCounter>foldersCounter</outputCounter></Task>');
    task.run(context.getJobParameters());
 * </pre>
 *
 * <p><i>Java</i></p>
 * <pre>
    DeploymentTask task = new ListFilesetTask();
    task.setName("task1sadf");
    task.addTaskParameter("directoryPath", "/foo/");
    task.addTaskParameter("filesetIncludes", "*.war");
    task.addTaskParameter("operationType", "file");
    task.addTaskParameter("outputParameter", "listingOutput");
    task.addTaskParameter("outputCounter", "foldersCounter");

    context.checkParameters(task);
    task.run(context.getJobParameters()); </pre>
 *
 *
 * <h4>XML Deployment Plan Parameters</h4>

 <table border="1">
 <tr><th>parameter name</th><th>required?</th><th>optional name</th><th>description</th></tr>
 <tr><td>directoryPath</td><td>yes</td><td>path</td><td>Path of the directory to search.</td></tr>
 <tr><td>filesetIncludes</td><td>yes</td><td></td><td>A list of files separated by any kind of nonalphanumeric symbol like space or semicolon.</td></tr>
 <tr><td>filesetExcludes</td><td>no</td><td></td><td>A list of things to exclude separated by any kind of non alphanumeric symbol like space or semicolon.</td></tr>
 <tr><td>operationType</td><td>no</td><td></td><td>Select the operationType to be per file, dir, both files and directories. Possible values: file (default), dir, both.</td></tr>
 <tr><td>outputParameter</td><td>yes</td><td>name of output parameter</td><td>A parameter name to store the listing.</td></tr>
 <tr><td>outputSeparator</td><td>no</td><td></td><td>A string that separates list of paths in output parameter. It must have one of the 3 special values or any other arbitrary value. Possibilities: 'newline'/''(default), 'comma', 'space' or custom.</td></tr>
 <tr><td>outputCounter</td><td>no</td><td>name of output counter</td><td>A parameter name to store a number of found files.</td></tr>
 <tr><td>showFullFilePaths</td><td>no</td><td>text</td><td>If set to 'true' the full file paths are shown, otherwise only the file names.</td></tr>
 </table>
 *
 * <h4>Mind the comparison</h4>
 * The special <i>outputSeparator</i> and <i>operationType</i> values are compared <strong>case-sensitive</strong>. So for example
 * if this value equals <i>comma</i> then it won't be treated as equal to <i>CoMmA</i>.
 *
 */
public class ListFilesetTask extends AbstractDeploymentTask {

    /**
     * <p>Default constructor that defined required parameter names</p>
     */
    public ListFilesetTask()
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
            String outputCounter = getTaskParameterAsString("outputCounter");
            String showFullFilePathsOptionString = getTaskParameterAsString("showFullFilePaths");
            Boolean showFullFilePaths = Boolean.valueOf(showFullFilePathsOptionString);

            String filesetIncludes = getTaskParameterAsString("filesetIncludes");
            String filesetExcludes = getTaskParameterAsString("filesetExcludes");

            String operationType = getTaskParameterAsString("operationType");
            String outputSeparator = getTaskParameterAsString("outputSeparator");

            // A blank operationType defaults to "file".
            if(StringUtils.isBlank(operationType)) operationType = "file";

            String newline = System.getProperty("line.separator");
            // A blank separator is replaced by the platform newline before the keyword checks
            // below. Matching of the keywords is case-sensitive, and any other text is used as
            // given.
            if(StringUtils.isBlank(outputSeparator)) outputSeparator = newline;
            if(outputSeparator.equals("newline")) outputSeparator = newline;
            if(outputSeparator.equals("comma")) outputSeparator = ",";
            if(outputSeparator.equals("space")) outputSeparator = " ";

            ExecuteOn.FileDirBoth type = new ExecuteOn.FileDirBoth();
            // Ant's enumerated attribute rejects values other than file, dir or both by throwing,
            // before any path is checked.
            type.setValue(operationType);

            if(StringUtils.isBlank(directoryPath)) throw new RapidDeployException("The directoryPath parameter must not be empty.");
            File directoryToSearch = new File(directoryPath);
            if(!directoryToSearch.exists()) throw new RapidDeployException("A directory at directoryPath was not found.");
            if(!directoryToSearch.isDirectory()) throw new RapidDeployException("The directoryPath is not a directory.");

            // Includes are required here, even though the constructor registers only directoryPath
            // and outputParameter.
            if(StringUtils.isBlank(filesetIncludes)) throw new RapidDeployException("The filesetIncludes parameter must not be empty.");

            ArrayList<File> files = new ArrayList<File>();

            // With "both", files are listed first and then directories.
            if(type.getValue().equals("file") || type.getValue().equals("both"))
            {
                FileSet antFileset = FileServices.createFileSet(directoryToSearch, filesetIncludes, filesetExcludes);

                Iterator<?> it = antFileset.iterator();
                while(it.hasNext()) {
                    // The cast assumes that every resource from the set is a FileResource.
                    FileResource fileResource = (FileResource) it.next();
                    File foundFile = fileResource.getFile();
                    files.add(foundFile);
                }
            }

            if(type.getValue().equals("dir") || type.getValue().equals("both"))
            {
                DirSet antDirset = FileServices.createDirSet(directoryToSearch, filesetIncludes, filesetExcludes);

                Iterator<?> it = antDirset.iterator();
                while(it.hasNext()) {
                    FileResource fileResource = (FileResource) it.next();
                    File foundFile = fileResource.getFile();
                    files.add(foundFile);
                }
            }

            // The count includes both files and directories when "both" is used.
            if(StringUtils.isNotBlank(outputCounter))
            {
                int count = CollectionUtils.size(files);
                getJobParams().put(outputCounter, count);
                getLog().info("outputCounter is >"+count +"<");
            }

            StringBuilder filesListBuilder = new StringBuilder();
            for (File file : files) {
                filesListBuilder.append(showFullFilePaths ? file.getAbsolutePath() : file.getName());
                filesListBuilder.append(outputSeparator);
            }

            // Only one trailing separator is removed. For the entries a and b with ",", "a,b,"
            // becomes "a,b". An empty list gives an empty string.
            String result = Strings.CS.removeEnd(filesListBuilder.toString(), outputSeparator);

            getJobParams().put(outputParameter, result);
            getLog().info("outputParameter is >"+result +"<");
        }
    }

    public List<String> getParamsIgnoredInReplacement() {
        // Both output names are excluded from replacement.
        return Arrays.asList("outputParameter", "outputCounter");
    }

}
