/*
 * Installs the Chef client on the local machine as a deployment task and then runs "chef-solo -v".
 * On Windows it runs msiexec silently against an installer path read from the task scope, and that
 * path is required. Other systems run a downloaded install script under sudo. The two steps are
 * chained with && in one shell command, so the version check runs only if the install step
 * succeeds. The output is logged.
 */
package com.jalvilia.rapiddeploy.plugins.cloudprovisioner.chef.task;

import com.jalvilia.rapiddeploy.exceptions.RapidDeployException;
import com.jalvilia.rapiddeploy.orchestration.core.AbstractDeploymentTask;
import com.jalvilia.rapiddeploy.utilities.exec.LocalScriptRunner;
import com.jalvilia.rapiddeploy.utilities.os.OsUtils;

import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class InstallChefSolo extends AbstractDeploymentTask {

	private static final Log log = LogFactory.getLog(InstallChefSolo.class);
	private final String installCommandWindows = "msiexec /i @@INSTALLER@@ /qn /norestart";
	private final String installCommandLinuxOrMac = "sudo true && curl -L https://www.opscode.com/chef/install.sh | sudo bash";

	@Override
	protected Log getLog() {

		return log;
	}

	public void runTask(Map<String, Object> jobParameterMap) throws Throwable {

		String installerPath = getValueFromScope("installPackagePath", "", true);

        // The path is only checked on Windows, since the other command needs no installer package.
        if (isWindows() && StringUtils.isBlank(installerPath)){
            throw new RapidDeployException("No Chef Client installer package path has been specified!");
        }

		String script;
        if (isWindows()){
            script = installCommandWindows.replace("@@INSTALLER@@",installerPath);
        }
        else
            script = installCommandLinuxOrMac;

        String getChefVersion = "chef-solo -v";

		// The shell, its command switch and the single combined command string make up the
		// argument array, so the shell itself interprets the && chaining.
		String[] commands = new String[3];

		commands[0] = OsUtils.getCommandShell();
		commands[1] = OsUtils.getCommandShellSwitch();
        commands[2] = script + " && " + getChefVersion;

        // Execute commands locally
		String scriptReturnValue = LocalScriptRunner.getInstance(getMaskedPasswordLog()).run(commands, true, null, getArchiveRoot());
		// The combined output of install and version check is logged in one entry.
		getLog().info("Task output: \n" + scriptReturnValue);
	}
}
