package com.jalvilia.rapiddeploy.plugins.products.microsoft.dotnet.utils;

import com.jalvilia.rapiddeploy.utilities.os.OsUtils;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class MsDeployUtils {	
	private static String uninstallCommand = "msiexec /uninstall INSTALLFILE /qn /norestart";	
	private static String installCommand = "msiexec /i INSTALLFILE ADDLOCAL=ALL /qn /norestart";
	private static Boolean isIIS6 = OsUtils.isOsWindowsServer2003();
	
	/**
	 * Generates the base sync command
	 * 
	 * @param srcObject		Source object
	 * @param srcObjectName	Source object name
	 * @param sourceParams	Additional source params
	 * @param targetObject	Target object
	 * @param targetObjectName	Target object name
	 * @param targetParams	Additional target params
	 * @return				The base sync command
	 */
	private static String getBaseSyncCommand(String srcObject, String srcObjectName, String sourceParams,
												String targetObject, String targetObjectName, String targetParams){
		String command = "msdeploy.exe -verb:sync -source:" + srcObject;
		
		if( StringUtils.isNotBlank(srcObjectName)){
			command += "=\"" + srcObjectName + "\"";
		}
		
		if( StringUtils.isNotBlank(sourceParams) ){
			command += sourceParams;
		}
		
		command += " -dest:" + targetObject;		
					
		if( StringUtils.isNotBlank(targetObjectName) ){
			command += "=\"" + targetObjectName + "\"";			
		}
		
		if( StringUtils.isNotBlank(targetParams) ){
			command += targetParams;			
		}		
		
		return command;
	}
	
	/**
	 * Generates the Application sync command
	 * 
	 * @param sourceObject
	 * @param targetObject
	 * @param destComputerName
	 * @param userName
	 * @param password
	 * @param enableLinks
	 * @param disableLinks
	 * @param doNotDelete
	 * @return
	 */
	public static String getSynchronizeCommand(String sourceObject, String targetObject, String destComputerName,
			String userName, String password, List<String> enableLinks, List<String> disableLinks, boolean doNotDelete){

		String command = "";
		
		if( isIIS6 ){			
			command = getBaseSyncCommand("metakey", sourceObject, null, "metakey", targetObject, null);
		} else {
			command = getBaseSyncCommand("apphostconfig", sourceObject, null, "apphostconfig", targetObject, null);
		}
		
		command += getRemoteComputerDetails(destComputerName, userName, password);
		command += generateLinkExtensionString(true, enableLinks);
		command += generateLinkExtensionString(false, disableLinks);
		command += addDoNotDeleteRule(doNotDelete);
		
		return command;
	}
	
	/**
	 * Generates the Server sync command
	 * 
	 * @param destComputerName
	 * @param userName
	 * @param password
	 * @param enableLinks
	 * @param disableLinks
	 * @param doNotDelete
	 * @return
	 */
	public static String getSynchronizeServerCommand(String destComputerName,
			String userName, String password, List<String> enableLinks, List<String> disableLinks, boolean doNotDelete){
		
		String webServer = isIIS6 ? "webserver60" : "webserver";
		String command = getBaseSyncCommand(webServer, null, null, webServer, null, null);		
		command += getRemoteComputerDetails(destComputerName, userName, password);
		command += generateLinkExtensionString(true, enableLinks);
		command += generateLinkExtensionString(false, disableLinks);
		command += addDoNotDeleteRule(doNotDelete);
		
		return command;
	}
	
	/**
	 * Generates the TargetSafeSave sync command
	 * 
	 * @param sourceObject
	 * @param sourceObjectName
	 * @param backupPath
	 * @param computerName
	 * @param username
	 * @param password
	 * @return
	 */
	public static String getTargetSafeSaveCommand(String sourceObject, String sourceObjectName, String backupPath,
			String computerName, String username, String password) {

		String targetMachine = getRemoteComputerDetails(computerName, username, password);		
		String command = getBaseSyncCommand(sourceObject, sourceObjectName, targetMachine, 
				"package", backupPath, targetMachine + addDefaultPassword(null));

		return command;
	}
	
	/**
	 * Generates the FileContent sync command
	 * 
	 * @param source
	 * @param target
	 * @param destComputerName
	 * @param userName
	 * @param password
	 * @param doNotDelete
	 * @return
	 */
	public static String getFileContentSynchronizeCommand(String source, String target, 
			String destComputerName, String userName, String password, boolean doNotDelete) {
		
		String command = getBaseSyncCommand("contentpath", source, null, "contentpath", target, null);
		command += getRemoteComputerDetails(destComputerName, userName, password);
		command += addDoNotDeleteRule(doNotDelete);

		return command;
	}

	/**
	 * Generates the Snapshot backup/backup server snapshot command
	 * 
	 * @param objectName
	 * @param backupServer
	 * @param snapshotPath
	 * @param computerName
	 * @param userName
	 * @param password
	 * @param enableLinks
	 * @param disableLinks
	 * @return
	 */
	public static String getCreateSnapshotCommand(String objectName, Boolean backupServer, String snapshotPath,
				String computerName, String userName, String password, List<String> enableLinks, List<String> disableLinks) {
		
		String command = "";
		
		if( backupServer ){
			String webServer = isIIS6 ? "webserver60" : "webserver";
			command = getBaseSyncCommand(webServer, null, getRemoteComputerDetails(computerName, userName, password),
					"package", snapshotPath, addDefaultPassword(null));
		}
		else {
			String webServerObject = isIIS6 ? "metakey" : "apphostconfig";
			command = getBaseSyncCommand(webServerObject, objectName, getRemoteComputerDetails(computerName, userName, password),
					"package", snapshotPath, addDefaultPassword(null));
		}

		command += generateLinkExtensionString(true, enableLinks);
		command += generateLinkExtensionString(false, disableLinks);
		
		return command;
	}

	/**
	 * Generates the ROllback from snapshot command
	 * 
	 * @param snapshotPath
	 * @param computerName
	 * @param userName
	 * @param password
	 * @param doNotDelete
	 * @return
	 */
	public static String getRestoreSnapshotCommand(String snapshotPath, String computerName, 
			String userName, String password, boolean doNotDelete) {
		String command = getBaseSyncCommand("package", snapshotPath, addDefaultPassword(null), "auto", null, null);
		command += getRemoteComputerDetails(computerName, userName, password);
		command += addDoNotDeleteRule(doNotDelete);

		return command;
	}
	
	/**
	 * Get the command for the installation of msdeploy in a remote server.
	 * 
	 * @param installFilePath The path where the installation setup file is located.
	 * @param port The port for msdeploy communication.
	 * @param remotePath The remote path for msdeploy communication.
	 * @return The command.
	 */
	public static String getInstallcommand(final String installFilePath, 
										final Integer port, final String remotePath){
		
		String command = installCommand.replace("INSTALLFILE", installFilePath);
		
		if( port != null && StringUtils.isNotBlank(remotePath) ) {
			command += " LISTENURL=http://+:" + port + "/" + remotePath + "/";
		}
		
		return command;
	}
	
	/**
	 * Get the command for the uninstall of msdeploy in a remote server.
	 * 
	 * @param installFilePath The path where the installation setup file is located.
	 * @return The command.
	 */
	public static String getUninstallcommand(final String installFilePath){
		
		return uninstallCommand.replace("INSTALLFILE", installFilePath);
	}
	
	/**
	 * Returns the command for starting the Web Deployment remote agent service
	 * 
	 * @return
	 */
	public static String getStartRemoteAgentCommand() { 
		return "net start msdepsvc";
	}
	
	/**
	 * Returns the command for stopping the Web Deployment remote agent service
	 * 
	 * @return
	 */
	public static String getStopRemoteAgentCommand() { 
		return "net stop msdepsvc";
	}
	
	/**
	 * Builds the msdeploy command with the given link extensions.
	 * 
	 * @param enable true if the enable links are specified, otherwise, false.
	 * @param extensions The link extension list
	 * @return the built msdeploy command text for enable/diable link extensions
	 */	
	private static String generateLinkExtensionString(boolean enable,  List<String> extensions){
		String msdeploySwitch = enable ? " -enableLink:" : " -disableLink:";
		String returnValue = "";			
		for (String linkExtension : extensions) {
			returnValue += msdeploySwitch + linkExtension + " ";
		}
		return returnValue;
	}
	
	/**
	 * Add the do not delete rule to MsDeploy
	 * 
	 * @param enabled
	 * @return
	 */
	public static String addDoNotDeleteRule(Boolean enabled ) {				
		return enabled ? " -enableRule:DoNotDeleteRule" : "";
	}
	
	private static String addDefaultPassword(String pass) {
		return ",encryptPassword=\"" + (pass == null ? "password" : pass) + "\"";
	}
	
	/**
	 * Returns the remote computer details
	 *    
	 * @param computername
	 * @param user
	 * @param password
	 */
	private static String getRemoteComputerDetails(String computername, String user, String password) {

		String remoteComputerDetails = "";
	    if (StringUtils.isNotBlank(computername)) {
	    	
	    	remoteComputerDetails = ",computername=\"" + computername + "\"";

	        if (StringUtils.isNotBlank(user) && StringUtils.isNotBlank(password)) {
	        	remoteComputerDetails += ",username=\"" + user + "\",password=\"" + password + "\"";
	        }
	    }

	    return remoteComputerDetails;
	}	
}
