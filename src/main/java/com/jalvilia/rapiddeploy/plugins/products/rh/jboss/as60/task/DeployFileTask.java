/*
 * Deploys or undeploys one file. The target is installPath/server/instance/relativeServerDirectory
 * plus the source file's name. The undeploy flag chooses between deleting that target and copying
 * filePath onto it.
 */
package com.jalvilia.rapiddeploy.plugins.products.rh.jboss.as60.task;

import com.jalvilia.rapiddeploy.utilities.io.FileServices;

import java.io.File;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DeployFileTask extends AbstractJbossTask {
	
	private static final Log log = LogFactory.getLog(DeployFileTask.class);

	@Override
	protected Log getLog() {
		return log;
	}

	public void runTask(Map<String, Object> jobParameterMap) throws Throwable {
		File sourceFile = new File(getFilePath());
		// Only the source file's name is kept. For example, /j2ee/test.xml with instance all and
		// server directory deploy lands at /opt/jb/server/all/deploy/test.xml.
		File targetFile = new File(getInstallPath() + sep + "server" + sep + getInstance() + sep + getRelativeServerDirectory() + sep + sourceFile.getName());
		if (getUndeploy()) {
			getLog().info("Task [ " + getTaskName() + " ]...Undeploying " + sourceFile.getName() + "...");
			FileServices.delete(targetFile);
		} else {
			getLog().info("Task [ " + getTaskName() + " ]...Deploying " + sourceFile.getName() + "...");
			FileServices.copy(sourceFile, targetFile);
		}
	}
}
