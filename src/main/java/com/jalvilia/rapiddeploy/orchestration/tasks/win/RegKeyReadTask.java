/*
 * Reads all string values under a registry key through WinRegistry and stores them as one JSON
 * object in a job parameter. runTask parses the hive from the mode parameter, rejects a blank key,
 * and converts the map returned by readStringValues with JSONObject. The JSON text goes under the
 * job parameter named by outputParameter, and the map is logged.
 */
package com.jalvilia.rapiddeploy.orchestration.tasks.win;

import com.jalvilia.rapiddeploy.exceptions.RapidDeployException;
import com.jalvilia.rapiddeploy.orchestration.core.AbstractDeploymentTask;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

/**
 * Purpose: Read System Registry Values
 */
public class RegKeyReadTask extends AbstractDeploymentTask {

    /**
     * The mode parameter must equal one of these constant names exactly, because it is parsed with
     * valueOf.
     */
    private enum prefMode {
        HKEY_LOCAL_MACHINE("HKEY_LOCAL_MACHINE"), HKEY_CURRENT_USER("HKEY_CURRENT_USER");

        // declaring private variable for getting values
        private final String value;

        // getter method
        public String getValue() {
            return this.value;
        }

        // enum constructor - cannot be public or protected
        prefMode(final String value) {
            this.value = value;
        }

        public static List<prefMode> getAll() {
            return Arrays.asList(values());
        }

        /**
         * Returns the constant names in declaration order, one array slot per constant.
         */
        public static String[] getAllAsString() {
            String[] stringRetVals = new String[RegKeyReadTask.prefMode.getAll().size()];
            Iterator<prefMode> ite = RegKeyReadTask.prefMode.getAll().iterator();
            int i = 0;
            while (ite.hasNext()) {
                stringRetVals[i] = ite.next().toString();
                i++;
            }
            return stringRetVals;
        }
    }

    public RegKeyReadTask() {
        getRequiredTaskParams().add(ControlConstants.KEY);
        getRequiredTaskParams().add(ControlConstants.OUTPUT_PARAMETER);
        // Key, output parameter and mode are registered as required.
        getRequiredTaskParams().add(ControlConstants.MODE);
    }

    public void runTask(Map<String, Object> jobParameterMap) throws Throwable {
        if (!hasRequiredTaskParams()) {
        }

        String key = getTaskParameterAsString(ControlConstants.KEY);
        String outputParameter = getTaskParameterAsString(ControlConstants.OUTPUT_PARAMETER);
        String modeAsString = getTaskParameterAsString(ControlConstants.MODE);
        // An unknown or differently cased mode makes valueOf throw before the key check runs.
        RegKeyReadTask.prefMode mode = RegKeyReadTask.prefMode.valueOf(modeAsString);

        if (StringUtils.isBlank(key)) {
            throw new RapidDeployException("The registry key cannot be blank");
        }

        int hkey = 0;

        switch (mode) {
            case HKEY_LOCAL_MACHINE:
                // HKEY_LOCAL_MACHINE handle (0x80000002)
                hkey = -2147483646;
                break;
            case HKEY_CURRENT_USER:
                // HKEY_CURRENT_USER handle (0x80000001)
                hkey = -2147483647;
                break;
            default:
                break;
        }

        Map<String,String> output = new HashMap<String,String>();
        output = WinRegistry.readStringValues(hkey, key, 0);
        // The JSONObject is built from the map's entries, e.g. {Version=1.0} becomes the JSON text
        // {"Version":"1.0"}.
        JSONObject obj = new JSONObject(output);

        getJobParams().put(outputParameter, obj.toString());
        // Logs the map's own toString form, e.g. {Version=1.0}, not the JSON stored in the job
        // parameter.
        getLog().info("outputParameter is >" + output + "<");
    }

    /**
     * Override to return any parameter keys that should be ignored if token replacement should be performed
     *
     * @return list of parameters to be ignored for token replacement
     */
    public List<String> getParamsIgnoredInReplacement() {
        // Only outputParameter is listed, so the other parameters are still token-replaced.
        String[] ignoreArray = {ControlConstants.OUTPUT_PARAMETER};

        return Arrays.asList(ignoreArray);
    }

    private static class ControlConstants {

        public static final String MODE = "mode";
        public static final String OUTPUT_PARAMETER = "outputParameter";
        public static final String KEY = "key";

    }
}
