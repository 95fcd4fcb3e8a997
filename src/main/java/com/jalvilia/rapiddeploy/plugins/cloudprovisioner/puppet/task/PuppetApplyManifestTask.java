/*
 * Runs "puppet apply" on a manifest as a deployment task by building one command string and
 * handing it to the platform shell. The manifest path and installation directory come from the
 * task scope. On Windows the command calls puppet.bat under the installation directory; on Linux
 * it runs puppet through sudo. quoteArgument quotes the manifest for the target OS, and the shell
 * output is logged at info level.
 */
package com.jalvilia.rapiddeploy.plugins.cloudprovisioner.puppet.task;

import com.jalvilia.rapiddeploy.exceptions.RapidDeployException;
import com.jalvilia.rapiddeploy.orchestration.core.AbstractDeploymentTask;
import com.jalvilia.rapiddeploy.utilities.exec.LocalScriptRunner;
import com.jalvilia.rapiddeploy.utilities.io.FileServices;
import com.jalvilia.rapiddeploy.utilities.os.OsUtils;

import java.io.File;
import java.util.Map;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class PuppetApplyManifestTask extends AbstractDeploymentTask {
	private static final Log log = LogFactory.getLog(PuppetApplyManifestTask.class);
	private static final String DEFAULT_INSTALL_PATH_64 = "C:\\Program Files (x86)\\Puppet Labs\\Puppet";
	private static final String DEFAULT_INSTALL_PATH_32 = "C:\\Program Files\\Puppet Labs\\Puppet";
	/**
	 * Holds the most recently built command; runTask sets it only on Windows or Linux.
	 */
	private String applyCommand = new String();
	

	@Override
	protected Log getLog() {
		return log;
	}

	@Override
	public void runTask(Map<String, Object> jobParameterMap) throws Throwable {
		String manifestRelativePath = getValueFromScope("manifestRelativePath", "", true);
		// When the scope has no value, the 32-bit default is used; the architecture check below
		// only handles an empty value.
		String installationDirectory = getValueFromScope("installationDirectory", DEFAULT_INSTALL_PATH_32, true);
		
		// Blank covers null, empty and whitespace-only paths, and each of these stops the task
		// before any command is built.
		if(StringUtils.isBlank(manifestRelativePath))
			throw new RapidDeployException("No Puppet manifest has been specified!");
		
		if (isWindows()) {
			if (StringUtils.isEmpty(installationDirectory)){
				if (getOsArch().contains("64"))
					installationDirectory = DEFAULT_INSTALL_PATH_64;
				else
					installationDirectory = DEFAULT_INSTALL_PATH_32;
			}
			
			String puppetCmd = installationDirectory  + sep + "bin" + sep + "puppet.bat";
			// Converts forward slashes from the scope into backslashes, which the "Program Files\"
			// replacement below depends on.
			puppetCmd = FilenameUtils.separatorsToWindows(puppetCmd);
			// Rewrites the default "Program Files\" path to the x86 folder on 64-bit Windows;
			// any other path is kept as given.
			if (installationDirectory.equals(DEFAULT_INSTALL_PATH_32) && getOsArch().contains("64"))
				puppetCmd = puppetCmd.replace("Program Files\\", "Program Files (x86)\\");			
			// Default install paths contain spaces, so such paths go through FileServices before
			// they are placed on the command line.
			if (puppetCmd.contains(" "))
				puppetCmd = FileServices.getAbsolutePathWithScapedSpaces(new File(puppetCmd));
			
			// For example, manifest site.pp gives <puppet.bat path> apply "site.pp".
			applyCommand = puppetCmd + " apply " + quoteArgument(manifestRelativePath);

		} else if(isLinux()){
			// Relies on puppet being on the PATH; the installation directory is not used here.
			applyCommand = "sudo puppet apply " + quoteArgument(manifestRelativePath);
		}

		
		// The whole command goes to the shell as one argument after its switch, so the shell
		// splits it into words, which is why the manifest is quoted.
		String[] command = { OsUtils.getCommandShell(),OsUtils.getCommandShellSwitch(), applyCommand};
		String scriptReturnValue = LocalScriptRunner.getInstance(getMaskedPasswordLog()).run(command, true, null, this.getArchiveRoot());
		getLog().info("Task output: "+ '\n' + scriptReturnValue);
	}

	/**
	 * A double quote cannot be escaped inside a Windows quoted argument, so such a path is
	 * rejected. Elsewhere the value is wrapped in single quotes and each embedded quote is closed,
	 * escaped and reopened; for example, a'b becomes 'a'\''b'.
	 */
	private String quoteArgument(String value) throws RapidDeployException {
		if (isWindows()) {
			if (value.contains("\""))
				throw new RapidDeployException("Invalid Puppet manifest path: " + value);
			return '"' + value + '"';
		}
		return "'" + value.replace("'", "'\\''") + "'";
	}

}
