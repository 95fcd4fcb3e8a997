/*
 * Installs the packages named by the nginx, mysql and php task parameters on Linux through the
 * inherited installPackage, which takes a yum package name, an apt package name, a yum action and
 * an apt action for each step. runTask reads every name from the task parameters and first runs
 * the update action. It then sends epel-release on the yum side, and installs nginx, MySQL and PHP
 * in that order. The text from each step is joined into one job parameter.
 */
package com.jalvilia.rapiddeploy.orchestration.tasks.unix;

import com.jalvilia.rapiddeploy.orchestration.core.AbstractLinuxInstallerTask;
import com.jalvilia.rapiddeploy.utilities.os.OsUtils;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class LEMPInstallerTask extends AbstractLinuxInstallerTask {
	private static final Log log = LogFactory.getLog(LEMPInstallerTask.class);
	private static final String INSTALLER_ACTION = "install";
	private static final String UPDATE_ACTION = "update";
	private static final String EPEL_NAME = "epel-release";

	@Override
	protected Log getLog() {
		return log;
	}
	
	/**
	 * Each package name is required for both yum and apt, so one task definition works with either
	 * package manager; sudoPassword and verbose are read but are not listed as required.
	 */
	public LEMPInstallerTask() {
		this.getRequiredTaskParams().add("outputParameter");
		this.getRequiredTaskParams().add("phpPackageYum");
		this.getRequiredTaskParams().add("mysqlPackageYum");
		this.getRequiredTaskParams().add("nginxPackageYum");
		this.getRequiredTaskParams().add("phpPackageApt");
		this.getRequiredTaskParams().add("mysqlPackageApt");
		this.getRequiredTaskParams().add("nginxPackageApt");
	}

	@SuppressWarnings("unused")
	@Override
	public void runTask(Map<String, Object> jobParameterMap) throws Throwable {		
		// Boolean.valueOf gives false for a missing value or for anything other than "true" in any
		// letter case.
		Boolean verbose = Boolean.valueOf(this.getTaskParameterAsString("verbose"));
		String sudoPassword = this.getTaskParameterAsString("sudoPassword");		
		String phpPackageYum = this.getTaskParameterAsString("phpPackageYum");
		String mysqlPackageYum = this.getTaskParameterAsString("mysqlPackageYum");
		String nginxPackageYum = this.getTaskParameterAsString("nginxPackageYum");
		String phpPackageApt = this.getTaskParameterAsString("phpPackageApt");
		String mysqlPackageApt = this.getTaskParameterAsString("mysqlPackageApt");
		String nginxPackageApt = this.getTaskParameterAsString("nginxPackageApt");
		// String.valueOf turns a missing value into the text "null", which then becomes the job
		// parameter key.
		String outputParameter = String.valueOf(this.getTaskParameterAsString("outputParameter"));  

		
		// The platform check comes after the parameter reads, so on other platforms it throws
		// before any package command runs.
		if (!OsUtils.isLinux()) {
			throw new Exception("Task only valid on Linux Platforms");
		}
	
		StringBuffer commandOutput = new StringBuffer();
		
		String output = new String();

		// Empty package names go with the update action for both managers, and this step runs
		// before any install.
		output = installPackage("", "", UPDATE_ACTION, UPDATE_ACTION, sudoPassword, verbose);
		commandOutput.append(output);	
		
		// epel-release is sent only on the yum side; the apt name is empty and the apt action is
		// null.
		output = installPackage(EPEL_NAME, "", INSTALLER_ACTION, null, sudoPassword, verbose);
		commandOutput.append(output);	
		
		output = installPackage(nginxPackageYum, nginxPackageApt, INSTALLER_ACTION, INSTALLER_ACTION, sudoPassword, verbose);
		commandOutput.append(output);
		
		output = installPackage(mysqlPackageYum, mysqlPackageApt, INSTALLER_ACTION, INSTALLER_ACTION, sudoPassword, verbose);
		commandOutput.append(output);
		
		output = installPackage(phpPackageYum, phpPackageApt, INSTALLER_ACTION, INSTALLER_ACTION, sudoPassword, verbose);		
		commandOutput.append(output);
		
		// Output is stored only when the joined text holds more than whitespace; otherwise the job
		// parameter is left unset.
		if (StringUtils.isNotBlank(commandOutput.toString())) {
			this.getJobParams().put(outputParameter, commandOutput.toString());
		}
	}
	
	/**
	 * Keeps outputParameter out of variable replacement, so its value is used as the literal name
	 * of the result job parameter.
	 */
	public List<String> getParamsIgnoredInReplacement() {
		return Arrays.asList(new String[] {"outputParameter"});
	}
}
