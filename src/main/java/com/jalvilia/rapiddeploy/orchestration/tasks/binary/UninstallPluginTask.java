/*
 * Uninstalls an IHS plugin installation. It follows the same flow as the IHS uninstall, but reads
 * PLG.product and can move the path from ihs to plg. getResourceList fills the shared fields,
 * runTask checks the user, and uninstallPlugin removes any fixpack, the update installer and the
 * base plugin. Errors from those uninstall steps are logged and the cleanup still runs. Only a
 * failed deletion of the install directory's contents throws.
 */
package com.jalvilia.rapiddeploy.orchestration.tasks.binary;

import com.jalvilia.rapiddeploy.orchestration.core.AbstractWebSphereBinaryTask;
import com.jalvilia.rapiddeploy.utilities.exec.LocalScriptRunner;
import com.jalvilia.rapiddeploy.utilities.io.FileServices;

import java.io.File;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 UninstallPluginTask is a class configured as a WLE Task to uninstall an IHS Plugin
 installation.
*/


public class UninstallPluginTask extends AbstractWebSphereBinaryTask {
		
	private static final Log log = LogFactory.getLog(UninstallPluginTask.class);

	private String UserName;
	private String osType;
	private String installPath;
	/**
	 * Defaults to the last "/" segment of installPath and is passed to nifcleanup and vpdcleanup.
	 */
	private String installID;
	private String userID;
	private boolean overrideUser;
	private boolean overridePath;
	private String installTXT;
	
	public UninstallPluginTask(){
		getRequiredTaskParams().add("installPath");
		// overridePath is required here, so getResourceList throws when it is missing.
		getRequiredTaskParams().add("overridePath");
	}

	
	
	@Override
	protected Log getLog() {
		return log;
	}

	

	public void runTask(Map<String, Object> jobParameterMap) throws Throwable {
		
		getResourceList();
		
		getLog().info("Task [" + this.getTaskName() + "]..." + "Target OS is " + osType + "(" + this.getOsName() + ")");
		// A user mismatch stops the task unless overrideUser is true, in which case it is only
		// logged.
		if(false == userNameMatchesResourceUserIDOrRoot(UserName,userID)) {
			if (!overrideUser) {
				throw new Exception("IHS Plugin should be uninstalled as user: "+userID+", not user: "+UserName);
			} else {
				getLog().info("Task [" + this.getTaskName() + "]..." + "override the default " + userID + " user...");
			}		
		}
								
        uninstallPlugin();
		
	}  

	
	
	
	void getResourceList() throws Exception {
		
		if (!hasRequiredTaskParams()){
			getLog().error("Task [" + this.getTaskName() + "]..." + "FAILED..." + "With the following exception.");
			throw new Exception("Not all required parameters have been provided to this task.");
		}
	
		installPath = getValueFromScope("installPath","", false);

		String tmpString;
		String[] pPath = installPath.split("/");

		tmpString = getTaskParameterAsString("installID");
		if (tmpString!=null && (!tmpString.equals(""))){
			installID = new String(tmpString);
		} else {
			// String.split drops trailing empty strings, so /opt/web/ihs70/ still gives ihs70.
			installID = pPath[pPath.length-1];
		}
		
		tmpString = getTaskParameterAsString("overridePath");
		if (tmpString!=null && (!tmpString.equals(""))){
			overridePath = Boolean.valueOf(tmpString);
		} else {
			overridePath = false;
		}

		// The ID is derived before this step, so the rename reaches both the path and the ID. For
		// example, /opt/ihs/ihs70 with ID ihs70 becomes /opt/plg/plg70 with ID plg70. Every "ihs"
		// occurrence is replaced.
		if (overridePath && installPath.contains("ihs")){
			installPath = installPath.replace("ihs", "plg");
			installID = installID.replace("ihs", "plg");
		}
		
		// Copied only after the rename, so every later path uses the plg location.
		installTXT = new String(installPath);
		installTXT = checkPath(installTXT);

		tmpLocation = getTaskParameterAsString("tmpPath");
		if (tmpLocation == null || tmpLocation.equals("")){
			tmpLocation = getTmpDir();
		}
		tmpLocation = checkPath(tmpLocation);
		
		PID = getUuid().toString();
		UserName = getUserName();
		userID = getTaskParameterAsString("userID");
		
		tmpString = getTaskParameterAsString("overrideUser");
		if (tmpString!=null && (!tmpString.equals(""))){
			overrideUser = Boolean.valueOf(tmpString);
		} else {
			overrideUser = false;
		}

		if (isWindows()){
			osType = "Windows";
		} else {
			osType = "Unix";
		}
						
	}

			
		
	void uninstallPlugin() throws Exception {
		
		String runCmd;

		try {
			String installedVersion = this.checkInstalledVersion(this.getTaskName(), installTXT+sep+"properties"+sep+"version"+sep+"PLG.product",true);
		    String [] versionNumber = installedVersion.split("\\.");
			Integer currentFixPack = Integer.valueOf(versionNumber[3]);
	        if (currentFixPack > 0 ) {
	        	uninstallFixpack(this.getTaskName(), installTXT, installedVersion, tmpLocation, PID, osType);
			}
	            
	        uninstallUpdateInstaller(this.getTaskName(),installTXT,osType);

	        getLog().info("Task [" + this.getTaskName() + "]..." + "uninstall the base Plugin install...");
	        if (isWindows()) {
	           	// On Windows the uninstaller is given the install's own java/jre through
	           	// -is:javahome.
	           	runCmd = installTXT + sep + "uninstall" + sep + "uninstall.exe"+" -is:javahome " + installTXT + sep + "java" + sep + "jre" + " -silent";
	        } else {
	        	runCmd = installTXT + sep + "uninstall" + sep + "uninstall" + " -silent";
	        }
	        String startDir = installTXT + sep + "uninstall";
			LocalScriptRunner.getInstance(getMaskedPasswordLog()).run(runCmd,getTaskEntries(TYPE_VARIABLE),startDir);
						
		} catch (Exception e) {
			getLog().error(e.getMessage());
			getLog().info("Task [" + this.getTaskName() + "]..." + "could not run the Uninstall process...");
		}
		
		Thread.currentThread();
		// Pauses five seconds after the uninstall attempt, before the remaining files are deleted.
		Thread.sleep(5000); 
		
		this.uninstallPlugincleanup();
		
	}
	
	
	
	/**
	 * Clears the records keyed by installID, then empties installTXT. A deletion failure becomes
	 * an Exception naming the path, which fails the task.
	 */
	void uninstallPlugincleanup() throws Exception {
		
		this.nifcleanup(this.getTaskName(), installID);
		this.vpdcleanup(this.getTaskName(), installID);
		
		getLog().info("Task [" + this.getTaskName() + "]..." + "delete any remaining files from " + installTXT + "...");
		try  {
			File lTargetDir = new File(installTXT);
			FileServices.deleteDirectoryContents(lTargetDir);
			Thread.currentThread();
			Thread.sleep(2000); 
		} catch (Exception e) {
			throw new Exception("Cannot delete: "+installTXT+" contents");
		}

	}
	
	
	
}
