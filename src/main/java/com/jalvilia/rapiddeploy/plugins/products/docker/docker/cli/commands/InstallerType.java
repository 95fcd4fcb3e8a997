/*
 * Lists the package managers the installer knows, each carrying the executable name that is looked
 * up on the host and placed in install commands, plus a fallback for hosts where none is found.
 */
package com.jalvilia.rapiddeploy.plugins.products.docker.docker.cli.commands;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public enum InstallerType {

    APT_GET("apt-get"),
    YUM("yum"),
    /**
     * The fallback's value is never looked up as an executable in the installer.
     */
    UNKNOWN("Unknown");

    private final String value;

    private InstallerType(final String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public static List<InstallerType> getAll() {
        return Arrays.asList(InstallerType.values());
    }

    /**
     * Uses toString, which this enum does not override, so the result holds constant names such as
     * 'APT_GET', not values such as 'apt-get'.
     */
    public static String[] getAllAsString() {
        String[] stringRetVals = new String[InstallerType.getAll().size()];
        int i = 0;
        for (Iterator<InstallerType> ite = InstallerType.getAll().iterator(); ite.hasNext(); i++) {
            stringRetVals[i] = ite.next().toString();
        }
        return stringRetVals;
    }
}
