/*
 * Creates or refreshes a JBoss server profile under installPath/server/instance by copying the
 * template directory over it. A new profile is copied from the template, given a
 * deploy-hasingleton folder, and has its data, log, tmp and work entries removed. An existing
 * profile is overwritten only when overwriteProfile is true; otherwise the task throws.
 */
package com.jalvilia.rapiddeploy.plugins.products.rh.jboss.as60.task;

import com.jalvilia.rapiddeploy.exceptions.RapidDeployException;

import java.io.File;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class CloneProfileTask extends AbstractJbossTask {

	private static final Log log = LogFactory.getLog(CloneProfileTask.class);

	@Override
	protected Log getLog() {
		return log;
	}

	public void runTask(Map<String, Object> jobParameterMap) throws Throwable {
		File srcDir = new File(getTemplatePath());
		// For example, install path /opt/jb and instance all give /opt/jb/server/all.
		File destDir = new File(getInstallPath() + sep + "server" + sep + getInstance());
		
		if (!destDir.exists()) {
			getLog().info("Task [ " + getTaskName() + " ]...Creating new profile configuration from path " + srcDir.getAbsolutePath() + " to path " + destDir.getAbsolutePath() + "...");
			recursiveOverwrite(srcDir, destDir, false);
			
			// Create the deploy-hasingleton folder in the new profile
			File depHaSingletomDir=new File(getInstallPath() + sep + "server" + sep + getInstance()+ sep +"deploy-hasingleton");
			if (!depHaSingletomDir.exists()) depHaSingletomDir.mkdir();
			
			// Removes runtime folders that came over from the template. deleteFile uses
			// File.delete, which removes only files or empty directories.
			deleteFile(getInstallPath() + sep + "server" + sep + getInstance() + sep +"data");
			deleteFile(getInstallPath() + sep + "server" + sep + getInstance() + sep +"log");
			deleteFile(getInstallPath() + sep + "server" + sep + getInstance() + sep +"tmp");
			deleteFile(getInstallPath() + sep + "server" + sep + getInstance() + sep +"work");
						
		} else if (getOverwriteProfile()) {
			getLog().info("Task [ " + getTaskName() + " ]...Overwriting configuration from path " + srcDir.getAbsolutePath() + " to path " + destDir.getAbsolutePath() + "...");
			recursiveOverwrite(srcDir, destDir, false);
		} else if (!getOverwriteProfile()) {
			throw new RapidDeployException("The profile: " + destDir.getAbsolutePath() + " already exist on the file system and overwriteProfile is set to false.");
		}
		
	}
	
	/**
	 * Deletes the path only if it exists, and ignores the boolean result of delete.
	 */
	private void deleteFile(String pathToDelete){
		final File fileToDelete=new File(pathToDelete);
		if (fileToDelete.exists()){
			fileToDelete.delete();
		}		
	}
}
