/*
 * Installs or upgrades an update-installer tool under a product's install path, using task
 * parameters and scoped values. runTask first calls getResourceList, which resolves every setting
 * into fields, then checks the running user against userID, then branches on installType. A new
 * install checks disk space and installs only when the install flags allow. Any other install type
 * removes the installed tool and reinstalls it when the archive holds a newer version.
 * checkVersionUpdateInstaller sets targetVersion, and installUpdateInstaller fills a response-file
 * copy in the tmp location and runs the silent installer from the archive. The fields set in
 * getResourceList are read by every later step, so it must run first.
 */
package com.jalvilia.rapiddeploy.orchestration.tasks.binary;

import com.jalvilia.rapiddeploy.orchestration.core.AbstractWebSphereBinaryTask;
import com.jalvilia.rapiddeploy.utilities.exec.LocalScriptRunner;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 UIBinaryInstallTask is a class configured as a WLE Task to install or set-up a
 WebSphere UpdateInstaller tool.
*/


public class UIBinaryInstallTask extends AbstractWebSphereBinaryTask {
	
	private static final Log log = LogFactory.getLog(UIBinaryInstallTask.class);

	private boolean overrideUser;
	private boolean overridePath;
	/**
	 * Set by checkInstallFlags and forced to false when the base install for targetProduct is
	 * turned off.
	 */
	private boolean doInstallUI;
	private String osType;
	private String UserName;
	private String userID;
	private String installType;
	private String uiResponseFile;
	private String installPath;
	/**
	 * The install path in the form checkPath returns, used for the disk, version and uninstall
	 * calls. installPath keeps the form written into the response file, which on Windows has
	 * doubled backslashes.
	 */
	private String installTXT;
	private String IHSsubDirectory;
	private String PLGsubDirectory;
	private String archiveRoot;
	private String osName;
	private String targetVersion;
	private String targetProduct;
	/**
	 * Path of this run's response-file copy, set by createUIresponseFile and passed to the
	 * installer as -options.
	 */
	private String targetuiResponseFile;
	
	/**
	 * getResourceList throws before setting any field when Product, uiResponseFile or installPath
	 * is missing.
	 */
	public UIBinaryInstallTask(){
		getRequiredTaskParams().add("Product");
		getRequiredTaskParams().add("uiResponseFile");
		getRequiredTaskParams().add("installPath");
	}
	
	
	
	@Override
	protected Log getLog() {
		return log;
	}

	
	
	public void runTask(Map<String, Object> jobParameterMap) throws Throwable {
	
		getResourceList();
		
		getLog().info("Task [" + this.getTaskName() + "]..." + "Target OS is " + osType + "(" + this.getOsName() + ")");
		// When the running user does not match, the task stops unless overrideUser is true; with
		// the override the mismatch is only logged.
		if(false == userNameMatchesResourceUserIDOrRoot(UserName,userID)) {
			if (!overrideUser) {
				throw new Exception("Update Installer should be installed as user: "+userID+", not user: "+UserName);
			} else {
				getLog().info("Task [" + this.getTaskName() + "]..." + "override the default " + userID + " user...");
			}
					
		}
			
		// Any installType containing "installNew" takes the new-install path, and so does an unset
		// value, because it defaults to "installNew". Every other value takes the upgrade path.
		if(installType.contains("installNew")){
			this.newInstall();
		} else {
			this.updateInstall();
		}
			
		// Reached only when the install steps did not throw.
		this.cleanUp(jobParameterMap, null);
		
	}

	
	
