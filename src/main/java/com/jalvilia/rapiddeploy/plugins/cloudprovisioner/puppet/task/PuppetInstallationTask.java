/*
 * Installs Puppet on the local machine as a deployment task. On Windows it runs a silent msiexec
 * install of the package at installPackagePath into installationDirectory, falling back to a
 * Program Files folder chosen by architecture. On Linux it installs the puppet-common package with
 * apt-get through sudo. The command runs through the platform shell and its output is logged.
 */
package com.jalvilia.rapiddeploy.plugins.cloudprovisioner.puppet.task;

import com.jalvilia.rapiddeploy.exceptions.RapidDeployException;
import com.jalvilia.rapiddeploy.orchestration.core.AbstractDeploymentTask;
import com.jalvilia.rapiddeploy.utilities.exec.LocalScriptRunner;
import com.jalvilia.rapiddeploy.utilities.os.OsUtils;

import java.util.Map;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class PuppetInstallationTask extends AbstractDeploymentTask {
	private static final Log log = LogFactory.getLog(PuppetInstallationTask.class);
	/**
	 * Written with forward slashes; they are converted to backslashes before use.
	 */
	private static final String DEFAULT_INSTALL_PATH_64 = "C:/Program Files (x86)/Puppet Labs/Puppet";
	private static final String DEFAULT_INSTALL_PATH_32 = "C:/Program Files/Puppet Labs/Puppet";
	private String installCommand = new String();
	
	@Override
	protected Log getLog() {
		return log;
	}

	@Override
	public void runTask(Map<String, Object> jobParameterMap) throws Throwable {
		Boolean installFromPuppetRepo = getValueFromScope("installFromPuppetRepo", Boolean.TRUE, true);
		String installPackagePath = getValueFromScope("installPackagePath", "", true);
		String installationDirectory = getValueFromScope("installationDirectory", "", true);

		if (isWindows()) {
			// Required only on Windows; the Linux branch installs from the package manager and
			// does not read it.
			if(StringUtils.isBlank(installPackagePath))
				throw new RapidDeployException("No Puppet installer path has been specified!");

			// Chosen from the OS architecture string: any value containing "64" selects the (x86)
			// folder.
			if (StringUtils.isEmpty(installationDirectory)){
				if (getOsArch().contains("64"))
					installationDirectory = DEFAULT_INSTALL_PATH_64;
				else
					installationDirectory = DEFAULT_INSTALL_PATH_32;
			}

			installationDirectory = FilenameUtils.separatorsToWindows(installationDirectory);
			
			// The quoted form goes into INSTALLDIR, so a path with spaces stays one msiexec
			// property value.
			installationDirectory = quoteWindowsArgument(installationDirectory);

			// For example, package C:\pkg\puppet.msi on a 64-bit machine gives msiexec /qn /i
			// "C:\pkg\puppet.msi" INSTALLDIR="C:\Program Files (x86)\Puppet Labs\Puppet".
			installCommand = "msiexec /qn /i " + quoteWindowsArgument(installPackagePath) + " INSTALLDIR=" + installationDirectory;
		} else if(isLinux()){
			if (installFromPuppetRepo){
				//TODO: handle Linux
			} 
			// -y answers apt-get's confirmation prompt, so the install runs without input.
			installCommand = "sudo apt-get install -y puppet-common";
		}

		
		String[] commands = { OsUtils.getCommandShell(),OsUtils.getCommandShellSwitch(), installCommand };
		String scriptReturnValue = LocalScriptRunner.getInstance(getMaskedPasswordLog()).run(commands, true, null, this.getArchiveRoot());
		getLog().info("Task output: "+'\n' + scriptReturnValue);
	}

	/**
	 * A double quote inside the value would end the quoted argument early, so such values are
	 * rejected rather than escaped.
	 */
	private String quoteWindowsArgument(String value) throws RapidDeployException {
		if (value.contains("\""))
			throw new RapidDeployException("Invalid Puppet installation path: " + value);
		return '"' + value + '"';
	}

}
