/*
 * Builds and runs a ConfigureIHSPlugin script command for a plugin installation, using values from
 * scope. runTask checks the required parameters and asks generateCommand for the script invocation
 * and checkUser for an optional su prefix. It then runs the trimmed command through
 * LocalScriptRunner and logs what the run returns.
 */
package com.jalvilia.rapiddeploy.orchestration.tasks;

import com.jalvilia.rapiddeploy.orchestration.core.AbstractDeploymentTask;
import com.jalvilia.rapiddeploy.utilities.exec.LocalScriptRunner;
import com.jalvilia.rapiddeploy.utilities.os.OsUtils;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class ConfigureIHSPluginTask extends AbstractDeploymentTask {
	
    public ConfigureIHSPluginTask() {

        getRequiredTaskParams().add("pluginHome");
        getRequiredTaskParams().add("pluginConfigXml");
        getRequiredTaskParams().add("ihsConfFile");
        getRequiredTaskParams().add("ihsAdminUsergroup");
        getRequiredTaskParams().add("operatingSystem");
    }

    public void runTask(Map<String, Object> jobParameterMap) throws Throwable {

	    if ( hasRequiredTaskParams()

	        // outside IF will terminate this task silently!
	    ) {
		    String 		configIHSCommand 			= generateCommand();
		    String		runAs						= checkUser();
		    
	        if (StringUtils.isNotBlank(runAs)) {
	            // The command is quoted so that su passes it to the shell as a single -c argument,
	            // for example su - wasadmin -c "<shell> /opt/Plugins/bin/ConfigureIHSPlugin.<ext>
	            // ...".
	            configIHSCommand = runAs + "\"" + configIHSCommand + "\"";
	        }
	        
	        getLog().info("Task [ " + getTaskName() + " ]... Executing command: " + configIHSCommand);
	        
			// trim strips only surrounding whitespace. When no su prefix is added, it removes the
			// trailing space that generateCommand leaves after the last argument.
			String ret = LocalScriptRunner.getInstance(getMaskedPasswordLog()).run(configIHSCommand.trim());
			
			getLog().info("Task [ " + getTaskName() + " ]... The command returned: " + ret);
	
	    }    
    } //public void runTask(Map<String, Object> jobParameterMap)

    /**
     * Appends the shell, the script path and the options in a fixed order, each option followed by
     * its value and a space. For pluginHome /opt/Plugins, the script part is
     * /opt/Plugins/bin/ConfigureIHSPlugin. plus the platform script extension; the extra slash is
     * skipped when pluginHome already ends with one.
     */
    private String generateCommand() {
        // ==========================================================
        // Required paramaters
        // ==========================================================
		String		pluginHome					= getValueFromScope("pluginHome", "", false);
		String		pluginConfigXml				= getValueFromScope("pluginConfigXml", "", false);
		String		ihsConfFile					= getValueFromScope("ihsConfFile", "", false);
		String		ihsAdminUsergroup			= getValueFromScope("ihsAdminUsergroup", "", false);
		String		operatingSystem				= getValueFromScope("operatingSystem", "", false);
		String		operatingSystemArch			= getValueFromScope("operatingSystemArch", "", true);
		String		wasWebserverName			= getValueFromScope("wasWebserverName", "", true);
		String		wasHostName					= getValueFromScope("wasHostName", "", true);

		StringBuffer command = new StringBuffer();
        
        command.append(OsUtils.getCommandShell());
        command.append(" ");
        
        command.append(pluginHome.trim());
        if (pluginHome.trim().endsWith("/")) {
            command.append("bin/ConfigureIHSPlugin.");
        } else {
            command.append("/bin/ConfigureIHSPlugin.");
        }
        command.append(OsUtils.getScriptExtension());
        command.append(" ");
        command.append("-plugin.home ");
        command.append(pluginHome);
        command.append(" ");
        command.append("-plugin.config.xml ");
        command.append(pluginConfigXml);
        command.append(" ");
        command.append("-ihs.conf.file ");
        command.append(ihsConfFile);
        command.append(" ");
        command.append("-ihs.admin.usergroup ");
        command.append(ihsAdminUsergroup);
        command.append(" ");
        command.append("-operating.system ");
        command.append(operatingSystem);
        command.append(" ");
        // These three options are appended only when their scope values are not blank, so an unset
        // value drops the option name as well.
        if (StringUtils.isNotBlank(operatingSystemArch)) {
            command.append("-operating.system.arch ");
            command.append(operatingSystemArch);
            command.append(" ");
                 }
        if (StringUtils.isNotBlank(wasWebserverName)) {
            command.append("-WAS.webserver.name ");
            command.append(wasWebserverName);
            command.append(" ");
        }
        if (StringUtils.isNotBlank(wasHostName)) {
            command.append("-WAS.host.name ");
            command.append(wasHostName);
            command.append(" ");
        }
        
        return command.toString();
    }
    
	/**
	 * Returns an su prefix only on non-Windows hosts, when the current user name contains root and
	 * a userID is given; otherwise it returns an empty string, which runTask treats as no prefix.
	 * Because contains is used, any user name with root in it qualifies.
	 */
	private String checkUser(){
		String	runAs		=	"";
		
	    if (isNotWindows()) {
	        String userID		= getValueFromScope("userID", "", true);

	        if (getUserName().contains("root") && StringUtils.isNotBlank(userID))
	        	runAs	=	"su - " + userID.trim() + " -c ";
		}
		return runAs;	
	}
	
}
