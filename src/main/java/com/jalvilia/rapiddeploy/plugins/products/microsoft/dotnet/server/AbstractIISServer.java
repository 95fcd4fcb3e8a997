/*
 * Builds Windows command strings for IIS: turning features on and off, starting, stopping and
 * restarting sites, and managing sites, application pools, applications and virtual directories.
 * getServerInstance picks a subclass from the commons-lang3 SystemUtils operating-system flags,
 * and callers then ask that instance for strings; nothing here runs them. The defaults here build
 * one PKGMGR.EXE feature command and the iisreset.exe commands, while subclasses supply the
 * per-object commands. No instance state is kept, so one instance can serve any number of calls.
 */
package com.jalvilia.rapiddeploy.plugins.products.microsoft.dotnet.server;

import com.jalvilia.rapiddeploy.exceptions.RapidDeployException;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.SystemUtils;

public abstract class AbstractIISServer {

	/**
	 * Names of optional Windows features tied to IIS, WAS and .NET, in the form the feature
	 * commands below take as module names.
	 */
	public static final String[] ALL_MODULES = 
			new String[]{"IIS-WebServerRole", "IIS-WebServer", "IIS-CommonHttpFeatures", "IIS-StaticContent", "IIS-DefaultDocument", "IIS-DirectoryBrowsing",
						 "IIS-HttpErrors", "IIS-HttpRedirect", "IIS-ApplicationDevelopment", "IIS-ASP", "IIS-CGI", "IIS-ISAPIExtensions", 
						 "IIS-ISAPIFilter", "IIS-ServerSideIncludes", "IIS-HealthAndDiagnostics", "IIS-HttpLogging", "IIS-LoggingLibraries",
						 "IIS-RequestMonitor", "IIS-HttpTracing", "IIS-CustomLogging", "IIS-ODBCLogging", "IIS-Security", "IIS-BasicAuthentication",
						 "IIS-WindowsAuthentication", "IIS-DigestAuthentication", "IIS-ClientCertificateMappingAuthentication",
						 "IIS-IISCertificateMappingAuthentication", "IIS-URLAuthorization", "IIS-RequestFiltering", "IIS-IPSecurity",
						 "IIS-Performance", "IIS-HttpCompressionStatic", "IIS-HttpCompressionDynamic", "IIS-WebServerManagementTools", 
						 "IIS-ManagementScriptingTools", "IIS-IIS6ManagementCompatibility", "IIS-Metabase", "IIS-WMICompatibility",
						 "IIS-LegacyScripts", "WAS-WindowsActivationService", "WAS-ProcessModel", "IIS-FTPServer", "IIS-FTPSvc", 
						 "IIS-FTPExtensibility", "IIS-WebDAV" , "IIS-ASPNET", "IIS-NetFxExtensibility", "WAS-NetFxEnvironment", 
						 "WAS-ConfigurationAPI", "IIS-ManagementService"};

	/**
	 * The flags are checked in order: the listed older releases throw, 2003 gets IIS6Server, and
	 * Vista, 2008 and 7 get IIS7Server. Every other system, including one that is not Windows at
	 * all, falls through to IIS8AboveServer.
	 */
	public static AbstractIISServer getServerInstance() {
		if (SystemUtils.IS_OS_WINDOWS_95 || SystemUtils.IS_OS_WINDOWS_98 || SystemUtils.IS_OS_WINDOWS_NT || SystemUtils.IS_OS_WINDOWS_2000 || SystemUtils.IS_OS_WINDOWS_ME || SystemUtils.IS_OS_WINDOWS_XP  )
			throw new RapidDeployException("OS [" + SystemUtils.OS_NAME + "] version not supported!");
		else if (SystemUtils.IS_OS_WINDOWS_2003)
			return new IIS6Server();
		else if (SystemUtils.IS_OS_WINDOWS_VISTA || SystemUtils.IS_OS_WINDOWS_2008 || SystemUtils.IS_OS_WINDOWS_7)
			return new IIS7Server();
		else
			return new IIS8AboveServer();

	}

