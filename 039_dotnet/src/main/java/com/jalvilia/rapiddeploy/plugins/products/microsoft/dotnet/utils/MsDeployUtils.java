package com.jalvilia.rapiddeploy.plugins.products.microsoft.dotnet.utils;

import com.jalvilia.rapiddeploy.utilities.os.OsUtils;

import java.util.List;

import org.apache.commons.lang.StringUtils;

public class MsDeployUtils {

    /**
     * INSTALLFILE is a placeholder replaced with the package path; /qn runs without UI and
     * /norestart stops an automatic reboot.
     */
    private static String uninstallCommand = "msiexec /uninstall INSTALLFILE /qn /norestart";
    private static String installCommand = "msiexec /i INSTALLFILE ADDLOCAL=ALL /qn /norestart";
    /**
     * Evaluated once at class load; on Windows Server 2003 the IIS 6 providers (metakey,
     * webserver60) are used instead of apphostconfig and webserver.
     */
    private static Boolean isIIS6 = OsUtils.isOsWindowsServer2003();    

    /**
     * Generates the base command to Synchronize IIS instances or Snapshots
     * @param srcObject
     * @param srcObjectName
     * @param sourceParams
     * @param targetObject
     * @param targetObjectName
     * @param targetParams
     * @return base Synchronization command
     */
    private static String getBaseSyncCommand(String srcObject, String srcObjectName, String sourceParams, String targetObject, String targetObjectName, String targetParams) {
        // Names are wrapped in quotes, while extra params are appended with no separator, so they
        // must begin with a comma, e.g. ",computername=\"x\"".
        String command = "msdeploy.exe -verb:sync -source:" + srcObject;
        if(StringUtils.isNotBlank(srcObjectName)) {
            command += "=\"" + srcObjectName + "\"";
        }
        if(StringUtils.isNotBlank(sourceParams)) {
            command += sourceParams;
        }
        // Source and destination may take different providers, such as a named object into
        // "package".
        command += " -dest:" + targetObject;
        if(StringUtils.isNotBlank(targetObjectName)) {
            command += "=\"" + targetObjectName + "\"";
        }
        if(StringUtils.isNotBlank(targetParams)) {
            command += targetParams;
        }
        return command;
    }

    public static String getSynchronizeCommand(String sourceObject, String targetObject, String destComputerName, String userName, String password, List<String> enableLinks, List<String> disableLinks, boolean doNotDelete) {

		String command;    	
		
    	//Check the PLATFORM and uses the core provider if based on a IIS 6 platform
    	if (isIIS6) {
    		command = getBaseSyncCommand("metakey", sourceObject, null, "metakey", targetObject, null);
    	}else {
    		command = getBaseSyncCommand("apphostconfig", sourceObject, null, "apphostconfig", targetObject, null);
    	}
    	// Remote details attach to the destination only, since they follow "-dest:".
    	command += getRemoteComputerDetails(destComputerName, userName, password);
    	// Both link lists must be non-null; an empty list adds nothing.
    	command += generateLinkExtensionString(true, enableLinks);
    	command += generateLinkExtensionString(false, disableLinks);
		command += addDoNotDeleteRule(doNotDelete);

		return command;	
	}
    
    /**
     * Generates the Command to Synchronize the whole IIS WebServer
     * @param destComputerName
     * @param userName
     * @param password
     * @param enableLinks
     * @param disableLinks
     * @param doNotDelete
     * @return synchronize server command
     */
    public static String getSynchronizeServerCommand(String destComputerName, String userName, String password, List<String> enableLinks, List<String> disableLinks, boolean doNotDelete) {
        // Syncs the whole server, so no object name is passed.
        String webServer = isIIS6 ? "webserver60" : "webserver";
        String command = getBaseSyncCommand(webServer, null, null, webServer, null, null);
        command += getRemoteComputerDetails(destComputerName, userName, password);
        command += generateLinkExtensionString(true, enableLinks);
        command += generateLinkExtensionString(false, disableLinks);
        command += addDoNotDeleteRule(doNotDelete);
        return command;
    }

    /**
     * Generates the Command to Synchronize IIS settings into files
     * @param sourceObject
     * @param sourceObjectName
     * @param backupPath
     * @param computerName
     * @param username
     * @param password
     * @return synchronize command
     */
    public static String getTargetSafeSaveCommand(String sourceObject, String sourceObjectName, String backupPath, String computerName, String username, String password) {
        String targetMachine = getRemoteComputerDetails(computerName, username, password);
        // The remote details go on the source and also on the package destination, which gets a
        // fixed encryptPassword as well.
        String command = getBaseSyncCommand(sourceObject, sourceObjectName, targetMachine, "package", backupPath, (targetMachine + addDefaultPassword(null)));
        return command;
    }
    
    /**
     * Generates the command to Sync two different paths with each others
     * @param source
     * @param target
     * @param destComputerName
     * @param userName
     * @param password
     * @param doNotDelete
     * @return copy command
     */
    public static String getFileContentSynchronizeCommand(String source, String target, String destComputerName, String userName, String password, boolean doNotDelete) {
        String command = getBaseSyncCommand("contentpath", source, null, "contentpath", target, null);
        command += getRemoteComputerDetails(destComputerName, userName, password);
        command += addDoNotDeleteRule(doNotDelete);
        return command;
    }
    
