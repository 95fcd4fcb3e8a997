/*
 * Installs an IHS or plugin fix pack from the archive root using the product's UpdateInstaller.
 * runTask has getResourceList resolve flags, the temp directory, the install path and OS details.
 * It then rejects a mismatched user unless overrideUser is set. checkInstallFixpack checks disk
 * space and asks okToInstall to compare the installed and target versions. If the installed fourth
 * version field is non-zero, it uninstalls that fix pack, then installFixpack writes a response
 * file and runs the installer silently. Two path fields are shared: installTXT is used for file
 * lookups and commands, while installPath (backslash-escaped on Windows) is written into the
 * response file.
 */
package com.jalvilia.rapiddeploy.orchestration.tasks.binary;

import com.jalvilia.rapiddeploy.orchestration.core.AbstractWebSphereBinaryTask;
import com.jalvilia.rapiddeploy.utilities.exec.LocalScriptRunner;
import com.jalvilia.rapiddeploy.utilities.io.FileServices;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class FixpackBinaryInstallTask extends AbstractWebSphereBinaryTask {

	private static final Log log = LogFactory.getLog(FixpackBinaryInstallTask.class);

	private boolean overrideUser;
	private boolean overridePath;
	private boolean doInstallFP;
	private String osType;
	private String osSuffix;
	private String UserName;
	private String userID;
	private String installPath;
	private String installTXT;
	private String archiveRoot;
	private String osName;
	private String targetVersion;
	private String targetfpResponseFile;
	private String installedVersion;
	private Integer currentFixPack;
	private Integer targetFixPack;
	private String targetProduct;
	private String IHSsubDirectory;
	private String PLGsubDirectory;

	/**
	 * Makes installPath required, so getResourceList throws when it is missing.
	 */
	public FixpackBinaryInstallTask() { 
		getRequiredTaskParams().add("installPath");
	}
	
	@Override
    protected Log getLog() {
		return log;
	}

	@Override
    public void runTask(final Map<String, Object> jobParameterMap) throws Throwable {

		getResourceList();

		getLog().info("Task [" + getTaskName() + "]...Target OS is " + osType + "(" + getOsName() + ")");

		// A failed user check throws unless overrideUser is true, in which case it only logs.
		if (false == userNameMatchesResourceUserIDOrRoot(UserName, userID)) {
			if (!overrideUser)
				throw new Exception("Fixpack should be installed as user: " + userID + ", not user: " + UserName);
			else
				getLog().info("Task [" + getTaskName() + "]...override the default " + userID + " user...");
		}

		checkInstallFixpack();
		// cleanUp is reached only when nothing above threw.
		cleanUp(jobParameterMap, null);
	}

	void getResourceList() throws Exception {

	    String tmpString;
	    
		if (!hasRequiredTaskParams()) {
			getLog().error("Task [" + getTaskName() + "]...FAILED...With the following exception.");
			throw new Exception("Not all required parameters have been provided to this task.");
		}

		userID = getTaskParameterAsString("userID");

		// targetProduct is later used with contains and toUpperCase, so it must be non-null.
		targetProduct = getTaskParameterAsString("Product");  //expected to contain ihs or plg
		IHSsubDirectory = getTaskParameterAsString("IHSsubDirectory");
		if (IHSsubDirectory == null || IHSsubDirectory.equals("")) {
			IHSsubDirectory = getTaskParameterAsString("IHSsubDirectory");
		}
		// Normalizing to "" lets the length() checks below run without a null test.
		if (IHSsubDirectory == null || IHSsubDirectory.equals("")) {
			IHSsubDirectory = "";
		}
		PLGsubDirectory = getTaskParameterAsString("PLGsubDirectory");
		if (PLGsubDirectory == null || PLGsubDirectory.equals("")) {
			PLGsubDirectory = getTaskParameterAsString("PLGsubDirectory");
		}
		if (PLGsubDirectory == null || PLGsubDirectory.equals("")) {
			PLGsubDirectory = "";
		}
		
		checkInstallFlags();
		
		tmpLocation = getTaskParameterAsString("tmpPath");
		if (tmpLocation == null || tmpLocation.equals(""))
			tmpLocation = getTmpDir();
		tmpLocation = checkPath(tmpLocation);

		/**
		 * Override the user. If the user kick's the check box
		 * then we will allow them to install fixpack with non-matching username
		 */
		tmpString = getTaskParameterAsString("overrideUser");
		// Boolean.valueOf yields true only for "true", ignoring case; any other non-empty text
		// gives false.
		if (tmpString != null && !tmpString.equals("")) {
			overrideUser = Boolean.valueOf(tmpString).booleanValue();
		} else {
			overrideUser = false;
		}

		installPath = getValueFromScope("installPath", "", false);
		
		tmpString = getTaskParameterAsString("overridePath");
		if (tmpString != null && !tmpString.equals("")) {
			overridePath = Boolean.valueOf(tmpString).booleanValue();
		} else {
			overridePath = false;
		}

		/**
		 * if we are installing the plugin fixpack and indicated override path
		 * then replace "ihs" with "plg" so we will install in a plugin location
		 */
		if (overridePath) {
			// replace changes every "ihs" occurrence, for example "/opt/ihs" becomes "/opt/plg".
			if (targetProduct.contains("plg") && installPath.contains("ihs")) {
				installPath = installPath.replace("ihs", "plg");
			}
		}

		/*******************************************************************************************
		 * append the product sub directory, if one was given
		 */
		if (targetProduct.contains("ihs")) {
			if (IHSsubDirectory.length() > 0) {
				installPath += sep + IHSsubDirectory;
			}
		} else if (targetProduct.contains("plg")) {
			if (PLGsubDirectory.length() > 0) {
				installPath += sep + PLGsubDirectory;
			}
		}

		// installTXT keeps the path in the form used for file checks and installer locations
		// (drive-prefixed below on Windows), before the Windows rewrite escapes installPath.
		installTXT = new String(installPath);
		installTXT = checkPath(installTXT);
		
		// A new UUID for each run, used to suffix the temp response file name.
		PID = getUuid().toString();
		
		UserName = getUserName();

		File convert = new File(getArchiveRoot());
		archiveRoot = convert.getPath();

		if (isWindows()) {
			osType = "Windows";
			osName = "wintel";
			osSuffix = ".bat";

			/** do not allow this to be null or empty **/
			String device = getTaskParameterAsString("WINdevice");
			if (device == null || device.equals(""))
				device = "C:";

			String tmpInstallPath = new String(installPath);
			installPath = new String(device);

			// Element 0 is the empty text before the leading '/', so it is skipped. With device
			// "C:", "/opt/IBM/ihs" becomes "C:" + sep + "opt" + sep + "IBM" + sep + "ihs".
			// installTXT is taken from this form before backslashes in installPath are doubled.
			String[] pPath = tmpInstallPath.split("/");
			for (int i = 1; i < pPath.length; i++) {
				installPath += sep + pPath[i];
			}
			installTXT = checkPath(installPath);
			installPath = installPath.replace("\\", "\\\\");

		} else {
			osType = "Unix";
			osSuffix = ".sh";

			if (isLinux()) {
				osName = "linux";
			} else if (isAix()) {
				osName = "aix";
			} else if (isSolaris()) {
				osName = "solaris";
			} else if (isHP()) {
				osName = "hp";
			} else {
				osName = "unknown";
			}
		}

		// Publishes the final plugin path into the job parameters for other code that reads them.
		if (targetProduct.contains("plg")) {
			getJobParams().put("plgInstallPath", installPath);
		}
	}

	/**
	 * Each flag defaults to true when blank. Only the flag matching targetProduct can force
	 * doInstallFP to false; the other product's flag is ignored.
	 */
	void checkInstallFlags() throws Exception {
		
		boolean doInstallPLG;
		boolean doInstallIHS;
	    String tmpString = getTaskParameterAsString("installFP");
	    
    	if (tmpString != null && !tmpString.equals("")) {
    		doInstallFP = Boolean.valueOf(tmpString).booleanValue();
    	} else {
    		doInstallFP = true;
    	}

    	// test the IHS and PLG flags
    	tmpString = getTaskParameterAsString("installPLG");
    	if (tmpString != null && !tmpString.equals("")) {
    		doInstallPLG = Boolean.valueOf(tmpString).booleanValue();
    	} else {
    		doInstallPLG = true;
    	}

    	tmpString = getTaskParameterAsString("installIHS");
    	if (tmpString != null && !tmpString.equals("")) {
    		doInstallIHS = Boolean.valueOf(tmpString).booleanValue();
    	} else {
    		doInstallIHS = true;
    	}

		/*******************************************************************************************
		 * installFixpack hack, 
		 *    if we are installing IHS and the install flag is false, do not install the fix pack
		 *    if we are installing plugin and the install flag is false, do not install the fix pack
		 *******************************************************************************************/

		if (targetProduct.contains("ihs")) {
			if (doInstallIHS == false) {
				doInstallFP = false;
			}
		} else if (targetProduct.contains("plg")) {
			if (doInstallPLG == false) {
				doInstallFP = false;
			}
		}
	}

	void checkInstallFixpack() throws Exception {

		Integer space = 100;
		// Checks space at installTXT before any uninstall or install step.
		checkDiskSpace(getTaskName(), space, installTXT, false);

		if (doInstallFP) {
			if (okToInstall()) {
				// currentFixPack is set inside okToInstall, so this test must follow that call.
				if (currentFixPack == 0) {
					/*******************************************
					 * if no fixpack is currently installed, just
					 * install the target one
					 *******************************************/
					installFixpack();
				} else {
					/*******************************************
					 * if we have something already installed, we need to
					 * uninstall then install it.
					 *******************************************/
					uninstallFixpack(getTaskName(), installTXT, installedVersion, tmpLocation, PID, osType);
					installFixpack();
				}
			}
		} else {
			getLog().info("Task [" + getTaskName() + "]...Fixpack Installation flag was set to false...");
		}
	}

	boolean okToInstall() throws Exception {

		// The archive directory is "plugin" for PLG and otherwise the uppercased product, for
		// example "IHS". The installed version is read from
		// installTXT/properties/version/<PRODUCT>.product.
		String lProduct = targetProduct.toUpperCase();
		String targetDir = new String(lProduct);

		if (lProduct.contains("PLG")) {
			targetDir = "plugin";
		}

		targetVersion = checkVersion(getTaskName(), archiveRoot, targetDir, osName);

		installedVersion = checkInstalledVersion(getTaskName(),
				installTXT + sep + "properties" + sep + "version" + sep + lProduct + ".product", true);

		String[] versionNumber = installedVersion.split("\\.");
		currentFixPack = Integer.valueOf(versionNumber[3]);

		versionNumber = targetVersion.split("\\.");
		targetFixPack = Integer.valueOf(versionNumber[3]);

		String FPState = compareVersions(installedVersion, targetVersion);

		// Only an "equal" result returns false; "newer" and any other result return true.
		if (FPState.contains("equal")) {
			getLog().info("Task [" + getTaskName() + "]...Fixpack is already installed");
			return false;
		} else if (FPState.contains("newer")) {
			getLog().info("Task [" + getTaskName() + "]...new fixpack version found (" + targetVersion + ")");
			return true;
		} else {
			getLog().info("Task [" + getTaskName() + "]...installed fixpack (" + installedVersion
					+ ")is more current in than the target fixpack (" + targetVersion + ")");
			return true;
		}
	}

	void installFixpack() throws Exception {

		getLog().info("Task [" + getTaskName() + "]...Install the fixpack(" + targetVersion + ")...");
		createFPresponseFile("install");

		getLog().info("Task [" + getTaskName() + "]...Installing fixpack(" + targetFixPack + ")...");
		String startDir = installTXT + sep + "UpdateInstaller";
		
		if (isWindows()) {
			// On Windows the installer is update.exe rather than the .bat suffix set earlier.
			osSuffix = ".exe";
		}

		// For example: "<installTXT>/UpdateInstaller/update.sh -options <tmp>/install.txt_<PID>
		// -silent".
		String installCmd = startDir + sep + "update" + osSuffix + " -options " + targetfpResponseFile + " -silent";

		try {
			// Runs from the UpdateInstaller directory with the task's variable entries; a failure
			// is logged and rethrown, so the task fails.
			LocalScriptRunner.getInstance(getMaskedPasswordLog()).run(installCmd, getTaskEntries(TYPE_VARIABLE), startDir);
		} catch (Exception e) {
			getLog().error("run command failed");
			getLog().error(e.getCause(), e);
			throw e;
		}
	}

	void createFPresponseFile(String type) throws Exception {

		String fpResponseFile = type + ".txt";

		getLog().info("Task [" + getTaskName() + "]...create the fixpack parameter file...");
		// The PID suffix gives each run its own copy of the response file.
		targetfpResponseFile = tmpLocation + sep + fpResponseFile + "_" + PID;

		try {
			String tmpFPResponseFile = installTXT + sep + "UpdateInstaller" + sep + "responsefiles" + sep
					+ fpResponseFile;
			File fileTarget = copyTmpFile(tmpFPResponseFile, targetfpResponseFile);

			// The placeholder receives installPath, which is the escaped form on Windows.
			replaceValue(fileTarget, "<SPECIFY_PRODUCT_INSTALL_LOCATION_HERE>", installPath);

			ArrayList<String> dataToAdd = new ArrayList<String>();
			String newLine = "-OPT rootUserHasRunSlibcleanCommandSuccessfully=\"true\"";
			dataToAdd.add(newLine);
			newLine = "-OPT disableNonBlockingPrereqChecking=\"true\"";
			dataToAdd.add(newLine);
			// Points the installer at the fixpack directory under archiveRoot.
			newLine = "-W maintenance.package=\"" + archiveRoot + sep + "fixpack\"";
			dataToAdd.add(newLine);

			FileServices.appendToFileFromStringArray(dataToAdd, fileTarget);
		} catch (Exception e) {
			// Every exception here is swallowed; only file-not-found is logged. installFixpack
			// then still runs with targetfpResponseFile already set.
			if (e instanceof FileNotFoundException || e.getCause() instanceof FileNotFoundException) {
				getLog().info("Task [" + getTaskName() + "]...the updateInstaller has not yet been installed");
			}
		}
	}

}