	/**
	 * Steps run in a fixed order. checkInstallFlags needs targetProduct. The plg rename and the
	 * subdirectory append must happen before installTXT is copied. The Windows rewrite needs the
	 * final installPath.
	 */
	void getResourceList() throws Exception{
		
		if (!hasRequiredTaskParams()){
			getLog().error("Task [" + this.getTaskName() + "]..." + "FAILED..." + "With the following exception.");
			throw new Exception("Not all required parameters have been provided to this task.");
		}

		installType = getValueFromScope("installType", "installNew", true);
		userID = getValueFromScope("userID", "", true);
		targetProduct = getTaskParameterAsString("Product");
		IHSsubDirectory = getTaskParameterAsString("IHSsubDirectory");
		if (IHSsubDirectory == null || IHSsubDirectory.equals("")) {
			IHSsubDirectory = getTaskParameterAsString("IHSsubDirectory");
		}
		// A null or empty subdirectory becomes "", so the length checks below skip the append.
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
		uiResponseFile = getTaskParameterAsString("uiResponseFile");
		checkInstallFlags();

		// With no tmpPath in scope, the temp directory from getTmpDir is used.
		tmpLocation = getValueFromScope("tmpPath","", true);
		if (tmpLocation == null || tmpLocation.equals("")){
			tmpLocation = getTmpDir();
		}
		tmpLocation = checkPath(tmpLocation);
		
		String tmpString = getTaskParameterAsString("overrideUser");
		if (tmpString!=null && (!tmpString.equals(""))){
			overrideUser = Boolean.valueOf(tmpString);
		} else {
			overrideUser = false;
		}

		installPath = getValueFromScope("installPath","", false);
		
		tmpString = getTaskParameterAsString("overridePath");
		if (tmpString!=null && (!tmpString.equals(""))){
			overridePath = Boolean.valueOf(tmpString);
		} else {
			overridePath = false;
		}
				
		// With overridePath, a plg target reuses an ihs path, so /opt/ihs/x becomes /opt/plg/x.
		// String.replace changes every "ihs" in the path.
		if (overridePath && targetProduct.contains("plg") && installPath.contains("ihs")){
			installPath = installPath.replace("ihs", "plg");
		}  		

		// The subdirectory matching the product is appended, so /opt/ihs with IHSsubDirectory "v8"
		// becomes /opt/ihs, then sep, then v8.
		if (targetProduct.contains("ihs")) {
			if (IHSsubDirectory.length()>0){
				installPath =  installPath + sep + IHSsubDirectory;
			}
		} else if (targetProduct.contains("plg")){
			if (PLGsubDirectory.length()>0){
				installPath =  installPath + sep + PLGsubDirectory;
			}
		}
		
		installTXT = new String(installPath);
		installTXT = checkPath(installTXT);
		
		// A fresh UUID per run, used to make the response-file copy's name unique.
		PID = getUuid().toString();
		UserName = getUserName();
	
		File convert = new File(getArchiveRoot());
		archiveRoot = convert.getPath();
						
		// Windows paths are rebuilt on the drive, which defaults to "C:". The first "/"-split
		// element is dropped because a leading slash makes it empty. With a backslash separator,
		// /opt/ihs/v8 becomes C:\opt\ihs\v8, and that form goes into installTXT.
		if (isWindows()){
			osType = "Windows";
			osName = "wintel";
			String device = getValueFromScope("WINdevice", "", true);
			if (device == null || device.equals("")) {
				device="C:";
			} 
			String tmpInstallPath = new String(installPath);
			installPath = new String(device);
			String pPath[] = tmpInstallPath.split("/"); 
			for (int i=1; i<pPath.length; i++) {
				installPath = installPath + sep + pPath[i];
			}
			installTXT = checkPath(installPath);
			// Backslashes are doubled, so C:\opt\ihs becomes C:\\opt\\ihs. This is the form
			// substituted into the response file.
			installPath = installPath.replace("\\", "\\\\");
		} else {
			osType = "Unix";
			if (isLinux()){
				osName = "linux";
			} else if (isAix()){
				osName = "aix";
			} else if (isSolaris()){
				osName = "solaris";
			} else if (isHP()){
				osName = "hp";
			} else {
				osName = "unknown";
			}
		}
		
		// Save the plugin install path in the job parameters
		if (targetProduct.contains("plg")) {
			// Lets later tasks in the job read the final plugin path.
			getJobParams().put("plgInstallPath", installPath);
		}
	}	
	
	
	
	/**
	 * installUI and installPLG default to false when unset, and installIHS defaults to true.
	 * targetProduct must already be set.
	 */
	void checkInstallFlags() throws Exception {
		String tmpString = getTaskParameterAsString("installUI");
		if (tmpString!=null && (!tmpString.equals(""))){
			doInstallUI = Boolean.valueOf(tmpString);
		} else {
			doInstallUI = false;
		}

		tmpString = getTaskParameterAsString("installPLG");
		boolean doInstallPLG;
		if (tmpString!=null && (!tmpString.equals(""))){
			doInstallPLG = Boolean.valueOf(tmpString);
		} else {
			doInstallPLG = false;
		}
		
		tmpString = getTaskParameterAsString("installIHS");
		boolean doInstallIHS;
		if (tmpString!=null && (!tmpString.equals(""))){
			doInstallIHS = Boolean.valueOf(tmpString);
		} else {
			doInstallIHS = true;
		}
		
		// If the target product's base installation is not being installed, don't install the updateInstaller
		if (targetProduct.contains("ihs")) {
			if (!doInstallIHS){
				doInstallUI = false;
			}
		} else if (targetProduct.contains("plg")) {
			if (!doInstallPLG){
				doInstallUI = false;
			}
		}
		
	}

	
	
