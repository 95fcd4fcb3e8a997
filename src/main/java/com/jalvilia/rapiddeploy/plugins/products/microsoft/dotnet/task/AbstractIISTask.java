package com.jalvilia.rapiddeploy.plugins.products.microsoft.dotnet.task;

import com.jalvilia.rapiddeploy.domain.task.core.AbstractJalviLiaTask;
import com.jalvilia.rapiddeploy.exceptions.CommandInvocationException;
import com.jalvilia.rapiddeploy.plugins.products.microsoft.dotnet.server.AbstractIISServer;
import com.jalvilia.rapiddeploy.utilities.exec.LocalScriptRunner;
import com.jalvilia.rapiddeploy.utilities.os.OsUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Abstract class for IIS Tasks.
 */
public abstract class AbstractIISTask extends AbstractJalviLiaTask {

    /**
     * Filled lazily by getIisServer(); stays null while the server factory returns null.
     */
    private AbstractIISServer iisServer;

    /**
     * Adds forceClean=true before the parent cleanup runs, so every IIS task cleans up with it
     * set, whether it ended normally or with an error.
     */
    @Override
    protected void cleanUp(Map<String, Object> jobParameterMap, Throwable error) {
        addJobParameter("forceClean", Boolean.TRUE.toString());
        super.cleanUp(jobParameterMap, error);
    }

    /**
     * Getter of IIS Server
     *
     * @return AbstractIISServer server for IIS
     */
    public AbstractIISServer getIisServer() {
        // The factory is asked again on every call until it returns a server, so a null result is
        // logged on each call and returned to the caller.
        if (iisServer == null) {
            iisServer = AbstractIISServer.getServerInstance();
            if (iisServer != null) {
                getLog().info("Using IIS Server Class [" + iisServer.getClass().getName() + "] for OS " + OsUtils.getOsName());
            } else {
                getLog().error("IIS Server Class is EMPTY!!!");
            }
        }
        return iisServer;
    }

    /**
     * Method to execute commandline tasks on Windows based hosted servers.
     *
     * @param command command to execute
     * @param baseDir the base Dir for command to run on
     * @param exitString the expected exit string, identifies differences between successful and non successfully execution
     * @return return value of the command with message
     * @throws Exception (CommandInvocationException) in case of non Windows Environment
     */
    public String runMsCommandlineTask(String command, String baseDir, String exitString) throws Exception {

        // The platform check comes first, so nothing is validated or run on a non-Windows host.
        if (!OsUtils.isWindows()) {
            throw new CommandInvocationException("The task is runnable only on Windows platform!");
        }

        hasRequiredTaskParams();

        // Builds shell, shell switch, then the whole command as one argument, so the shell itself
        // parses quotes, spaces and operators such as START.
        ArrayList<String> commandExtension = new ArrayList<>();
        commandExtension.add(OsUtils.getCommandShell());
        commandExtension.add(OsUtils.getCommandShellSwitch());
        commandExtension.add(command);

        // The runner gets the expected exit string and the working directory, and judges success
        // from the command output.
        return LocalScriptRunner.getInstance(getMaskedPasswordLog()).run(commandExtension.toArray(new String[commandExtension.size()]), true, null, baseDir, exitString);
    }

    /**
     * Method decides for the given list of extension, which will be added to the msdeploy.exe command.
     *
     * @return Map with containing list of link extensions which will be added, return the key Boolean.True in the Map for the
     *         link extension that should be added, and the other link extension with key Boolean.False
     */
    public Map<Boolean, List<String>> getSeperateLinkExtensions(String[] extensions) {
        // Both keys are always present. With no extension names, both lists are empty.
        Map<Boolean, List<String>> returnValue = new HashMap<Boolean, List<String>>();
        List<String> enabledLinks = new ArrayList<String>();
        List<String> disabledLinks = new ArrayList<String>();

        for (String extensionName : extensions) {
            // An extension counts as enabled unless the scope sets it to false. Each name lands in
            // exactly one list, in input order.
            Boolean isExtensionEnabled = getValueFromScope(extensionName, true, true);
            if (isExtensionEnabled) {
                enabledLinks.add(extensionName);
            } else {
                disabledLinks.add(extensionName);
            }
        }

        returnValue.put(Boolean.TRUE, enabledLinks);
        returnValue.put(Boolean.FALSE, disabledLinks);

        return returnValue;
    }

}
