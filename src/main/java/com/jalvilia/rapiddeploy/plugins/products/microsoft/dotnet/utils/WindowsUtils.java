package com.jalvilia.rapiddeploy.plugins.products.microsoft.dotnet.utils;

import com.jalvilia.rapiddeploy.exceptions.RapidDeployBusinessException;

public class WindowsUtils {
	
	/**
	 * Returns command for installing exe and msi packages with silent options
	 * 
	 * @param packageRelativePath	The location of the package file
	 * @param extension			File with supported extension in exe and msi
	 * @param attributes		The additional attributes for the installation
	 * @return					
	 * @throws RapidDeployBusinessException 
	 */
	public static String getInstallPackageCommand(String packageRelativePath,
							String extension,
							String attributes) throws  RapidDeployBusinessException {
		
		String command;
		
		// The extension is matched case-sensitively and without a dot, so "EXE", ".exe" or null
		// fall through to the exception.
		if ("exe".equals(extension)) {
			// /qn and the attributes go inside the quoted /v argument, e.g. "setup.exe" with "A=1"
			// gives setup.exe /s /v"/qn A=1".
			command = packageRelativePath + " /s /v\"/qn " + attributes + "\"" ;
		} else if ("msi".equals(extension)) {
			// For example, "pkg.msi" with "A=1" gives msiexec /qn /i pkg.msi A=1.
			command = "msiexec /qn /i " + packageRelativePath + " " + attributes;	
		} else {
			throw new RapidDeployBusinessException("Not supported package extension!");
		}
			
		return command;
	}	
	
	/**
	 * Returns command for uninstalling exe and msi packages with silent options
	 * 
	 * @param packageRelativePath	The location of the package file
	 * @param extension			File with supported extension in exe and msi
	 * @return					
	 * @throws RapidDeployBusinessException 
	 */
	public static String getUninstallPackageCommand(String packageRelativePath, String extension)
			throws RapidDeployBusinessException{
		String command;
		
		if ("exe".equals(extension)) {
			command = packageRelativePath + " /x /v\"/qn\"" ;
		} else if ("msi".equals(extension)) {
			command = "msiexec /qn /uninstall " + packageRelativePath;
		} else {
			throw new RapidDeployBusinessException("Not supported package extension!");
		}
		 
		return command;		
	}	
	
	/**
	 * Returns the ASP NET Registration IIS command
	 * 
	 * @return
	 */
	public static String getASPRegIISCommand(){
		return "C:\\Windows\\Microsoft.NET\\Framework64\\v4.0.30319\\aspnet_regiis.exe";
	}
	
	/**
	 * Returns the command allowing the given program through the Windows firewall
	 */
	public static String enableProgramThroughFirewall(String programPath, String programName){
		// The path and name are quoted so values containing spaces stay single arguments.
		String command = "netsh firewall add allowedprogram \"" 
					+ programPath + "\" \"" + programName
					+ "\" ENABLE";
		
		return command;		
	}

}
