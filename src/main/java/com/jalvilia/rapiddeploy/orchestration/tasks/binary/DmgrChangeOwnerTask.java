/*
 * On non-Windows hosts, changes the owner of two directories to one account. The first is the
 * directoryName task parameter; the second is the profile directory. runTask calls getResourceList
 * to load directoryName and newOwner, with newOwner falling back to the scope value userID. It
 * then reuses the directoryName field for the profile path, which comes from scope profilePath or
 * is built by getProfilePath from cellID, profileLocation and dmgrProfile. getProfilePath reads
 * the first directoryName before overwriting it, so it must run after getResourceList.
 */
package com.jalvilia.rapiddeploy.orchestration.tasks.binary;

import com.jalvilia.rapiddeploy.orchestration.core.AbstractDeploymentTask;
import com.jalvilia.rapiddeploy.utilities.io.FileServices;

import java.io.File;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DmgrChangeOwnerTask extends AbstractDeploymentTask {

	private static final Log log        = LogFactory.getLog(DmgrChangeOwnerTask.class);
	private String profileLocation;
	private String directoryName;
	private String newOwner;
	private String dmgrProfile;
	private String cellID;

	@Override
	protected Log getLog() {
		return log;
	}

	@Override
	public void runTask(final Map<String, Object> jobParameterMap) throws Throwable {

		// Windows hosts return before the parameter check, so missing parameters never fail the
		// task there.
		if (isWindows()) {
			getLog().info("Task [" + getTaskName() + "]...not required for a windows host...");
			return;
		}
		
		getResourceList();
		
		File directory = new File(directoryName);
		FileServices.changeOwner(directory, newOwner);
		
		// A blank profilePath from scope triggers derivation; otherwise it replaces directoryName
		// directly.
		String tmpString = getValueFromScope("profilePath", "", true); 
		if (StringUtils.isBlank(tmpString)) {
			getProfilePath();
		} else {
			directoryName = tmpString;
		}
		
		// directoryName now holds the profile path, so this second change targets the profile
		// directory, not the first directory.
		directory = new File(directoryName);
		FileServices.changeOwner(directory, newOwner);
	}

	/**
	 * Throws when the required task parameters are not all present; a blank newOwner is replaced
	 * by the scope value userID.
	 */
	void getResourceList() throws Exception {
		if (!hasRequiredTaskParams()) {
			getLog().error("Task [" + getTaskName() + "]...FAILED...With the following exception.");
			throw new Exception("Not all required parameters have been provided to this task.");
		}

		directoryName = getTaskParameterAsString("directoryName");
		newOwner = getTaskParameterAsString("newOwner");
			
		if (StringUtils.isBlank(newOwner)) {
			newOwner = getValueFromScope("userID", "", true);
		}
	}

	void getProfilePath() throws Exception {

		/*****************************************************
		 * profilePath was not found, test for dmgr variables
		 *****************************************************/
		
		getLog().info("Task [" + getTaskName() + "]...profilePath was not provided, attempting to create it...");
		
		cellID = getValueFromScope("cellID", "", true);
		if (StringUtils.isBlank(cellID)) {
			getLog().error("Task [" + getTaskName() + "]...FAILED...a cellID was not provided");
			throw new Exception("Not all required properties have been provided to this task.");
		}

		/**********************************************************
		 * set profileLocation or take a stab at it from the directoryName 
		 */
		profileLocation = getValueFromScope("profileLocation", "", true);
		if (profileLocation == null || profileLocation.equals("")) {
			// Keeps everything up to and including the last '/' and appends cellID:
			// "/opt/IBM/WebSphere" with cellID "cell01" gives "/opt/IBM/cell01". With no '/' at
			// all, the index is -1 + 1 = 0, giving just "cell01".
			profileLocation = directoryName.substring(0, directoryName.lastIndexOf('/') + 1) + cellID;
		}

		/**********************************************************
		 * create the profilePath if we get here 
		 */
		dmgrProfile = getValueFromScope("dmgrProfile", "", true);
		if (dmgrProfile == null || dmgrProfile.equals(""))
			dmgrProfile = "DeploymentManager";
		// With the default profile name, "/opt/IBM/cell01" becomes "/opt/IBM/cell01" + sep +
		// "DeploymentManager".
		directoryName = profileLocation + sep + dmgrProfile;
	}

}
