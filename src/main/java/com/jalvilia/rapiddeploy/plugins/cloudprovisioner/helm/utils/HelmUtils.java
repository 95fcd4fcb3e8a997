/*
 * Finds the helm executable, places its path in front of a command's arguments and runs the result
 * locally from the user's home directory, returning the response text. HelmTask subclasses reach
 * this through AbstractHelmTask.run.
 */
package com.jalvilia.rapiddeploy.plugins.cloudprovisioner.helm.utils;

import com.jalvilia.rapiddeploy.exceptions.CommandExecutionException;
import com.jalvilia.rapiddeploy.exceptions.CommandInvocationException;
import com.jalvilia.rapiddeploy.exceptions.RapidDeployException;
import com.jalvilia.rapiddeploy.utilities.command.Command;
import com.jalvilia.rapiddeploy.utilities.exec.ArgumentListBuilder;
import com.jalvilia.rapiddeploy.utilities.exec.LocalScriptRunner;
import com.jalvilia.rapiddeploy.utilities.os.OsUtils;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class HelmUtils {

	private static final Log log = LogFactory.getLog(HelmUtils.class);
	private static final String HELM_COMMAND = "helm";

	/**
	 * Method to find the helm executable and run the helm command
	 * @param command
	 * @param scriptRunnerLog
	 * @return
	 * @throws CommandExecutionException
	 * @throws CommandInvocationException
	 * @throws Exception
	 */
	public String run(Command command, Log scriptRunnerLog) throws CommandExecutionException, CommandInvocationException, Exception {
		String helmCmd = OsUtils.getUnixExecutablePath(HELM_COMMAND);
		// This check comes before the argument check, so a missing helm binary fails even for a
		// command with nothing to run.
		if (StringUtils.isBlank(helmCmd)) {
			throw new RapidDeployException("Could not find the helm executable on this server. Is Helm installed?");
		}
		// A command with no arguments returns "Nothing run" without starting any process.
		if (command.getArguments() == null) {
			return "Nothing run";
		}
		// Helm runs with the user's home as its working directory, whatever the current directory
		// is.
		String startingDir = OsUtils.getUserHome();
		// The helm path goes first, so arguments [list] become [<helm path>, list].
		ArgumentListBuilder cmd = command.getArguments().clone().prepend(helmCmd);
		String result = LocalScriptRunner.getInstance(scriptRunnerLog).runEscapeResponse(cmd.toCommandArray(), true, command.getEnvironmentVariables(), startingDir, null);
		// The guard avoids building the long result string when debug logging is off.
		if (log.isDebugEnabled()) { 
			log.debug("Command Result: " + result);
		}
		return result;
	}
}