	public abstract String getIISBaseDir();

	/**
	 * Returns an empty list when modules is null or empty, and otherwise exactly one command.
	 * Blank entries are skipped and the others are trimmed and each followed by a semicolon, so
	 * {"IIS-WebServer", " ", " IIS-ASP "} with notRestart true and no custom params gives
	 * PKGMGR.EXE /norestart /iu:IIS-WebServer;IIS-ASP;.
	 */
	public List<String> getInstallCommands(String[] modules, String customParams, boolean notRestart){
		List<String> cmds = new ArrayList<String>();

		if (modules!=null && modules.length>0){
			StringBuilder cmd = new StringBuilder();

			cmd.append("PKGMGR.EXE");

			if (notRestart)
				cmd.append(" /norestart");

			if (modules!=null && modules.length>0){

				cmd.append(" /iu:");

				for (String module : modules) {
					if (StringUtils.isNotBlank(module))
						cmd.append(module.trim()).append(";");
				}
			}

			if (StringUtils.isNotBlank(customParams))
				cmd.append(" ").append(customParams);

			cmds.add(cmd.toString());
		}

		return cmds;
	}

	/**
	 * Mirrors getInstallCommands with /uu: in place of /iu:, so the same input yields the same
	 * single command with only that switch changed.
	 */
	public List<String> getUninstallCommands(String[] modules, String customParams, boolean notRestart) {
		List<String> cmds = new ArrayList<String>();

		if (modules!=null && modules.length>0){
			//Commands on 2003 and 2008
			//pkgmgr /uu:IIS-BasicAuthentication /norestart

			StringBuilder cmd = new StringBuilder();

			cmd.append("PKGMGR.EXE");

			if (notRestart)
				cmd.append(" /norestart");

			if (modules!=null && modules.length>0){

				cmd.append(" /uu:");

				for (String module : modules) {
					if (StringUtils.isNotBlank(module))
						cmd.append(module.trim()).append(";");
				}
			}

			if (StringUtils.isNotBlank(customParams))
				cmd.append(" ").append(customParams);

			cmds.add(cmd.toString());
		}

		return cmds;
	}

	public abstract String getStartWebSiteCommand(String webSiteName);

	/**
	 * The all-site commands call iisreset.exe and act on the whole IIS service, so every subclass
	 * shares them and supplies only its own per-site variants.
	 */
	public String getStartAllWebSitesCommand(){
		return "iisreset.exe /start";
	}

	public abstract String getRestartWebSiteCommand(String webSiteName);

	public String getRestartAllWebSitesCommand(){
		return "iisreset.exe /noforce";
	}

	public abstract String getStopWebSiteCommand(String webSiteName);

	public String getStopAllWebSitesCommand(){
		return "iisreset.exe /stop";
	}

	public abstract List<String> getIISSiteManagementCommand(String sitename, String bindings, String physicalPath, String appPool, String operation, String customParams);

	public abstract String getIISAppPoolManagementCommand(String poolname, String runtimeVersion, String pipelineMode, String operation, String customParams);

	public abstract List<String> getIISApplicatonManagementCommand(String sitename, String path, String physicalPath, String appPool, String operation, String customParams);

	public abstract String getIISVirtualDirectoryManagementCommand(String appName, String path, String physicalPath, String operation, String customParams);

	public abstract String getIISObjectDuplicatedError();

	/**
	 * Wraps both names in double quotes so that names with spaces stay single arguments;
	 * IIS7Server appends this after its site and application commands.
	 */
	protected static String associateAppToAppPool(String appName, String appPoolName) {
		return "appcmd.exe set app \"" + appName + "\" /applicationPool:\"" + appPoolName + "\"";
	}

	/**
	 * Reads the SystemRoot environment variable; System.getenv returns null when it is not set.
	 */
	protected static String getSystemRootPath() {
		return System.getenv("SystemRoot");
	}

}
