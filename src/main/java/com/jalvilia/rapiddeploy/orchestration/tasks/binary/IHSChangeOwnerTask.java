/*
 * Changes the owner of the IHS directory to newOwner, then does the same for a plugin directory.
 * runTask must call getResourceList first, because it fills directoryName and newOwner. The plugin
 * directory is plgInstallPath when that is set. Otherwise it is derived from the IHS directory by
 * replacing "ihs" with "plg" and appending subDirectory when one is given.
 */
package com.jalvilia.rapiddeploy.orchestration.tasks.binary;

import com.jalvilia.rapiddeploy.orchestration.core.AbstractDeploymentTask;
import com.jalvilia.rapiddeploy.utilities.io.FileServices;

import java.io.File;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class IHSChangeOwnerTask extends AbstractDeploymentTask {

	private static final Log	log	= LogFactory.getLog(IHSChangeOwnerTask.class);
	/**
	 * directoryName first holds the IHS directory and is then overwritten with the plugin
	 * directory.
	 */
	private String directoryName, newOwner;

	@Override
	protected Log getLog() {
		return log;
	}

	public IHSChangeOwnerTask() {
		super();
	}

	@Override
	public void runTask(Map<String, Object> jobParameterMap) throws Throwable {
		getResourceList();
		File directory = new File(directoryName);
		FileServices.changeOwner(directory, newOwner);

		// change plugin owner as well
		String tmpString = this.getTaskParameterAsString("plgInstallPath");
		// A blank plgInstallPath, including whitespace only, switches to deriving the plugin path.
		if (StringUtils.isBlank(tmpString)) {
			String subDirectory = this.getTaskParameterAsString("subDirectory");
			if ((subDirectory == null) || (subDirectory.equals(""))) {
				subDirectory = this.getTaskParameterAsString("subDirectory");
			}

			if ((subDirectory == null) || (subDirectory.equals(""))) {
				subDirectory = "";
			}
			// Replaces every occurrence, not just the last segment. For example, "/opt/ihs/ihs70"
			// becomes "/opt/plg/plg70".
			directoryName = directoryName.replace("ihs", "plg");
			if (subDirectory.length() > 0) {
				directoryName += sep + subDirectory;
			}
		} else {
			directoryName = tmpString;
		}

		directory = new File(directoryName);
		FileServices.changeOwner(directory, newOwner);

	}

	/*
	 * Reads the IHS directory and the new owner from the task parameters.
	 */
	void getResourceList() throws Exception {
		if (!hasRequiredTaskParams()) {
			getLog().error("Task [IHSChangeOwnerTask]...FAILED...With the following exception.");
			throw new Exception("Not all required parameters have been provided to this task.");
		}

		directoryName = this.getTaskParameterAsString("ihsDirectory");
		newOwner = this.getTaskParameterAsString("newOwner");
	}
}
