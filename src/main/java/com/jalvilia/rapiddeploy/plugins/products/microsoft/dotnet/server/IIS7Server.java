/*
 * Builds IIS 7 commands around appcmd.exe and serves as the base for IIS8AboveServer. Each
 * management method maps operation update to a set verb and delete to a delete verb that returns
 * at once with only the object's name. Any other value, null included, maps to an add verb, and
 * optional arguments are appended only when not blank. The site and application methods return a
 * list because a non-blank appPool adds a second command, after the main one, that assigns the
 * pool.
 */
package com.jalvilia.rapiddeploy.plugins.products.microsoft.dotnet.server;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class IIS7Server extends AbstractIISServer {

	@Override
	public String getIISBaseDir() {
		// Ends with a separator, unlike the IIS 6 directory.
		return getSystemRootPath() + "\\System32\\inetsrv\\";
	}

	@Override
	public String getStartWebSiteCommand(String webSiteName) {
		return "appcmd.exe start site \"" + webSiteName +"\"";
	}
	
	@Override
	public String getRestartWebSiteCommand(String webSiteName) {
		return "appcmd.exe stop site \"" + webSiteName +"\"" + " && appcmd.exe start site \"" + webSiteName +"\"";
	}

	@Override
	public String getStopWebSiteCommand(String webSiteName) {
		return "appcmd.exe stop site \"" + webSiteName +"\"";
	}

	@Override
	public List<String> getIISSiteManagementCommand(String sitename, String bindings, String physicalPath, String appPool, String operation, String customParams) {
		List<String> returnValue = new ArrayList<String>();

		String command = "appcmd.exe";

		if ("update".equals(operation)){
			command += " set site";
		}
		else if ("delete".equals(operation)){
			command += " delete site";
			command += " \"" + sitename +"\"";

			returnValue.add(command);

			return returnValue;
		}
		else{
			command += " add site";
		}

		// Both set and add name the site the same way, so every switch after this is shared by
		// update and create.
		command += " /site.name:\"" + sitename + "\"";

		if (StringUtils.isNotBlank(bindings)){
			command += " /bindings:http/*:" + bindings + ":";
		}

		if (StringUtils.isNotBlank(physicalPath)){
			command += " /physicalPath:\"" + physicalPath + "\"";
		}

		if (StringUtils.isNotBlank(customParams)){
			command += " " + customParams;
		}

		returnValue.add(command);
		
		if (StringUtils.isNotBlank(appPool)){
			// The trailing slash names the site's root application, so sitename Shop with appPool
			// Pool1 adds appcmd.exe set app "Shop/" /applicationPool:"Pool1".
			returnValue.add(associateAppToAppPool(sitename + "/", appPool));
		}

		return returnValue;
	}

	@Override
	public String getIISAppPoolManagementCommand(String poolname, String runtimeVersion, String pipelineMode, String operation, String customParams) {
		String command = "appcmd.exe";

		if ("update".equals(operation)){
			command += " set apppool";
			// Update selects the pool with /apppool.name while add names it with /name.
			command += " /apppool.name:\"" + poolname + "\"";
		}
		else if ("delete".equals(operation)){
			command += " delete apppool";
			command += " \"" + poolname + "\"";

			return command;
		}
		else{
			command += " add apppool";
			command += " /name:\"" + poolname + "\"";
		}

		if (StringUtils.isNotBlank(runtimeVersion)){
			command += " /managedRuntimeVersion:\"" + runtimeVersion + "\"";
		}

		if (StringUtils.isNotBlank(pipelineMode)){
			command += " /managedPipelineMode:\"" + pipelineMode + "\"";
		}

		if (StringUtils.isNotBlank(customParams)){
			command += " " + customParams;
		}

		return command;
	}

	@Override
	public List<String> getIISApplicatonManagementCommand(String sitename, String path, String physicalPath, String appPool, String operation, String customParams) {
		List<String> returnValue = new ArrayList<String>();
		
		String command = "appcmd.exe";

		if ("update".equals(operation)){
			command += " set app";
			
			command += " /site.name:\"" + sitename + "\"";
			
			if (StringUtils.isNotBlank(path)){
				// Update identifies the application by /app.name while add uses /path, both built
				// from the same path argument.
				command += " /app.name:\"" + path + "\"";
			}
		}
		else if ("delete".equals(operation)){
			command += " delete app";
			// The identifier is sitename and path joined with nothing between them, so Shop plus
			// /api gives "Shop/api"; path must carry its own leading slash for that form.
			command += " \"" + sitename + path + "\"";

			returnValue.add(command);

			return returnValue;
		}
		else{
			command += " add app";
			
			command += " /site.name:\"" + sitename + "\"";
			
			if (StringUtils.isNotBlank(path)){
				command += " /path:\"" + path + "\"";
			}
		}

		
		if (StringUtils.isNotBlank(physicalPath)){
			command += " /physicalPath:\"" + physicalPath + "\"";
		}

		if (StringUtils.isNotBlank(customParams)){
			command += " " + customParams;
		}

		returnValue.add(command);
		
		if (StringUtils.isNotBlank(appPool)){
			returnValue.add(associateAppToAppPool(sitename + path, appPool));
		}

		return returnValue;
	}

	@Override
	public String getIISVirtualDirectoryManagementCommand(String appName, String path, String physicalPath, String operation, String customParams) {
		String command = "appcmd.exe";

		if ("update".equals(operation)){
			command += " set vdir";

			command += " /app.name:\"" + appName + "\"";

			if (StringUtils.isNotBlank(path)){
				command += " /vdir.name:\"" + path + "\"";
			}
		}
		else if ("delete".equals(operation)){
			command += " delete vdir";
			// Joins appName and path directly, as the application delete does.
			command += " \"" + appName + path + "\"";

			return command;
		}
		else{
			command += " add vdir";

			command += " /app.name:\"" + appName + "\"";

			if (StringUtils.isNotBlank(path)){
				command += " /path:\"" + path + "\"";
			}
		}


		if (StringUtils.isNotBlank(physicalPath)){
			command += " /physicalPath:\"" + physicalPath + "\"";
		}

		if (StringUtils.isNotBlank(customParams)){
			command += " " + customParams;
		}

		return command;
	}

	@Override
	public String getIISObjectDuplicatedError() {
		// Returns a fixed message fragment, where IIS6Server returns null.
		return "Failed to add duplicate collection element";
	}

}
