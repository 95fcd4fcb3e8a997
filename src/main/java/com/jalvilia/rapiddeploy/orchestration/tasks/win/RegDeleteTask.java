/*
 * Deletes a registry key, or one named value under it, through WinRegistry. The mode parameter
 * names the hive, which selects the handle passed to WinRegistry. A blank name deletes the whole
 * key; a non-blank name deletes only that value.
 */
package com.jalvilia.rapiddeploy.orchestration.tasks.win;

import com.jalvilia.rapiddeploy.exceptions.RapidDeployException;
import com.jalvilia.rapiddeploy.orchestration.core.AbstractDeploymentTask;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * Purpose: Delete System Registry Keys or Values
 */
public class RegDeleteTask extends AbstractDeploymentTask {
    /**
     * Constants match their string values, so the mode parameter must spell a constant name
     * exactly for valueOf to accept it.
     */
    private enum prefMode {HKEY_LOCAL_MACHINE("HKEY_LOCAL_MACHINE"), HKEY_CURRENT_USER("HKEY_CURRENT_USER");

        // declaring private variable for getting values
        private final String value;

        // getter method
        public String getValue() {
            return this.value;
        }

        // enum constructor - cannot be public or protected
        private prefMode(final String value) {
            this.value = value;
        }

        public static List<prefMode> getAll() {
            return Arrays.asList(values());
        }

        /**
         * Returns the constant names in declaration order: ["HKEY_LOCAL_MACHINE",
         * "HKEY_CURRENT_USER"].
         */
        public static String[] getAllAsString() {
            String[] stringRetVals = new String[RegDeleteTask.prefMode.getAll().size()];
            Iterator<prefMode> ite = RegDeleteTask.prefMode.getAll().iterator();
            int i = 0;
            while (ite.hasNext()) {
                stringRetVals[i] = ite.next().toString();
                i++;
            }
            return stringRetVals;
        }
    }

    public RegDeleteTask() {
        // Key and mode are registered as required; a blank key is also rejected below.
        getRequiredTaskParams().add(ControlConstants.KEY);
        getRequiredTaskParams().add(ControlConstants.MODE);
    }

    public void runTask(Map<String, Object> jobParameterMap) throws Throwable {
        if (!hasRequiredTaskParams()) {
        }

        String key = getTaskParameterAsString(ControlConstants.KEY);
        String name = getTaskParameterAsString(ControlConstants.NAME);
        String modeAsString = getTaskParameterAsString(ControlConstants.MODE);
        // valueOf throws IllegalArgumentException for an unknown or differently cased name, e.g.
        // "hkey_local_machine", and does so before the key is checked.
        RegDeleteTask.prefMode mode = RegDeleteTask.prefMode.valueOf(modeAsString);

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

        // A blank or missing name means the whole key is deleted.
        if (StringUtils.isBlank(name)) {
            WinRegistry.deleteKey(hkey, key);
        } else {
            WinRegistry.deleteValue(hkey, key, name, 0);
        }
    }

    private static class ControlConstants {

        public static final String MODE = "mode";
        public static final String KEY = "key";
        public static final String NAME = "name";

    }
}
