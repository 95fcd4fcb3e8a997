package com.jalvilia.rapiddeploy.orchestration.tasks.utils;

import com.jalvilia.rapiddeploy.domain.file.File;
import com.jalvilia.rapiddeploy.exceptions.RapidDeployException;
import com.jalvilia.rapiddeploy.orchestration.core.AbstractDeploymentTask;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * <p>Get the size of the file and return this value accordedly to the <i>unit</i>.</p>
 *
 * <p>Example for <i>xml</i> file:</p>
 * <pre>
 *         &lt;Task name="GetFileSizeTask"&gt;
 *             &lt;filePath&gt;/myfile/myappX/&lt;/filePath&gt;
 *             &lt;unit&gt;KB&lt;/unit&gt;
 *             &lt;maximumFractionDigits&gt;2&lt;/maximumFractionDigits&gt;
 *             &lt;outputParameter&gt;$size&lt;/outputParameter&gt;
 *         &lt;/Task&gt;
 * </pre>
 *
 * <p>Code sample for scripting:</p>
 * <p><i>Java Swing Panel BeanShell</i></p>
 * <pre>
    // Java Swing Panel BeanShell
    DeploymentTask task = context.loadDeploymentTaskFromXml("&lt;Task name=\"GetFileSizeTask\"&gt;&lt;filePath&gt;/myfile/myappX/&lt;/filePath&gt;&lt;unit&gt;KB&lt;/unit&gt;&lt;maximumFractionDigits&gt;2&lt;/maximumFractionDigits&gt;&lt;outputParameter&gt;$size&lt;/outputParameter&gt;&lt;/Task&gt;");
    task.run(context.getJobParameters());

    // Script language: clojure, jruby, bsh, python, scala
    def task = context.loadDeploymentTaskFromXml('<Task name="GetFileSizeTask"><filePath>/myfile/myappX/</filePath><unit>KB</unit><maximumFractionDigits>2</maximumFractionDigits><outputParameter>$size</outputParameter></Task>');
    task.run(context.getJobParameters());
 * </pre>
 *
 * <p><i>Groovy</i></p>
 *
 * <pre>
    // Java Swing Panel Groovy
    Task task = context.loadTaskFromXml("&lt;Task name=\"GetFileSizeTask\"&gt;&lt;filePath&gt;/myfile/myappX/&lt;/filePath&gt;&lt;unit&gt;KB&lt;/unit&gt;&lt;maximumFractionDigits&gt;2&lt;/maximumFractionDigits&gt;&lt;outputParameter&gt;\$size&lt;/outputParameter&gt;&lt;/Task&gt;");
    task.run(context.getJobParameters());

    // Script language: clojure, jruby, bsh, python, scala
    def task = context.loadTaskFromXml('<Task name="GetFileSizeTask"><filePath>/myfile/myappX/</filePath><unit>KB</unit><maximumFractionDigits>2</maximumFractionDigits><outputParameter>$size</outputParameter></Task>');
    task.run(context.getJobParameters());
 * </pre>
 *
 * <p><i>Java</i></p>
 * <pre>
    context.defineParameter("param1", "cymple");

    DeploymentTask task = new GetFileSizeTask();
    task.setName("task1sadf");
    task.addTaskParameter("filePath", "${param1}");
    task.addTaskParameter("unit", "KB");
    task.addTaskParameter("maximumFractionDigits", "2");
    task.addTaskParameter("outputParameter", "$size");

    context.checkParameters(task);
    task.run(context.getJobParameters()); </pre>
 *
 * <h4>XML Deployment Plan Parameters</h4>
 * <table border="1">
 * <tr><th>parameter name</th><th>required?</th><th>name</th><th>description</th></tr>
 * <tr><td>filePath</td><td>yes</td><td>path</td><td>Path to the file for which the size is to be checked.</td></tr>
 * <tr><td>unit</td><td>yes</td><td>unit</td><td>Unit which will be used to compute the results. Possible values: B, KB, MB, GB, TB</td></tr>
 * <tr><td>outputParameter</td><td>yes</td><td>name of output parameter</td><td>Parameter name in which the size of the file is to be stored.</td></tr>
 * <tr><td>maximumFractionDigits</td><td>yes</td><td>digits count</td><td>Maximum number of fraction digits in the stored size.</td></tr>
 * </table>
 *
 * @see GetFsInfoTask
 *
 */
public class GetFileSizeTask extends AbstractDeploymentTask {

