/*
 * Copies the template directory over the profile at installPath/server/instance every time it
 * runs. Unlike the clone task, it neither checks whether the profile exists nor clears the runtime
 * folders.
 */
package com.jalvilia.rapiddeploy.plugins.products.rh.jboss.as60.task;

import java.io.File;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DeployConfigurationTask extends AbstractJbossTask {
	
	private static final Log log = LogFactory.getLog(DeployConfigurationTask.class);
	
	@Override
	protected Log getLog() {
		return log;
	}
	
	public void runTask(Map<String, Object> jobParameterMap) throws Throwable {
		File srcDir = new File(getTemplatePath());
		File destDir = new File(getInstallPath() + sep + "server" + sep + getInstance());
		getLog().info("Task [ " + getTaskName() + " ]...Overwriting configuration from path " + srcDir.getAbsolutePath() + " to path " + destDir.getAbsolutePath() + "...");
		recursiveOverwrite(srcDir, destDir, false);
	}
}
