/*
 * Names the three kinds of section in the scripts template, each paired with the property name
 * used when listing its copies. ScriptsTemplate matches keys against the constant names such as
 * Detail, not these values.
 */
package com.jalvilia.rapiddeploy.plugins.products.generic.scripts.templates;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public enum ScriptsComponent {
    Variable("scriptVariables"), Detail("scriptDetails"), orchestration("orchestration");

    private final String value;

    private ScriptsComponent(final String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public static List<ScriptsComponent> getAll() {
        return Arrays.asList(ScriptsComponent.values());
    }

    /**
     * Returns constant names, e.g. Variable, Detail, orchestration.
     */
    public static String[] getAllAsString() {
        String[] stringRetVals = new String[ScriptsComponent.getAll().size()];
        Iterator<ScriptsComponent> ite = ScriptsComponent.getAll().iterator();
        for (int i = 0;ite.hasNext();i++) {
            stringRetVals[i] = ite.next().toString();
        }
        return stringRetVals;
    }
}
