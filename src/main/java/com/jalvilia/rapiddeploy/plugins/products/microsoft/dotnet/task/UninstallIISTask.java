/*
 * Builds a list of Windows uninstall command lines for IIS, runs each one in turn and logs its
 * output. The commands come either from the IIS server object, which builds them from the chosen
 * modules, or from a single configured uninstall command with any custom parameters appended. Each
 * command runs through runMsCommandlineTask from the archive root, with the expected exit string.
 */
package com.jalvilia.rapiddeploy.plugins.products.microsoft.dotnet.task;

import com.jalvilia.rapiddeploy.exceptions.RapidDeployException;
import com.jalvilia.rapiddeploy.plugins.products.microsoft.dotnet.server.AbstractIISServer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class UninstallIISTask extends AbstractIISTask{

    private final static Log log = LogFactory.getLog(UninstallIISTask.class);

    protected Log getLog() {
        return log;
    }

    public void runTask(Map<String, Object> jobParameterMap) throws Throwable {
        List<String> uninstallCommands = new ArrayList<String>();
        
        String modulesValue = getTaskParameter("iisModules");
        // A blank iisModules parameter selects every module in AbstractIISServer.ALL_MODULES;
        // otherwise the value is split on semicolons, so "A;B" gives two modules.
        String[] modules = StringUtils.isNotBlank(modulesValue) ? modulesValue.split(";") : AbstractIISServer.ALL_MODULES;
        boolean userStartCommand = BooleanUtils.toBoolean(getTaskParameterAsString("userStartCommand"));
        String uninstallCommand = getValueFromScope("uninstallCommand");
        String noRestart = getValueFromScope("noRestart");
        String customParams = getValueFromScope("customParams");
        String exitString = getValueFromScope("exitString", "The operation completed successfully.", true);
        
        if (StringUtils.isBlank(uninstallCommand)) {
            // A blank noRestart counts as true, so the server builds no-restart commands unless
            // the scope sets noRestart to a false value such as "false".
            uninstallCommands.addAll(getIisServer().getUninstallCommands(modules, customParams,StringUtils.isBlank(noRestart) || BooleanUtils.toBoolean(noRestart)));
        } else {
            StringBuilder cmd = new StringBuilder(uninstallCommand);  
          
            // Custom parameters are joined with a single space, so command "x.exe" and params "/q"
            // give "x.exe /q".
            if(StringUtils.isNotBlank(customParams)) {
                cmd.append(" ").append(customParams); 
            }          
            uninstallCommands.add(cmd.toString());
        }
        
        if(CollectionUtils.isNotEmpty(uninstallCommands)) {
            for(String cmd: uninstallCommands) {
                // With userStartCommand set, each command is prefixed with START /w, so Windows
                // waits for the started program to end.
                if(userStartCommand) {
                    getLog().info("Command: START /w " + cmd + "\nOutput: \n" + runMsCommandlineTask("START /w " + cmd, getArchiveRoot(), exitString));
                } else {
                    getLog().info("Command: " + cmd + "\nOutput: \n" + runMsCommandlineTask(cmd, getArchiveRoot(), exitString));
                }
            }
        } else {
            // Only the server branch can leave the list empty, because the custom-command branch
            // always adds exactly one command.
            throw new RapidDeployException("No Uninstallation Command defined!.");
        }
    }
}
