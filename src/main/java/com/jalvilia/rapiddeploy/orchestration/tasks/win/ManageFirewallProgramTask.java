/*
 * Allows or blocks a program in the firewall by running "netsh firewall add allowedprogram" with
 * the program path, the program name and an ENABLE or DISABLE mode as positional arguments. The
 * values come from task or job scope, and the command goes to the local script runner with an exit
 * string. The runner's returned text is written to the task log.
 */
package com.jalvilia.rapiddeploy.orchestration.tasks.win;

import com.jalvilia.rapiddeploy.orchestration.core.AbstractDeploymentTask;
import com.jalvilia.rapiddeploy.utilities.exec.LocalScriptRunner;

import java.util.ArrayList;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Allows or Block Program to pass firewall
 */
public class ManageFirewallProgramTask extends AbstractDeploymentTask {

    private static final Log log = LogFactory.getLog(ManageFirewallProgramTask.class);

    @Override
    protected Log getLog() {
        return log;
    }

    public void runTask(Map<String, Object> jobParameterMap) throws Throwable {
        java.lang.String programName = getValueFromScope(ControlConstants.PROGRAM_NAME, ControlConstants.EMPTY, false);
        // Path and name default to empty strings, which still produce quoted empty arguments
        // below.
        java.lang.String programPath = getValueFromScope(ControlConstants.PROGRAM_PATH, ControlConstants.EMPTY, false);
        // Defaults to true, so the program is allowed unless the task says otherwise.
        java.lang.Boolean enable = getValueFromScope(ControlConstants.ENABLE, Boolean.valueOf(true), false);
        java.lang.String exitString = getValueFromScope(ControlConstants.EXIT_STRING, ControlConstants.DEFAULT_EXIT_STRING, true);
        ArrayList<String> commandExtension = new ArrayList<String>();

        commandExtension.add("netsh");
        commandExtension.add("firewall");
        commandExtension.add("add");
        commandExtension.add(ControlConstants.ALLOWEDPROGRAM);
        // Quoting keeps a path or name containing spaces as one value, e.g. "C:\Program
        // Files\App\app.exe".
        commandExtension.add("\"" + programPath + "\"");
        commandExtension.add("\"" + programName + "\"");
        // The mode is positional here, not key=value as in the port task: ENABLE or DISABLE.
        commandExtension.add(enable ? ControlConstants.ENABLE.toUpperCase() : ControlConstants.DISABLE.toUpperCase());

        String scriptReturnValue = LocalScriptRunner.getInstance(getMaskedPasswordLog()).run(commandExtension.toArray(new String[commandExtension.size()]), true, null, getArchiveRoot(), exitString);
        //Ensure we output the task output to the job logs.
        getLog().info("Task output: \n" + scriptReturnValue);
    }

    private static class ControlConstants {

        public static final String PROGRAM_NAME = "programName";
        public static final String PROGRAM_PATH = "programPath";
        public static final String ENABLE = "enable";
        public static final String DISABLE = "disable";
        public static final String EXIT_STRING = "exitString";
        public static final String EMPTY = "";
        public static final String DEFAULT_EXIT_STRING = "Firewall operation succeed!";
        public static final String ALLOWEDPROGRAM = "allowedprogram";

    }
}
