/*
 * Removes the packages named by the nginx, mysql and php task parameters on Linux. It follows the
 * installer task's pattern but has no update or epel-release step. Each call to the inherited
 * installPackage passes the yum name, the apt name, the yum action erase and the apt action
 * remove. The outputs are joined in call order and stored under the job parameter named by
 * outputParameter.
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

public class LEMPUnInstallerTask extends AbstractLinuxInstallerTask {
	private static final Log log = LogFactory.getLog(LEMPUnInstallerTask.class);
	/**
	 * yum takes erase while apt takes remove, so the two actions are kept as separate constants.
	 */
	private static final String INSTALLER_ACTION_YUM = "erase";
	private static final String INSTALLER_ACTION_APT = "remove";

	@Override
	protected Log getLog() {
		return log;
	}
	
	/**
	 * Both the yum and the apt name are required for every package, so one definition works with
	 * either manager.
	 */
	public LEMPUnInstallerTask() {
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
		Boolean verbose = Boolean.valueOf(this.getTaskParameterAsString("verbose"));
		String sudoPassword = this.getTaskParameterAsString("sudoPassword");		
		String phpPackageYum = this.getTaskParameterAsString("phpPackageYum");
		String mysqlPackageYum = this.getTaskParameterAsString("mysqlPackageYum");
		String nginxPackageYum = this.getTaskParameterAsString("nginxPackageYum");
		String phpPackageApt = this.getTaskParameterAsString("phpPackageApt");
		String mysqlPackageApt = this.getTaskParameterAsString("mysqlPackageApt");
		String nginxPackageApt = this.getTaskParameterAsString("nginxPackageApt");
		// A missing value becomes the text "null" through String.valueOf and is then used as the
		// key.
		String outputParameter = String.valueOf(this.getTaskParameterAsString("outputParameter"));  

		
		if (!OsUtils.isLinux()) {
			throw new Exception("Task only valid on Linux Platforms");
		}
	
		StringBuffer commandOutput = new StringBuffer();
		
		String output = new String();
		
		// Removal order is nginx, then MySQL, then PHP; if a call throws, the later removals do
		// not run and nothing is stored.
		output = installPackage(nginxPackageYum, nginxPackageApt, INSTALLER_ACTION_YUM, INSTALLER_ACTION_APT, sudoPassword, verbose);
		commandOutput.append(output);
		
		output = installPackage(mysqlPackageYum, mysqlPackageApt, INSTALLER_ACTION_YUM, INSTALLER_ACTION_APT, sudoPassword, verbose);
		commandOutput.append(output);
		
		output = installPackage(phpPackageYum, phpPackageApt, INSTALLER_ACTION_YUM, INSTALLER_ACTION_APT, sudoPassword, verbose);		
		commandOutput.append(output);
		
		// Nothing is stored when the joined output is blank.
		if (StringUtils.isNotBlank(commandOutput.toString())) {
			this.getJobParams().put(outputParameter, commandOutput.toString());
		}
	}
	
	/**
	 * outputParameter is excluded from variable replacement, so its value names the result
	 * parameter literally.
	 */
	public List<String> getParamsIgnoredInReplacement() {
		return Arrays.asList(new String[] {"outputParameter"});
	}
}
