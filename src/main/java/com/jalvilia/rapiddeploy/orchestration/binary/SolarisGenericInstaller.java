/*
 * Configures the shared installer base class for Solaris packages by handing it the pkgadd command
 * and its switches in the constructor. The install, uninstall and lookup overrides below return
 * null or have empty bodies.
 */
package com.jalvilia.rapiddeploy.orchestration.binary;

import com.jalvilia.rapiddeploy.exceptions.CommandExecutionException;
import com.jalvilia.rapiddeploy.exceptions.CommandInvocationException;

import java.util.Map;

public class SolarisGenericInstaller extends AbstractGenericInstaller {
	
	/**
	 * The -n flag (non-interactive pkgadd) is carried inside the executable string itself rather
	 * than set through a separate switch setter.
	 */
	private static final String EXECUTABLE_PATH = "pkgadd -n";
	private static final String UNINSTALL_SWITCH = "-e";
	private static final String INSTALL_SWITCH = "-d";
	private static final String ROOT_PATH_SWITCH = "-R";
	private static final String PATCH_SWITCH = "";
	private static final String SILENT_INSTALL_FILE_SWITCH = "";

	/**
	 * Each setter stores one value in AbstractGenericInstaller: -d as the install switch, -e as
	 * the uninstall switch and -R as the root path switch.
	 */
	public SolarisGenericInstaller() {
		setExecutable(EXECUTABLE_PATH);
		setUninstallSwitch(UNINSTALL_SWITCH);
		setInstallSwitch(INSTALL_SWITCH);
		setUpdateSwitch(PATCH_SWITCH);
		setRootPathSwitch(ROOT_PATH_SWITCH);
		setSilentInstallFileSwitch(SILENT_INSTALL_FILE_SWITCH);
	}

	@Override
	public String installPackages(Map<String, String> params) throws Exception,
			CommandExecutionException, CommandInvocationException {
		return null;
	}

	@Override
	public void uninstallPackages(Map<String, String> params)
			throws CommandExecutionException, CommandInvocationException {
	}

	@Override
	public String getAbsolutePackagePath(Map<String, String> params) {
		return null;
	}

	@Override
	public void uninstallWMQUsingInstallerPath(String installerPath,
			Map<String, String> params) throws Exception {
	}

	@Override
	public void addPackageArguments(String packageName) {
	}

	@Override
	public SystemsAdministerable getAdministrator() {
		return null;
	}

	@Override
	public String getPackages(Map<String, String> params, Boolean install) {
		return null;
	}

}
