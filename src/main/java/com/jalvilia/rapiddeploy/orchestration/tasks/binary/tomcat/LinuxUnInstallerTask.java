/*
 * Removes the Tomcat package through the Linux package manager. runTask reads verbose, sudo
 * password, package names and an output key, and throws on a non-Linux host. It substitutes
 * default package names when blank and calls the inherited installPackage with each manager's
 * removal verb. Non-blank output from the package manager is saved in the job parameters under the
 * outputParameter value.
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

public class LinuxUnInstallerTask extends AbstractLinuxInstallerTask{
	
	private static final Log log = LogFactory.getLog(LinuxUnInstallerTask.class);
	
	@Override
	protected Log getLog() {
		return log;
	}
	
	private static final String PACKAGE_NAME_YUM = "tomcat";
	private static final String PACKAGE_NAME_APT = "tomcat7";
	/**
	 * Removal verbs differ: yum takes "erase" and apt takes "remove", so both are passed
	 * separately.
	 */
	private static final String INSTALLER_ACTION_YUM = "erase";
	private static final String INSTALLER_ACTION_APT = "remove";
	
	public void runTask(Map<String, Object> jobParameterMap) throws Throwable {
		// Null or anything but "true" (case-insensitive) yields false.
		Boolean verbose = Boolean.valueOf(getTaskParameterAsString(
				"verbose"));
		String sudoPassword = getTaskParameterAsString("sudoPassword");
		String yumPackage = getTaskParameterAsString("yumPackage");
		String aptPackage = getTaskParameterAsString("aptPackage");
		String outputParameter = String.valueOf(getTaskParameterAsString("outputParameter"));
		
		if(!OsUtils.isLinux()){
			throw new Exception("Task only valid on Linux Platforms");
		}

		// Blank package parameters fall back to "tomcat7" for apt and "tomcat" for yum.
		if(StringUtils.isBlank(aptPackage)) {
			aptPackage = PACKAGE_NAME_APT;
		}
		if(StringUtils.isBlank(yumPackage)) {
			yumPackage = PACKAGE_NAME_YUM;
		}

		String output = new String();

		// installPackage receives yum values first, then apt values, then sudo password and
		// verbosity.
		output = installPackage(yumPackage, aptPackage, INSTALLER_ACTION_YUM, INSTALLER_ACTION_APT, sudoPassword, verbose);
		
		// Nothing is written to the job parameters when the output is blank.
		if(StringUtils.isNotBlank(output)) {
			getJobParams().put(outputParameter, output);
		}

	}

	@Override
	public List<String> getParamsIgnoredInReplacement() {
		// The outputParameter value is used as a key, and it is excluded from parameter
		// replacement.
		return Arrays.asList("outputParameter");
	}

}
