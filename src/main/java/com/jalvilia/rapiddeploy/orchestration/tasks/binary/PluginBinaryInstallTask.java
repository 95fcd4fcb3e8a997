package com.jalvilia.rapiddeploy.orchestration.tasks.binary;

import com.jalvilia.rapiddeploy.orchestration.core.AbstractIHSBinaryTask;
import com.jalvilia.rapiddeploy.utilities.exec.LocalScriptRunner;
import com.jalvilia.rapiddeploy.utilities.io.FileServices;
import com.jalvilia.rapiddeploy.utilities.os.OsUtils;

import java.io.File;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Installs the IHS plugin, with an optional uninstall first. Only an installType containing
 * "installNew" does any work; every other installType only logs "update mode".
 */
public class PluginBinaryInstallTask extends AbstractIHSBinaryTask {

	private static final Log log = LogFactory.getLog(PluginBinaryInstallTask.class);

	@Override
	protected Log getLog() {
		return log;
	}

	private final String installParms = " -silent -options ";

	private boolean overrideUser;
	private boolean overridePath;
	private boolean doUninstall;
	private boolean doInstallPLG;

	private String osType;
	private String UserName;
	private String userID;
	private String installType;
	private String plgResponseFile;
	private String installPath;
	private String installTXT;
	private String PLGsubDirectory;
	private String installID;
	private String archiveRoot;

	private String osName;
	private String targetVersion;
	private String targetplgResponseFile;

	public PluginBinaryInstallTask() {
		getRequiredTaskParams().add("plgResponseFile");
		getRequiredTaskParams().add("installPath");
	}

	@Override
	public void runTask(Map<String, Object> jobParameterMap) throws Throwable {

		getLog().info("Task [" + getTaskName() + "]...Starting IHS Plugin Installation...");

		getResourceList();

		getLog().info("Task [" + getTaskName() + "]...Target OS is " + osType + "(" + getOsName() + ")");

		// The task fails unless the current user is userID or root, or overrideUser is true.
		if (false == userNameMatchesResourceUserIDOrRoot(UserName, userID)) {
			if (!overrideUser) {
				throw new Exception("IHS Plugin should be installed as user: " + userID + ", not user: " + UserName);
			} else {
				getLog().info("Task [" + getTaskName() + "]...override the default " + userID + " user...");
			}
		}

		// Check for installNew
		if (installType.contains("installNew")) {
			newInstall();
		} else {
			getLog().info("Task [" + getTaskName() + "]...update mode...");
		}

		cleanUp(jobParameterMap, null);
	}