	/**
	 * The free-space check at the target path runs before the install flag is consulted.
	 */
	void newInstall() throws Exception {

		Integer space = 200;
		this.checkDiskSpace(this.getTaskName(), space, installTXT, false);

		if (doInstallUI){
			this.checkInstallUpdateInstaller();
		} else {
			getLog().info("Task [" + this.getTaskName() + "]..." + "UI Installation flag was set to false...");
		}
		
	}

	

	/**
	 * doInstallUI and disk space are not read here. The installed tool is removed and reinstalled
	 * only when the version check returns true.
	 */
	void updateInstall() throws Exception {
	
		if(this.checkVersionUpdateInstaller()){
			this.uninstallUpdateInstaller(this.getTaskName(),installTXT,osType);
			this.installUpdateInstaller();
		}
		
	}

	
	
	void checkInstallUpdateInstaller() throws Exception {
    
	    getLog().info("Task [" + this.getTaskName() + "]..." + "check for updateInstaller updates...");

	    if (checkVersionUpdateInstaller()){
	    	installUpdateInstaller();
	    }

	}

	

	/**
	 * The installer runs from archiveRoot/UpdateInstaller with task variables passed in. The
	 * response file it is given points it at installPath.
	 */
	void installUpdateInstaller() throws Exception {

		getLog().info("Task [" + this.getTaskName() + "]..." + "Installing new updateInstaller [" + targetVersion + "]...");
		this.createUIresponseFile();
		String startDir = archiveRoot + sep + "UpdateInstaller";
		String installCmd = startDir + sep + "install" + " -options " + targetuiResponseFile + " -silent";
		LocalScriptRunner.getInstance(getMaskedPasswordLog()).run(installCmd,getTaskEntries(TYPE_VARIABLE),startDir);
		
	}

	

	/**
	 * Returns true when the tool should be installed. The archive version is read first, so
	 * targetVersion is set even when nothing is installed yet. A null result or a
	 * FileNotFoundException for the installed copy counts as not installed.
	 */
	boolean checkVersionUpdateInstaller() throws Exception {

		String currentUI = "";
		String fixpackUI = "";
		
        String directory = archiveRoot + sep + "UpdateInstaller";
		try {
			String [] prodVersion = getVersionData(this.getTaskName(), directory, osName);
			if (prodVersion != null){
				fixpackUI = prodVersion[0];
				targetVersion = new String(fixpackUI);
			}

	        directory = installTXT + sep + "UpdateInstaller";
			prodVersion = getVersionData(this.getTaskName(), directory,osName,true);
			if (prodVersion == null) {
				getLog().info("Task [" + this.getTaskName() + "]..." + "the updateInstaller has not yet been installed");
				return true;
			} else {
				currentUI = prodVersion[0];
			}
			   
		}  catch (Exception e) {
			if (e instanceof FileNotFoundException || e.getCause() instanceof FileNotFoundException) {
				getLog().info("Task [" + this.getTaskName() + "]..." + "the updateInstaller has not yet been installed");
				return true;
			}
		} 
						
		// The comparison result is read by substring. "equal" keeps the current tool. "newer"
		// means the archive is newer and returns true. Anything else means the installed copy is
		// ahead, and it is kept.
		String uiState = compareVersions(currentUI,fixpackUI);
		if(uiState.contains("equal")){
			getLog().info("Task [" + this.getTaskName() + "]..." + "current updateInstaller is the correct version");
			return false;
		} else if (uiState.contains("newer")) {
			getLog().info("Task [" + this.getTaskName() + "]..." + "new updateInstaller version found ("+fixpackUI+")");
			return true;
		} else {
			getLog().info("Task [" + this.getTaskName() + "]..." + "installed updateInstaller ("+currentUI+")"+
																	 "is more current in than the fixpack ("+fixpackUI+")");
			return false;
		}
			
	}
	

	
	void createUIresponseFile() throws Exception {

		getLog().info("Task [" + this.getTaskName() + "]..." + "create the UI parameter file...");

		// The template at archiveRoot is copied into tmpLocation with the run's PID appended, so
		// each run edits its own copy.
		targetuiResponseFile = tmpLocation+sep+uiResponseFile+"_"+PID;
		String tmpUIResponseFile = archiveRoot + sep + uiResponseFile;
		File fileTarget = copyTmpFile(tmpUIResponseFile, targetuiResponseFile);
		
		String installLocation = installPath + sep + "UpdateInstaller";
		if (isWindows()){
			// On Windows the separator is written twice, matching the doubled separators
			// installPath got in getResourceList.
			installLocation = installPath + sep + sep + "UpdateInstaller";
		}
		replaceValue(fileTarget,"<BINARY_TARGET_DIR>",installLocation);

	}

	
	
	
	
}
