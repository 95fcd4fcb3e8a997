package com.jalvilia.rapiddeploy.orchestration.tasks.utils;

import com.jalvilia.rapiddeploy.orchestration.core.AbstractDeploymentTask;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * <p>
 * This class is Task implementation for the 'Begins With String' action.
 * </p>
 * <p>
 * This utility task allows to check whether the given inputString begins with a given sequence.
 * </p>
 * <p>
 * Task has the following configuration parameters:
 * <ul>
 *     <li><strong>inputString</strong> </li>
 *     <li><strong>stringToSearchFor</strong> - Sequence we're trying to find, string to search for (String; text box)</li>
 *     <li><strong>outputParameter</strong> - Begin with Result, output param (String; ignored for replacement;
 *     expected to be boolean true/false value, Java String name formatting should be used for name of parameter)</li>
 * </ul>
 * </p>
 * <p>
 * Thread safety
 * This class is not thread safe.
 * </p>
 *
 */
public class BeginsWithStringTask extends AbstractDeploymentTask {

    /**
     * All three params must be present or runTask does nothing.
     */
    public BeginsWithStringTask() {
        this.getRequiredTaskParams().add("inputString");
        this.getRequiredTaskParams().add("stringToSearchFor");
        this.getRequiredTaskParams().add("outputParameter");
    }

    @Override
    public void runTask(final Map<String, Object> jobParameters) throws Throwable {
        if (hasRequiredTaskParams()) {
            String stringToSearchFor = getTaskParameterAsString("stringToSearchFor");
            String inputString = getTaskParameterAsString("inputString");
            String containsResult = String.valueOf(getTaskParameterAsString("outputParameter"));

            // Case-sensitive; an empty search string always gives true.
            Boolean result = inputString.startsWith(stringToSearchFor);

            //Put result value in key value format in jobParams map
            getJobParams().put(containsResult, String.valueOf(result));

            // The search text is logged after either message.
            getLog().info("Given inputString "+ ((result)? "begins with " : "does not begin with specified sequence: ")+stringToSearchFor);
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
