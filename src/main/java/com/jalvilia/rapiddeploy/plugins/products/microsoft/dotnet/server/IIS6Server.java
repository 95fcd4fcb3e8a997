/*
 * Builds IIS 6 commands for Windows Server 2003 from the iisweb.vbs, iisvdir.vbs and adsutil.vbs
 * scripts, run through cscript. The site and pool methods reject update, handle delete on its own
 * path and treat any other operation value, null included, as create. Application management
 * always throws.
 */
package com.jalvilia.rapiddeploy.plugins.products.microsoft.dotnet.server;

import com.jalvilia.rapiddeploy.exceptions.RapidDeployException;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class IIS6Server extends AbstractIISServer {

	@Override
	public String getIISBaseDir() {
		return getSystemRootPath() + "\\System32";
	}

	@Override
	public String getStartWebSiteCommand(String webSiteName) {
		return "cscript.exe iisweb.vbs /start \"" + webSiteName +"\"";
	}
	
	@Override
	public String getRestartWebSiteCommand(String webSiteName) {
		// Joined with &&, so under cmd.exe the start runs only if the stop succeeds.
		return "cscript.exe iisweb.vbs /stop \"" + webSiteName +"\"" + " && cscript.exe iisweb.vbs /start \"" + webSiteName +"\"";

	}

	@Override
	public String getStopWebSiteCommand(String webSiteName) {
		return "cscript.exe iisweb.vbs /stop \"" + webSiteName +"\"";
	}

	@Override
	public List<String> getIISSiteManagementCommand(String sitename, String bindings, String physicalPath, String appPool, String operation, String customParams) {
		// Delete returns early with just the site name, so the pool, bindings and custom
		// parameters apply only to create. For sitename Shop, physicalPath C:\web and appPool
		// Pool1 the result is cscript.exe iisweb.vbs /create "C:\web" "Shop" /ap Pool1.
		List<String> returnValue = new ArrayList<String>();
		String command = "cscript.exe iisweb.vbs ";
		
		if ("update".equals(operation)){
			throw new RapidDeployException("Site Management: Update operation is not supported in IIS 6!");
		}
		else if ("delete".equals(operation)){
			command += "/delete";
			command += " \"" + sitename +"\"";
			
			returnValue.add(command);
			
			return returnValue;
		}
		else{
			command += "/create ";
			
			command += "\"" + physicalPath + "\" \"" + sitename + "\"";
		}
		
		if (StringUtils.isNotBlank(appPool)){
			command += " /ap " + appPool;
		}
		
		if (StringUtils.isNotBlank(bindings)){
			command += " /b " + bindings;
		}
		
		if (StringUtils.isNotBlank(customParams)){
			command += " " + customParams;
		}
		
		returnValue.add(command);
		
		return returnValue;
	}

	@Override
	public String getIISAppPoolManagementCommand(String poolname, String runtimeVersion, String pipelineMode, String operation, String customParams) {
		// The adsutil.vbs script is given by an absolute path under C:\Inetpub, unlike the bare
		// script names used by the other methods of this class.
		String command = "cscript C:\\Inetpub\\AdminScripts\\adsutil.vbs";
		
		if ("update".equals(operation)){
			throw new RapidDeployException("Application Pool Management: Update operation is not supported in IIS 6!");
		}
		else if ("delete".equals(operation)){
			command += " delete";
			command += "  w3svc\\AppPools\\" + poolname;	
		}
		else{
			command += " create";
			command += "  w3svc\\AppPools\\" + poolname + " IISApplicationPool";	
		}
		
		if (StringUtils.isNotBlank(customParams)){
			command += " " + customParams;
		}
		
		return command;
	}

	@Override
	public List<String> getIISApplicatonManagementCommand(String sitename, String path, String physicalPath, String appPool, String operation, String customParams) {
		throw new RapidDeployException("Application Management is not supported in IIS 6!");
	}

	@Override
	public String getIISVirtualDirectoryManagementCommand(String appName, String path, String physicalPath, String operation, String customParams) {
		// Only the first leading slash is dropped, so /images becomes images and a delete for
		// appName Site targets "Site\images".
		if (StringUtils.isNotBlank(path) && path.startsWith("/")){
			path = path.replaceFirst("/", "");
		}
		
		String command = "cscript.exe iisvdir.vbs";
		
		// Custom parameters are appended only on the create branch.
		if ("delete".equals(operation)){
			command += " /delete \"" + appName + "\\" + path + "\"";
		}
		else{
			command += " /create \"" + appName + "\" \"" + path + "\" \"" + physicalPath + "\"";
			
			if (StringUtils.isNotBlank(customParams)){
				command += " " + customParams;
			}
		}
		
		return command;
	}

	@Override
	public String getIISObjectDuplicatedError() {
		//We don't have a parsing for windows Server 2003!
		return null;
	}

}
