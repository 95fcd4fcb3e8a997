package com.jalvilia.rapiddeploy.orchestration.tasks.utils;

import com.jalvilia.rapiddeploy.exceptions.RapidDeployException;
import com.jalvilia.rapiddeploy.orchestration.core.AbstractDeploymentTask;
import com.jalvilia.rapiddeploy.utilities.crypto.EncryptionUtils;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * <p>
 * This class is Task implementation for the 'Base64' action.
 * </p>
 * <p>
 * This utility task allows for encoding and decoding of data such as Username and Password for use in
 * Task parameters and headers parameters (such as HTTP Basic Authentication Param).
 * </p>
 * <p>
 * Task has the following configuration parameters:
 * <ul>
 *     <li><strong>input</strong> </li>
 *     <li><strong>mode</strong> </li>
 *     <li><strong>outputParameter</strong> </li>
 * </ul>
 * </p>
 * <p>
 * Thread safety
 * This class is not thread safe.
 * </p>
 *
 */
public class Base64Task extends AbstractDeploymentTask {

    private static final Log log = LogFactory.getLog(Base64Task.class);
    @Override
    protected Log getLog() {
        return log;
    }

    public Base64Task() {
        this.getRequiredTaskParams().add("input");
        this.getRequiredTaskParams().add("outputParameter");
        this.getRequiredTaskParams().add("mode");
    }

    @Override
    public void runTask(final Map<String, Object> jobParameterMap) throws Throwable {
        // The result of the check is not acted on; execution continues either way.
        if(!hasRequiredTaskParams()){
        }

        String input = getTaskParameterAsString("input");
        String outputParameter = getTaskParameterAsString("outputParameter");
        String modeAsString = getTaskParameterAsString("mode");

        // Blank input is rejected before the mode is parsed.
        if (StringUtils.isBlank(input)) {
            throw new RapidDeployException("The input may not be empty.");
        }

        // Mode must be exactly "ENCODE" or "DECODE"; other text, including lower case, throws
        // IllegalArgumentException.
        syncMode mode = syncMode.valueOf(modeAsString);

        // Stays empty only if a new enum constant is added without a case.
        String output = new String();
        switch(mode){
            case ENCODE:
                output = EncryptionUtils.encodeBase64(input);
                break;
            case DECODE:
                output = EncryptionUtils.decodeBase64(input);
                break;
            default:
                break;
        }

        // The value is stored but not logged.
        getJobParams().put(outputParameter, output);
        // The output may hold credentials, so only the parameter name is logged
        getLog().info("outputParameter >" + outputParameter + "< has been set");
    }

    /**
     * Constant names double as the accepted mode texts.
     */
    private enum syncMode {

        ENCODE("ENCODE"),
        DECODE("DECODE");

        private final String value;

        private syncMode(final String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }

        public static List<syncMode> getAll() {
            return Arrays.asList(values());
        }

        /**
         * Returns the constant names in declaration order, e.g. {"ENCODE", "DECODE"}.
         */
        public static String[] getAllAsString() {
            String[] stringRetVals = new String[getAll().size()];
            Iterator<syncMode> ite = getAll().iterator();
            int i = 0;
            while (ite.hasNext()) {
                stringRetVals[i] = ite.next().toString();
                i++;
            }
            return stringRetVals;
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
