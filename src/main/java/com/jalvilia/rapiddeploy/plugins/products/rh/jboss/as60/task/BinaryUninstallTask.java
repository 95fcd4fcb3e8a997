/*
 * Removes a JBoss installation by deleting the directory given in installationPath. A blank path
 * only logs a warning and a missing directory only logs an info message, so neither fails the
 * task. A failed delete lists the remaining files at debug level and rethrows the original
 * exception.
 */
package com.jalvilia.rapiddeploy.plugins.products.rh.jboss.as60.task;

import com.jalvilia.rapiddeploy.orchestration.core.AbstractControlTask;
import com.jalvilia.rapiddeploy.utilities.io.FileServices;

import java.io.File;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class BinaryUninstallTask extends AbstractControlTask {
	
	private static final Log log = LogFactory.getLog(BinaryUninstallTask.class);
	
	public BinaryUninstallTask() {
		getRequiredTaskParams().add("installationPath");
	}
	
	@Override
	protected Log getLog() {
		return log;
	}

	public void runTask(Map<String, Object> jobParameterMap) throws Throwable {
		if (!hasRequiredTaskParams()) {
			getLog().error("Task [ " + getTaskName() + " ]...FAILED...With the following exception.");
			throw new Exception("Not all required parameters have been provided to this task.");
		}
		Boolean lbooleanFail = getFailOnError();
		String installPath = getTaskParameterAsString("installationPath");
		getLog().info("Task [ " + getTaskName() + " ]...installPath: " + installPath);

		// Null, empty and whitespace-only values are skipped with a warning.
		if (installPath != null && !"".equals(installPath.trim())) {
			File deletePath = new File(installPath);
			if (deletePath.exists()) {
				if (deletePath.isDirectory()) {
					// The disk-writability check runs only for directories, and the failOnError
					// setting is passed through to it.
					FileServices.checkDiskWritable(installPath, lbooleanFail);
				}
				try {
					FileServices.delete(deletePath);
				} catch (Exception e) {
					getLog().debug("Could not delete following files:");
					// Lists what survived the delete before the original exception is rethrown.
					FileServices.listFiles(deletePath, null, null);
					throw e;
				}
			} else {
				getLog().info("JBoss is not installed in the directory: " + installPath);
			}
		} else {
			getLog().warn("installPath parameter has no value. Ignoring this task.");
		}
	}
}
