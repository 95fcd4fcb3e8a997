/*
 * Passes an action for the IHS administration server under a given directory to
 * CoreTaskHelper.controlIHSadminServer. runTask calls getResourceList to fill the fields from
 * parameters and scope. It acts only when control is enabled and the directory has a bin
 * subfolder, and it reads the installed version from properties/version/IHS.product first. A
 * missing bin folder is logged and the task ends without an error.
 */
package com.jalvilia.rapiddeploy.orchestration.tasks;

import com.jalvilia.rapiddeploy.orchestration.core.AbstractWebSphereBinaryTask;
import com.jalvilia.rapiddeploy.orchestration.utils.CoreTaskHelper;

import java.io.File;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ControlIHSAdminServerTask extends AbstractWebSphereBinaryTask {

	private static final Log log = LogFactory.getLog(ControlIHSAdminServerTask.class);

	private boolean controlIHS;
	private String installedVersion;
	private String directoryName;
	private File directory;
	private String cellID;
	private String action;
	private String osType;
	private String userID;
	private String userName;

	public ControlIHSAdminServerTask() {

		getRequiredTaskParams().add("action");
		getRequiredTaskParams().add("directoryName");

	}

	@Override
	protected Log getLog() {
		return log;
	}

	public void runTask(Map<String, Object> jobParameterMap) throws Throwable {

		getResourceList();

		if (controlIHS) {

			directory = new File(directoryName + sep + "bin");

			if (directory.exists()) {

				installedVersion = checkInstalledVersion(getTaskName(),
						directoryName + sep + "properties" + sep + "version" + sep + "IHS.product", true);

				// checkPath runs only after the version has been read, and the File handed to the
				// helper is the install root, not its bin folder.
				directoryName = checkPath(directoryName);

				directory = new File(directoryName);

				getLog().info("Task [" + getTaskName() + "]..." + action + " http server for cell " + cellID);

				CoreTaskHelper.controlIHSadminServer(installedVersion, directory, osType, action, userID, userName, getMaskedPasswordLog());

			} else {
				getLog().info("Task [" + getTaskName() + "]...IHS is not installed...");
			}

		} else

		{
			getLog().info("Task [" + getTaskName() + "]...Server Control was turned off...");
		}
	}

	// ===================================================================
	/**
	 * getResourceList
	 * 
	 * Gather resources from TMS for the running servers.
	 * 
	 * @throws Exception
	 */
	void getResourceList() throws Exception {

		// =============================================================
		// Required Parameters
		// =============================================================

		if (!hasRequiredTaskParams()) {
			getLog().error("Task [" + getTaskName() + "]...FAILED...With the following exception.");
			throw new Exception("Not all required parameters have been provided to this task.");
		}

		// =============================================================
		// Optional Parameters
		// =============================================================
		String tmpString = getTaskParameterAsString("controlIHS");
		// An absent or empty value means control is enabled. Any other text is parsed by
		// Boolean.valueOf, so only a case-insensitive true keeps control on.
		if (tmpString != null && !tmpString.equals("")) {
			controlIHS = Boolean.valueOf(tmpString);
		} else {
			controlIHS = true;
		}

		// =============================================================
		// Parameter Data
		// =============================================================

		directoryName = getValueFromScope("directoryName", "", false);

		cellID = getTaskParameterAsString("cellID");

		// Without a cellID, the last path segment of directoryName is used with ihs replaced by
		// was, so /opt/IBM/cell01ihs gives cell01was. Only forward slashes split the path, and
		// split drops trailing empty strings, so a trailing slash still yields the last real
		// segment. Here cellID appears only in the log message.
		if (cellID == null || cellID.equals("")) {
			String[] pPath = directoryName.split("/");
			cellID = pPath[(pPath.length - 1)];

			if (cellID.contains("ihs")) {
				cellID = cellID.replace("ihs", "was");
			}

		}

		action = getTaskParameterAsString("action");

		osType = getOsName();

		userID = getTaskParameterAsString("userID");

		// Defaults to webadmin; it is passed to the helper together with the current user name.
		if (userID == null || userID.equals("")) {
			userID = "webadmin";
		}

		userName = getUserName();

	}

}
