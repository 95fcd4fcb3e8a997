/*
 * Builds a single "shutdown" command and runs it through the platform command shell on Windows,
 * throwing on any other platform. The reboot flag chooses -r over -s, and the force flag adds -f;
 * both flags are looked up with FALSE as the fallback.
 */
package com.jalvilia.rapiddeploy.orchestration.tasks.win;

import com.jalvilia.rapiddeploy.orchestration.core.AbstractDeploymentTask;
import com.jalvilia.rapiddeploy.utilities.exec.LocalScriptRunner;
import com.jalvilia.rapiddeploy.utilities.os.OsUtils;

import java.util.ArrayList;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ShutdownTask extends AbstractDeploymentTask {

	private static final Log log = LogFactory.getLog(ShutdownTask.class);

	@Override
	protected Log getLog() {
		return log;
	}

	public void runTask(Map<String, Object> jobParameterMap) throws Throwable {
		
		Boolean reboot = this.getValueFromScope("reboot", Boolean.FALSE, false);
		Boolean force = this.getValueFromScope("force", Boolean.FALSE, true);

		if (!this.isWindows()) {
			throw new Exception("Task only valid on Windows Platforms");
		}
		
		getLog().info ("Task [ " + this.getTaskName() + " ]...Initiating Shutdown reboot                : " + reboot + "...");

		ArrayList<String> commandExtension = new ArrayList<String>();

		
		StringBuffer commandString = new StringBuffer ("shutdown");

		commandExtension.add (OsUtils.getCommandShell());
		commandExtension.add (OsUtils.getCommandShellSwitch());

		// The mode and force switches are joined into one string passed after the shell switch,
		// e.g. reboot true and force true give "shutdown -r -f", and reboot false without force
		// gives "shutdown -s".
		commandString.append (reboot.booleanValue() == false ? " -s" : " -r");

		if (force) {
			commandString.append (" -f");
		}

		commandExtension.add (commandString.toString());
		
		LocalScriptRunner.getInstance(this.getMaskedPasswordLog()).run (commandExtension.toArray(new String[commandExtension.size()]),
				true, null, this.getArchiveRoot(), "Shutting down..");

	}

}
