/*
 * Uninstalls an IHS installation at installPath. getResourceList fills the fields, runTask checks
 * the user, and uninstallIHS removes any fixpack, the update installer and the base install, in
 * that order. A failure in those uninstall steps is logged instead of thrown, so the file cleanup
 * still runs. Only a failed directory deletion ends the task with an exception.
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
 UninstallIHSTask is a class configured as a WLE Task to uninstall an IHS Server
 installation.
*/


public class UninstallIHSTask extends AbstractWebSphereBinaryTask {
		
	private static final Log log = LogFactory.getLog(UninstallIHSTask.class);

	private String UserName;
	private String osType;
	private String installPath;
	/**
	 * Identifies the install to nifcleanup and vpdcleanup.
	 */
	private String installID;
	private String userID;
	private boolean overrideUser;
	private String installTXT;
	
	public UninstallIHSTask(){
		getRequiredTaskParams().add("installPath");
	}

	
	
	@Override
	protected Log getLog() {
		return log;
	}

	

	public void runTask(Map<String, Object> jobParameterMap) throws Throwable {
		
		getResourceList();
		
		getLog().info("Task [" + this.getTaskName() + "]..." + "Target OS is " + osType + "(" + this.getOsName() + ")");
		// A user mismatch is fatal unless overrideUser is true.
		if(false == userNameMatchesResourceUserIDOrRoot(UserName,userID)) {
			if (!overrideUser) {
				throw new Exception("IHS Server should be uninstalled as user: "+userID+", not user: "+UserName);
			} else {
				getLog().info("Task [" + this.getTaskName() + "]..." + "override the default " + userID + " user...");
			}		
		}
								
		uninstallIHS();
		
	}  

	
	
	
	void getResourceList() throws Exception {
		
		if (!hasRequiredTaskParams()){
			getLog().error("Task [" + this.getTaskName() + "]..." + "FAILED..." + "With the following exception.");
			throw new Exception("Not all required parameters have been provided to this task.");
		}
	
		installPath = getValueFromScope("installPath","", false);

		installTXT = new String(installPath);
		installTXT = checkPath(installTXT);

		String tmpString;
		String[] pPath = installPath.split("/");

		tmpString = getTaskParameterAsString("installID");
		if (tmpString!=null && (!tmpString.equals(""))){
			installID = new String(tmpString);
		} else {
			// With no installID given, the last "/" segment of installPath is used. String.split
			// drops trailing empty strings, so both /opt/web/ihs70 and /opt/web/ihs70/ give ihs70.
			installID = pPath[pPath.length-1];
		}
		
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

			
		
	void uninstallIHS() throws Exception {
		
		String runCmd;

		try {
			String installedVersion = this.checkInstalledVersion(this.getTaskName(), installTXT+sep+"properties"+sep+"version"+sep+"IHS.product",true);
		    String [] versionNumber = installedVersion.split("\\.");
			Integer currentFixPack = Integer.valueOf(versionNumber[3]);
	        if (currentFixPack > 0 ) {
	        	uninstallFixpack(this.getTaskName(), installTXT, installedVersion, tmpLocation, PID, osType);
			}
	            
	        uninstallUpdateInstaller(this.getTaskName(),installTXT,osType);

	        getLog().info("Task [" + this.getTaskName() + "]..." + "uninstall the base IHS install...");
	        // On Windows the uninstaller is pointed at the install's own java/jre through
	        // -is:javahome.
	        if (isWindows()) {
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
		// Pauses five seconds after the uninstall attempt, before cleanup deletes files.
		Thread.sleep(5000); 
		
		this.uninstallIHScleanup();
		
	}
	
	
	
	/**
	 * Clears the records keyed by installID, then empties installTXT. A deletion failure is
	 * rethrown as an Exception naming the path, which fails the task.
	 */
	void uninstallIHScleanup() throws Exception {
		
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
