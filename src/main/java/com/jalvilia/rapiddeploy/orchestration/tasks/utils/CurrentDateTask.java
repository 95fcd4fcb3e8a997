package com.jalvilia.rapiddeploy.orchestration.tasks.utils;

import com.jalvilia.rapiddeploy.orchestration.core.AbstractDeploymentTask;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.tools.ant.util.DateUtils;
import org.joda.time.DateTimeUtils;

/**
 * <p>
 * This class is Task implementation for the 'Current Date' action.
 * </p>
 * <p>
 * Date Time Formatting:
 *  A String with a Java SimpleDateFormat pattern, e.g. yyyy-MM-dd, dd-MM-yyyy etc.
 *  In order to obtain valid date format patterns, the user must check the Java SimpleDateFormat apis for further info.
 * </p>
 * <p>
 * This utility task allows to return the current date, formatted according to a defined pattern.
 * </p>
 * <p>
 * Task has the following configuration parameters:
 * <ul>
 *     <li><strong>dateFormat</strong> - Date format pattern </li>
 *     <li><strong>outputParameter</strong> - Current Date result, output param (String; ignored for replacement;
 *     expected to be the date, text format; Java String name formatting should be used for name of parameter)</li>
 * </ul>
 * </p>
 * <p>
 * Thread safety
 * This class is not thread safe.
 * </p>
 *
 */
public class CurrentDateTask extends AbstractDeploymentTask {

    /**
     * Both params must be present or runTask does nothing.
     */
    public CurrentDateTask() {
        this.getRequiredTaskParams().add("dateFormat");
        this.getRequiredTaskParams().add("outputParameter");
    }

    @Override
    public void runTask(final Map<String, Object> jobParameters) throws Throwable {
        if (hasRequiredTaskParams()) {
            String dateFormat = getTaskParameterAsString("dateFormat");
            String dateResult = String.valueOf(getTaskParameterAsString("outputParameter"));

            // Formats the current time with the given pattern, e.g. "yyyy-MM-dd" gives a value
            // like "2000-01-31"; an invalid pattern throws here.
            String formattedDate = DateUtils.format(DateTimeUtils.currentTimeMillis(), dateFormat);

            //Put date value in key value format in jobParams map
            getJobParams().put(dateResult, formattedDate);

            // The formatted value is logged as stored.
            getLog().info("Date returned is: " + formattedDate);
        }
    }
    /**
    * Gets the list of parameters that should be ignored for replacement. These parameters will be needed
    * during task execution as it is, without going through replacement.
    *
    * @return The list of parameters that should be ignored for replacement.
    */
    @Override
    public List<String> getParamsIgnoredInReplacement() {
        // The output name must stay literal, so it is excluded from replacement.
        return Arrays.asList("outputParameter");
    }
}