    /**
     * <p>Default constructor that defined required parameter names</p>
     */
    public GetFileSizeTask()
    {
        // Only these three are registered as required; maximumFractionDigits is not, though the
        // parse at line 97 still needs it.
        getRequiredTaskParams().add("filePath");
        getRequiredTaskParams().add("outputParameter");
        getRequiredTaskParams().add("unit");
    }

    /** {@inheritDoc) */
    public void runTask(Map<String, Object> jobParameters) throws Throwable {
        // When a required parameter is missing, the task does nothing and no output parameter is
        // written.
        if(hasRequiredTaskParams())
        {
            String filePath = getTaskParameterAsString("filePath");
            String outputParameter = getTaskParameterAsString("outputParameter");
            String unit = getTaskParameterAsString("unit");
            // Integer.parseInt throws NumberFormatException on a null, empty or non-numeric value,
            // so this parameter must be supplied.
            Integer maximumFractionDigits = Integer.parseInt(getTaskParameterAsString("maximumFractionDigits"));

            // This File is the domain class from com.jalvilia.rapiddeploy.domain.file, not
            // java.io.File.
            File fileToInvestigate = new File(filePath);

            // The size is never read for a missing path; the task fails here with an exception
            // instead.
            if(!fileToInvestigate.exists())
                throw new RapidDeployException("File with specified path does not exist or RapidDeploy does not have access to it. It is not possible to retrieve the size.");

            long fileSize = fileToInvestigate.length();
            // Used only for the byte unit; the other branches rebuild the value from fileSize with
            // BigDecimal.valueOf.
            BigDecimal convertedFileSize = new BigDecimal(fileSize);
            String convertedFileSizeInfo = null;
            // The pattern keeps at least two fraction digits; if maximumFractionDigits is set
            // below two, the minimum is lowered to match. With 2, a size of 1536 bytes in KB gives
            // "1.50".
            NumberFormat formatter = new DecimalFormat("#0.00");
            // The formatter's default HALF_EVEN rounding applies when the value has more digits
            // than this limit.
            formatter.setMaximumFractionDigits(maximumFractionDigits);
            // Unit matching is exact and case-sensitive. Any other value, such as "kb", matches no
            // branch, so null is stored.
            if(unit.equals("B"))
            {
               convertedFileSizeInfo = formatter.format(convertedFileSize.doubleValue());
            }
            else if(unit.equals("KB"))
            {
                // Dividing by a power of two always ends, so divide() without a MathContext cannot
                // throw here. For example, 1536 / 1024 = 1.5.
                BigDecimal kbValue =  BigDecimal.valueOf(fileSize).divide(BigDecimal.valueOf(1024));
                convertedFileSizeInfo = formatter.format(kbValue.doubleValue());
            }
            else if(unit.equals("MB"))
            {
                // This divides by 1024 twice, so 1048576 bytes gives 1 MB.
                BigDecimal mbValue =  BigDecimal.valueOf(fileSize).divide(BigDecimal.valueOf(1024)).divide(BigDecimal.valueOf(1024));
                convertedFileSizeInfo = formatter.format(mbValue.doubleValue());
            }
            else if(unit.equals("GB"))
            {
                // This divides by 1024 three times, so 1073741824 bytes gives 1 GB.
                BigDecimal gbValue =  BigDecimal.valueOf(fileSize).divide(BigDecimal.valueOf(1024)).divide(BigDecimal.valueOf(1024)).divide(BigDecimal.valueOf(1024));
                convertedFileSizeInfo = formatter.format(gbValue.doubleValue());
            }
            else if(unit.equals("TB"))
            {
                // This divides by 1024 four times. Converting to double before formatting can lose
                // precision on very large exact quotients.
                BigDecimal tbValue =  BigDecimal.valueOf(fileSize).divide(BigDecimal.valueOf(1024)).divide(BigDecimal.valueOf(1024)).divide(BigDecimal.valueOf(1024)).divide(BigDecimal.valueOf(1024));
                convertedFileSizeInfo = formatter.format(tbValue.doubleValue());
            }

            // The formatted size is stored as a String, or null if the unit was not recognised.
            getJobParams().put(outputParameter, convertedFileSizeInfo);
        }
    }

    /**
     * outputParameter names a job parameter, so it is left out of parameter replacement. Otherwise
     * a value like "$size" could be substituted instead of used as a name.
     */
    public List<String> getParamsIgnoredInReplacement() {
        return Arrays.asList("outputParameter");
    }

}
