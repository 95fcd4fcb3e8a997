/*
 * Opens or closes a firewall port by running "netsh firewall set portopening" with key=value
 * arguments built from task or job scope values. Protocol and port are always passed; name, mode,
 * scope, addresses and profile are added only when non-blank. The command is handed to the local
 * script runner as separate tokens together with an exit string, and the runner's returned text is
 * written to the task log.
 */
package com.jalvilia.rapiddeploy.orchestration.tasks.win;

import com.jalvilia.rapiddeploy.orchestration.core.AbstractDeploymentTask;
import com.jalvilia.rapiddeploy.utilities.exec.LocalScriptRunner;

import java.util.ArrayList;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Opens or Close a firewall port
 */
public class ManageFirewallPortTask extends AbstractDeploymentTask {

    private static final Log log = LogFactory.getLog(ManageFirewallPortTask.class);

    @Override
    protected Log getLog() {
        return log;
    }

    public void runTask(Map<String, Object> jobParameterMap) throws Throwable {

        // Protocol and port have no blank check below, so empty or missing values are still
        // written, e.g. "protocol=".
        java.lang.String protocol = getValueFromScope(ControlConstants.PROTOCOL, ControlConstants.EMPTY, false);
        java.lang.Integer port = getValueFromScope(ControlConstants.PORT, (Integer) null, false);
        java.lang.String portName = getValueFromScope(ControlConstants.PORT_NAME, ControlConstants.EMPTY, true);
        // Defaults to true, so the port is enabled unless the task says otherwise.
        java.lang.Boolean enable = getValueFromScope(ControlConstants.ENABLE, Boolean.valueOf(true), false);
        java.lang.String scope = getValueFromScope(ControlConstants.SCOPE, ControlConstants.EMPTY, true);
        java.lang.String addresses = getValueFromScope(ControlConstants.ADDRESSES, ControlConstants.EMPTY, true);
        java.lang.String profile = getValueFromScope(ControlConstants.PROFILE, ControlConstants.EMPTY, true);
        // Falls back to DEFAULT_EXIT_STRING and is passed as the runner's last argument.
        java.lang.String exitString = getValueFromScope(ControlConstants.EXIT_STRING, ControlConstants.DEFAULT_EXIT_STRING, true);

        ArrayList<String> commandExtension = new ArrayList<String>();

        // Each token is its own array element and no command shell is involved, unlike the
        // shell-wrapped tasks in this package.
        commandExtension.add("netsh");
        commandExtension.add("firewall");
        commandExtension.add("set");
        commandExtension.add("portopening");
        commandExtension.add(ControlConstants.PROTOCOL + "=" + protocol);
        commandExtension.add(ControlConstants.PORT + "=" + port);
        addParameter(ControlConstants.NAME + "=", portName, commandExtension);
        // Mode is always non-blank, so it is always added as "mode=ENABLE" or "mode=DISABLE".
        addParameter(ControlConstants.MODE + "=", enable ? ControlConstants.ENABLE.toUpperCase() : ControlConstants.DISABLE.toUpperCase() , commandExtension);
        addParameter(ControlConstants.SCOPE + "=", scope, commandExtension);
        addParameter(ControlConstants.ADDRESSES + "=", addresses, commandExtension);
        // Example: protocol TCP, port 8080, portName "Web", enable true, the rest blank gives
        // netsh firewall set portopening protocol=TCP port=8080 name=Web mode=ENABLE.
        addParameter(ControlConstants.PROFILE + "=", profile, commandExtension);

        String scriptReturnValue = LocalScriptRunner.getInstance(getMaskedPasswordLog()).run(commandExtension.toArray(new String[commandExtension.size()]), true, null, getArchiveRoot(), exitString);
        //Ensure we output the task output to the job logs.
        getLog().info("Task output: \n" + scriptReturnValue);
    }

    /**
     * Appends key and value joined without a separator, so callers include the "=" in the key;
     * blank or null values add nothing.
     */
    private void addParameter(String key, String value, ArrayList<String> list) {

        if (StringUtils.isNotBlank(value)) {
            String param = key + value;
            list.add(param);
        }
    }

    private static class ControlConstants {

        public static final String PROTOCOL = "protocol";
        public static final String PORT = "port";
        public static final String PORT_NAME = "portName";
        public static final String ENABLE = "enable";
        public static final String SCOPE = "scope";
        public static final String ADDRESSES = "addresses";
        public static final String PROFILE = "profile";
        public static final String EXIT_STRING = "exitString";
        public static final String EMPTY = "";
        public static final String DEFAULT_EXIT_STRING = "Firewall operation succeed!";
        public static final String NAME = "name";
        public static final String MODE = "mode";
        public static final String DISABLE = "disable";

    }
}
