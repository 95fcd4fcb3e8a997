/*
 * Installs the Tomcat package through the Linux package manager. runTask reads verbose, sudo
 * password, package names and an output key from task parameters, and stops with an exception on a
 * non-Linux host. It replaces blank package names with defaults and calls the inherited
 * installPackage with "install" as both the yum and apt action. Non-blank installer output is
 * stored in the job parameters under the outputParameter value.
 */
package com.jalvilia.rapiddeploy.orchestration.tasks.binary.tomcat;

import com.jalvilia.rapiddeploy.orchestration.core.AbstractLinuxInstallerTask;
import com.jalvilia.rapiddeploy.utilities.os.OsUtils;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Installation of the Tomcat package using platform specific installer.
 */
public class LinuxInstallerTask extends AbstractLinuxInstallerTask{

	private static final Log log = LogFactory.getLog(LinuxInstallerTask.class);
	
	@Override
	protected Log getLog() {
		return log;
	}
	
	/**
	 * Default names differ per package manager: yum uses "tomcat", apt uses "tomcat7".
	 */
	private static final String PACKAGE_NAME_YUM = "tomcat";
	private static final String PACKAGE_NAME_APT = "tomcat7";
	/**
	 * One action word serves both yum and apt, so it is passed twice to installPackage.
	 */
	private static final String INSTALLER_ACTION = "install";
	
	public void runTask(Map<String, Object> jobParameterMap) throws Throwable {
		// Boolean.valueOf gives false for null or any text other than "true" in any case.
		Boolean verbose = Boolean.valueOf(getTaskParameterAsString(
				"verbose"));
		String sudoPassword = getTaskParameterAsString("sudoPassword");
		String yumPackage = getTaskParameterAsString("yumPackage");
		String aptPackage = getTaskParameterAsString("aptPackage");
		String outputParameter = String.valueOf(getTaskParameterAsString("outputParameter"));
		
		if(!OsUtils.isLinux()){
			throw new Exception("Task only valid on Linux Platforms");
		}

		// A blank or missing aptPackage/yumPackage parameter falls back to the default, so "  "
		// becomes "tomcat7" for apt.
		if(StringUtils.isBlank(aptPackage)) {
			aptPackage = PACKAGE_NAME_APT;
		}
		if(StringUtils.isBlank(yumPackage)) {
			yumPackage = PACKAGE_NAME_YUM;
		}

		String output = new String();

		output = installPackage(yumPackage, aptPackage, INSTALLER_ACTION, INSTALLER_ACTION, sudoPassword, verbose);

		// Blank output leaves the job parameters unchanged.
		if(StringUtils.isNotBlank(output)) {
			getJobParams().put(outputParameter, output);
		}

	}

	@Override
	public List<String> getParamsIgnoredInReplacement() {
		// outputParameter's value is used as a job-parameter key, and it is listed here as ignored
		// in replacement.
		return Arrays.asList("outputParameter");
	}

}