    /**
     * Generates the command to Create a new Snapshot of the whole Web server or just a IIS Object
     * @param objectName
     * @param backupServer
     * @param snapshotPath
     * @param computerName
     * @param userName
     * @param password
     * @return create snapshot command
     */
    public static String getCreateSnapshotCommand(String objectName, Boolean backupServer, String snapshotPath, String computerName, String userName, String password, List<String> enableLinks, List<String> disableLinks) {
        String command;
        // backupServer is unboxed here, so a null value throws a NullPointerException.
        if(backupServer) {
            String webServer = isIIS6 ? "webserver60" : "webserver";
            command = getBaseSyncCommand(webServer, null, getRemoteComputerDetails(computerName, userName, password), "package", snapshotPath, addDefaultPassword(null));
        } else {
            String webServerObject = isIIS6 ? "metakey" : "apphostconfig";
            command = getBaseSyncCommand(webServerObject, objectName, getRemoteComputerDetails(computerName, userName, password), "package", snapshotPath, addDefaultPassword(null));
        }
        command += generateLinkExtensionString(true, enableLinks);
        command += generateLinkExtensionString(false, disableLinks);
        return command;
    }
    
    /**
     * Generates the Command to copy the snapshot to a Remote Computer
     * @param snapshotPath
     * @param computerName
     * @param userName
     * @param password
     * @param doNotDelete
     * @return synchronize Remote snapshot command
     */
    public static String getRestoreSnapshotCommand(String snapshotPath, String computerName, String userName, String password, boolean doNotDelete) {
        // The "auto" destination lets msdeploy pick providers matching the package, and the same
        // encryptPassword as at creation is needed to read it.
        String command = getBaseSyncCommand("package", snapshotPath, addDefaultPassword(null), "auto", null, null);
        command += getRemoteComputerDetails(computerName, userName, password);
        command += addDoNotDeleteRule(doNotDelete);
        return command;
    }
    
    /**
     * Generates the command to Remote Install the Web Deploy Provider
     * @param installFilePath
     * @param port
     * @param remotePath
     */
    public static String getInstallcommand(String installFilePath, Integer port, String remotePath) {
        String command = installCommand.replace("INSTALLFILE", installFilePath);
        if(port != null && StringUtils.isNotBlank(remotePath)) {
            command += " LISTENURL=http://+:" + port + "/" + remotePath + "/";
        }
        return command;
    }
    
    /**
     * Generates the Remote Uninstall Command
     * @param installFilePath
     */
    public static String getUninstallcommand(String installFilePath) {
        // A null path makes replace throw a NullPointerException.
        return uninstallCommand.replace("INSTALLFILE", installFilePath);
    }
    
    /**
     * Start/stop the Remote agent
     */
    public static String getStartRemoteAgentCommand() {
        return "net start msdepsvc";
    }
    
    public static String getStopRemoteAgentCommand() {
        return "net stop msdepsvc";
    }
    
    /**
     * Generates the string for Enable or Disable a List of object type providers
     * @param enable
     * @param extensions
     */
    private static String generateLinkExtensionString(boolean enable, List<String> extensions) {
		// Every entry is followed by a trailing space, so the result for a non-empty list ends
		// with a space.
		String msdeploySwitch = (enable) ? (" -enableLink:") : (" -disableLink:");
		String returnValue = "";
		for (String linkExtension : extensions) {
			returnValue+= msdeploySwitch + linkExtension + " ";
		}
		return returnValue;
	}
    
    /**
     * Generate the Do Not Delete Rule
     * @param doNotDelete
     */
	public static String addDoNotDeleteRule(Boolean doNotDelete) {
		// Called with a primitive boolean it never sees null; a null Boolean would throw on
		// unboxing.
		return doNotDelete ? (" -enableRule:DoNotDeleteRule") : "";
	}

	/**
	 * Add Default password to a MsDeploy commandline
	 * @param pass
	 */
	private static String addDefaultPassword(String pass) { 
		// A null pass uses the fixed value "password", so snapshots created and restored here
		// share that key.
		return ",encryptPassword=\"" + (pass == null ? "password" : pass) + "\"";
	}

	/**
	 * Generates the remote computer details string for a MsDeploy commandline
	 * @param computername
	 * @param user
	 * @param password
	 */
	private static String getRemoteComputerDetails(String computername, String user, String password) {

		String remoteComputerDetails = "";
		// Without a computer name nothing is added and the operation runs locally.
		if (StringUtils.isNotBlank(computername)) {
			remoteComputerDetails = ",computername=\"" + computername + "\"";
			// Credentials are added only when both user and password are non-blank; otherwise just
			// the computer name is sent.
			if (StringUtils.isNotBlank(user) && StringUtils.isNotBlank(password)) {
				remoteComputerDetails+= ",username=\"" + user + "\",password=\"" + password + "\"";
			}
		}
		return remoteComputerDetails;
	}
}
