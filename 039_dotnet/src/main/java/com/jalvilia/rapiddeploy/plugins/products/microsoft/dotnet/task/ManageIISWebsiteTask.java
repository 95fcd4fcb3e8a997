/*
 * Creates or changes an IIS website. The server object turns site name, bindings, physical path,
 * application pool, operation and custom parameters into a list of commands, which run one by one
 * from the IIS base directory with their output logged.
 */
package com.jalvilia.rapiddeploy.plugins.products.microsoft.dotnet.task;

import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ManageIISWebsiteTask extends AbstractIISTask {
	private static final Log log = LogFactory.getLog(ManageIISWebsiteTask.class);

	@Override
	protected Log getLog() {
		return log;
	}

	public void runTask(Map<String, Object> jobParameterMap) throws Throwable {
		
		String siteName = getValueFromScope("siteName", "", false);
		String bindings = getValueFromScope("bindings", "", true);
		String physicalPath = getValueFromScope("physicalPath", "", true);
		String applicationPool = getValueFromScope("applicationPool", "", true);
		String operation = getValueFromScope("operation", "", true);
		String customParams = getValueFromScope("customParams", "", true);
		String exitString = getValueFromScope("exitString", "IIS operation completed", true);
		
		List<String> manageSiteCommands = getIisServer().getIISSiteManagementCommand(siteName, bindings, physicalPath, applicationPool, operation, customParams);
		// Element 0 must exist for this debug line. With two or more commands, the first two are
		// logged joined by a space.
		getLog().debug("Task [ " + getTaskName() + " ] command: " + manageSiteCommands.get(0) + ((manageSiteCommands.size() > 1) ? " " + manageSiteCommands.get(1) : "")) ;
		for(String command : manageSiteCommands) {
			try{
				// All commands share one exitString. Any error other than the duplicate-object
				// case ends the task, and the remaining commands do not run.
				String scriptReturnValue = runMsCommandlineTask(command, getIisServer().getIISBaseDir(), exitString);
				getLog().info("Task output: \n" + scriptReturnValue);
			}catch (Exception e) {
				// The duplicate-object text skips only this command without error; a null message leads
				// to a NullPointerException.
				if(getIisServer().getIISObjectDuplicatedError() != null && e.getMessage().contains(getIisServer().getIISObjectDuplicatedError())) {
					getLog().info("Object already exists, continue with execution");
				}else {
					throw e;
				}
			}
		}
		
	}
	
}
