/*
 * Installs IIS modules by running one or more shell commands in order from the archive root. The
 * commands are either generated by the IIS server object from a module list, or taken as a single
 * installCommand value with customParams appended. Each command is checked against the same exit
 * string and can be wrapped in START /w; an empty command list is an error.
 */
package com.jalvilia.rapiddeploy.plugins.products.microsoft.dotnet.task;

import com.jalvilia.rapiddeploy.exceptions.RapidDeployException;
import com.jalvilia.rapiddeploy.plugins.products.microsoft.dotnet.server.AbstractIISServer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Install IIS Web Server and modules.
 */
public class InstallIISTask extends AbstractIISTask {

    // logger for this class
    private static final Log log = LogFactory.getLog(InstallIISTask.class);

    @Override
    protected Log getLog() {
        return InstallIISTask.log;
    }

    public void runTask(Map<String, Object> jobParameterMap) throws Throwable {

        // load install modules from the task parameters, all modules if none are given
        final String modulesValue = getTaskParameter("iisModules");
        // Modules are semicolon-separated, so "A;B" gives [A, B] and "A;;B" keeps an empty middle
        // entry; a blank or missing value falls back to ALL_MODULES.
        final String[] modules = StringUtils.isNotBlank(modulesValue) ? modulesValue.split(";") : AbstractIISServer.ALL_MODULES;

        final List<String> installCommands = new ArrayList<String>();
        // Parsed with BooleanUtils, so only values such as "true", "yes" or "on" enable it; null
        // or any other text gives false.
        final boolean userStartCommand = BooleanUtils.toBoolean(getTaskParameterAsString("userStartCommand"));
        final String installCommand = getValueFromScope("installCommand");
        final String noRestart = getValueFromScope("noRestart");
        final String customParams = getValueFromScope("customParams");
        final String exitString = getValueFromScope("exitString", "The operation completed successfully.", true);

        if (StringUtils.isBlank(installCommand)) {
            // The restart flag is true when noRestart is blank or reads as true, so it defaults to
            // true; any other non-blank value, such as "false", passes false.
            installCommands.addAll(getIisServer().getInstallCommands(modules, customParams,
                    StringUtils.isBlank(noRestart) || BooleanUtils.toBoolean(noRestart)));

        } else {
            // A non-blank installCommand replaces generation entirely; the module list and
            // noRestart are then ignored.
            final StringBuilder cmd = new StringBuilder(installCommand);

            if (StringUtils.isNotBlank(customParams)) {
                cmd.append(" ").append(customParams);
            }

            installCommands.add(cmd.toString());
        }

        if (CollectionUtils.isNotEmpty(installCommands)) {
            for (final String cmd : installCommands) {

                // START /w makes the shell wait for the started program to exit, so commands still
                // run one after another.
                if (userStartCommand) {
                    getLog().info("Command: START /w " + cmd + "\nOutput: \n" + runMsCommandlineTask("START /w " + cmd, getArchiveRoot(), exitString));
                } else {
                    getLog().info("Command: " + cmd + "\nOutput: \n" + runMsCommandlineTask(cmd, getArchiveRoot(), exitString));
                }
            }
        } else {
            // Reached when generation produced an empty list, since the installCommand branch
            // always adds one command.
            throw new RapidDeployException("No Installation Command defined!");
        }

    }

}
