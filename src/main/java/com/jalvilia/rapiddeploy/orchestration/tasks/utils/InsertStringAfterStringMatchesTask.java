/*
 * Inserts insertString into inputString right after the first occurrence of stringToMatch and
 * stores the result in the job parameter named by outputParameter. An empty stringToMatch puts the
 * text at the front. A stringToMatch that is not found leaves the input unchanged.
 */
package com.jalvilia.rapiddeploy.orchestration.tasks.utils;

import com.jalvilia.rapiddeploy.orchestration.core.AbstractDeploymentTask;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class InsertStringAfterStringMatchesTask extends AbstractDeploymentTask {

    public InsertStringAfterStringMatchesTask() {
        //Output parameters
        getRequiredTaskParams().add("outputParameter"); //Name of the job parameter that receives the result

        //Required Parameters
        getRequiredTaskParams().add("inputString");
        getRequiredTaskParams().add("insertString");

    }

    @Override
    public void runTask(Map<String, Object> jobParameters) throws Throwable {
        if (hasRequiredTaskParams()) {
            String inputString = getTaskParameterAsString("inputString");
            String insertString = getTaskParameterAsString("insertString");
            String beginStringToMatch = getTaskParameterAsString("stringToMatch");
            String outputParameter = String.valueOf(getTaskParameterAsString("outputParameter"));

            // Blank means null, empty or whitespace only, so an insertString made only of spaces
            // is rejected too.
            if (StringUtils.isBlank(inputString)) {
                throw new Exception("The inputString may not be blank");
            }
            if (StringUtils.isBlank(insertString)) {
                throw new Exception("The insertString may not be blank");
            }
            //Insert position: 0 for an empty string to match, -1 if the string to match was not found (input is returned unchanged).
            Integer beginIndex = 0;

            if (beginStringToMatch.equals("")) {
                beginIndex = 0;
            } else {
                // indexOf finds only the first occurrence, so later matches are ignored.
                Integer idx = inputString.indexOf(beginStringToMatch);
                if (idx.equals(-1)) {
                    beginIndex = -1;
                } else {
                    // Example: inputString "abcdef" with stringToMatch "cd" gives idx 2 and
                    // beginIndex 4, so the result is "abcd" + insertString + "ef".
                    beginIndex = idx + beginStringToMatch.length();
                }
            }

            String newString;
            if (beginIndex.equals(-1)) {
                newString = inputString;
            } else {
                String firstString = inputString.substring(0, beginIndex);
                String lastSring = inputString.substring(beginIndex);

                newString = firstString + insertString + lastSring;
            }


            getJobParams().put(outputParameter, newString);

            getLog().info("outputParameter is >" + newString + "<");

        }
    }

    @Override
    public List<String> getParamsIgnoredInReplacement() {
        return Arrays.asList("outputParameter");
    }
}