	void getResourceList() throws Exception {

		if (!this.hasRequiredTaskParams()) {
			getLog().error("Task [" + getTaskName() + "]...FAILED...With the following exception.");
			throw new Exception("Not all required parameters have been provided to this task.");
		}

		PLGsubDirectory = getTaskParameterAsString("PLGsubDirectory");
		if (PLGsubDirectory == null || PLGsubDirectory.equals("")) {
			// This reads the same key again, so the second lookup yields the same value as the
			// first.
			PLGsubDirectory = getTaskParameterAsString("PLGsubDirectory");
		}
		if (PLGsubDirectory == null || PLGsubDirectory.equals("")) {
			// if nothing was provided, set it to an empty string
			PLGsubDirectory = "";
		}

		installType = getValueFromScope("installType", "installNew", true);
		userID = getValueFromScope("userID", "", true);
		plgResponseFile = getTaskParameterAsString("plgResponseFile");

		checkInstallFlags();

		tmpLocation = getTaskParameterAsString("tmpPath");
		if (tmpLocation == null || tmpLocation.equals("")) {
			// tmp location was not provided, so we will create one
			tmpLocation = getTmpDir();
		}
		tmpLocation = checkPath(tmpLocation);

		// use the override flag, if its set
		String tmpString = getTaskParameterAsString("overrideUser");
		if (tmpString != null && !tmpString.equals("")) {
			overrideUser = Boolean.valueOf(tmpString);
		} else {
			overrideUser = false;
		}

		installPath = getValueFromScope("installPath", "", false);
		// The last path segment becomes the default installID. For example "/opt/ihs/ihs70" gives
		// "ihs70". A path ending in '/' drops its trailing empty segment, so "/opt/ihs/" gives
		// "ihs".
		String[] pPath = installPath.split("/");

		// use the provided installID, if it's set
		// we might need this if we have a path made by the user
		tmpString = getTaskParameterAsString("installID");
		if (tmpString != null && !tmpString.equals("")) {
			installID = new String(tmpString);
		} else {
			installID = pPath[pPath.length - 1];
		}

		// use the provided value, if it's set
		tmpString = getTaskParameterAsString("overridePath");
		if (tmpString != null && !tmpString.equals("")) {
			overridePath = Boolean.valueOf(tmpString);
		} else {
			overridePath = false;
		}

		// if we need to rename the path, below.
		if (overridePath && installPath.contains("ihs")) {
			// Every "ihs" occurrence is replaced, not just the last segment. For example
			// "/opt/ihs/ihs70" becomes "/opt/plg/plg70".
			installPath = installPath.replace("ihs", "plg");
			installID = installID.replace("ihs", "plg");
		}

		// add any subDirectory, if it's set
		if (PLGsubDirectory.length() > 0) {
			installPath = installPath + sep + PLGsubDirectory;
		}

		// installTXT keeps the path used for file checks (drive-prefixed below on Windows).
		// installPath is rewritten below for Windows and for the response file.
		installTXT = new String(installPath);
		installTXT = checkPath(installTXT);
		// PID makes the temporary response file name unique to this run.
		PID = getUuid().toString();

		UserName = getUserName();

		File convert = new File(getArchiveRoot());
		archiveRoot = convert.getPath();

		if (isWindows()) {
			osType = "Windows";
			osName = "wintel";

			String device = getTaskParameterAsString("WINdevice");
			if (device == null || device.equals("")) {
				// must use a setting
				device = "C:";
			}

			String tmpInstallPath = new String(installPath);
			installPath = new String(device);

			// now I need to break the tmpInstallPath into pieces
			pPath = tmpInstallPath.split("/");
			// Starts at 1 because segment 0 of a leading-slash path is empty. For example
			// "/opt/plg" with device "C:" gives "C:" + sep + "opt" + sep + "plg".
			for (int i = 1; i < pPath.length; i++) {
				installPath = installPath + sep + pPath[i];
			}
			installTXT = checkPath(installPath);

			// Windows likes escaped file separators for the response file
			installPath = installPath.replace("\\", "\\\\");

		} else { // Unix
			osType = "Unix";

			if (this.isLinux()) {
				osName = "linux";

			} else if (this.isAix()) {
				osName = "aix";

			} else if (this.isSolaris()) {
				osName = "solaris";

			} else if (this.isHP()) {
				osName = "hp";

			} else {
				osName = "unknown";
			}
		}

		// Publishes the final installPath, after the Windows rewrite if any, for later tasks in
		// the job.
		getJobParams().put("plgInstallPath", installPath);
	}

	void checkInstallFlags() throws Exception {
		String tmpString;

		tmpString = getTaskParameterAsString("uninstallPLG");
		if (tmpString != null && !tmpString.equals("")) {
			doUninstall = Boolean.valueOf(tmpString);
		} else {
			doUninstall = false;
		}

		tmpString = getTaskParameterAsString("installPLG");
		if (tmpString != null && !tmpString.equals("")) {
			doInstallPLG = Boolean.valueOf(tmpString);
		} else {
			// Install defaults to true when the flag is absent, while uninstall defaults to false.
			doInstallPLG = true;
		}
	}

	void newInstall() throws Exception {

		// Check the install path
		File directory = new File(installTXT);
		FileServices.createDirectory(directory);

		// disk space is hard coded for now...
		Integer space = 800;
		// The required space is fixed at 800, in whatever unit checkDiskSpace uses.
		checkDiskSpace(getTaskName(), space, installTXT, false);

		// Check the patch version
		targetVersion = checkVersion(getTaskName(), archiveRoot, "IHS", osName);

		// Check the doUninstall flag
		if (doUninstall) {
			getLog().info("Task [" + getTaskName() + "]...Product Uninstall requested...");
			uninstallPLG();
		}

		// Check the doInstall flag
		if (doInstallPLG) {
			installPLG();
		} else {
			// here if the install flag is not set
			getLog().info("Task [" + getTaskName() + "]...Plugin Installation flag was set to false...");
		}
	}

	void uninstallPLG() throws Exception {

		verifyUninstallOK(UserName, installID);

		getLog().info("Task [" + getTaskName() + "]...uninstall the current plugin...");

		// Check for an existing installation directory
		if (isDirEmpty(installTXT, osType)) {
			// Plugin not yet installed
			getLog().info("Task [" + getTaskName() + "]...product not yet intalled at [" + installTXT + "]");
			return;
		}

		try {
			// read the current VPD info
			String installedVersion = checkInstalledVersion(getTaskName(),
					installTXT + sep +
					"properties" + sep +
					"version" + sep +
					"PLG.product", true);
			String[] versionNumber = installedVersion.split("\\.");

			// the fix pack number is the 4th entry
			Integer currentFixPack = Integer.valueOf(versionNumber[3]);

			if (currentFixPack > 0) {
				// uninstall any fixpacks
				uninstallFixpack(getTaskName(), installPath, installedVersion, tmpLocation, PID, osType);
			}

			uninstallUpdateInstaller(getTaskName(), installTXT, osType);

			getLog().info("Task [" + getTaskName() + "]...uninstall the base Plugin install...");
			// Now, we can uninstall the base product.
			String runCmd;
			if (this.isWindows()) {
				runCmd = installTXT + sep + "uninstall" + sep + "uninstall.exe -is:javahome " + installTXT + sep + "java" + sep + "jre -silent";
			} else {
				runCmd = installTXT + sep + "uninstall" + sep + "uninstall -silent";
			}

			String startDir = installTXT + sep + "uninstall";
			LocalScriptRunner.getInstance(getMaskedPasswordLog()).run(runCmd,
					getTaskEntries(TYPE_VARIABLE),
					startDir);

		} catch (Exception e) {
			getLog().error(e.getMessage());
			getLog().info("Task [" + getTaskName() + "]...could not run the Uninstall process...");
		}

		uninstallPLGcleanup();
	}

	void uninstallPLGcleanup() throws Exception {

		nifcleanup(getTaskName(), installID);

		vpdcleanup(getTaskName(), installID);

		// Delete any remaining directory and its contents
		// to ensure this is done after the uninstaller script.
		getLog().info("Task [" + getTaskName() + "]..." + "delete any remaining files from " + installTXT + "...");
		try {
			File lTargetDir = new File(installTXT);
			// The sleep is a fixed pause after the directory contents are deleted. Any failure
			// here is rethrown without the original cause.
			FileServices.deleteDirectoryContents(lTargetDir);
			// take a minor nap, just to be safe
			Thread.currentThread().sleep(2000);
		} catch (Exception e) {
			throw new Exception("Cannot delete: " + installTXT + " contents");
		}
	}

	void installPLG() throws Exception {

		getLog().info("Task [" + getTaskName() + "]..." + "Installing IHS plugin Version: " + targetVersion);

		// Check for an existing installation directory
		if (isDirEmpty(installTXT, osType)) {
			// No Plugin yet installed
			getLog().info("Task [" + getTaskName() + "]..." + "Directory [" + installTXT + "] is empty, ok to proceed");

			// next, check the registry
			checkRegEmpty(installID);

			getLog().info("Task [" + getTaskName() + "]..." + "Install IHS plugin " + targetVersion + " in " + installTXT);
			getLog().info("Task [" + getTaskName() + "]..." + "as user: " + UserName);

			createPLGresponseFile();

			getLog().info("Task [" + getTaskName() + "]..." + "Install Base IHS plugin...");
			String installCmd = OsUtils.getJavaExecutable() + " -jar setup.jar"
					+ installParms + targetplgResponseFile;
			String startDir = archiveRoot + sep + "plugin";
			LocalScriptRunner.getInstance(getMaskedPasswordLog())
					.run(installCmd,
							// auto populate the input parameters
							getTaskEntries(TYPE_VARIABLE),
							startDir);
		} else {
			getLog().error("Task [" + getTaskName() + "]..." + "Directory [" + installTXT + "] is NOT empty");
			checkInstalledVersion(getTaskName(),
					installTXT + sep +
					"properties" + sep +
					"version" + sep +
					"PLG.product",
					false);
			throw new Exception("Target Directory must be empty.");
		}
	}

	void createPLGresponseFile() throws Exception {

		getLog().info("Task [" + getTaskName() + "]...create the parameter file...");

		// The copy goes to tmpLocation with PID appended, so the archive template itself is never
		// modified.
		targetplgResponseFile = tmpLocation + sep + plgResponseFile + "_" + PID;
		String tmpplgResponseFile = archiveRoot + sep + plgResponseFile;

		File fileTarget = copyTmpFile(tmpplgResponseFile, targetplgResponseFile);

		replaceValue(fileTarget, "<BINARY_TARGET_DIR>", installPath);
	}
}
