/*
 * Stops a JBoss server by running jboss-cli against the configured controller with the :shutdown
 * operation, as a State whose execute returns null. The command line is put together the same way
 * as in the running check. It holds the script under the JBoss home bin directory, the controller
 * host:port, the credentials, --connect and then the operation, with the nohup or Windows START
 * prefix in front. Stopping counts as successful only when the output contains the success outcome
 * text. Any other result raises RapidDeployException carrying the output, and the closing debug
 * banner is written in both cases.
 */
package com.jalvilia.rapiddeploy.plugins.products.rh.jboss.all.cli;

import com.jalvilia.rapiddeploy.exceptions.RapidDeployException;
import com.jalvilia.rapiddeploy.plugins.products.rh.jboss.all.domain.State;
import com.jalvilia.rapiddeploy.plugins.products.rh.jboss.all.domain.StateValues;
import com.jalvilia.rapiddeploy.utilities.exec.LocalScriptRunner;
import com.jalvilia.rapiddeploy.utilities.os.OsUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class StopJBossServer implements State {

	private final StateValues stateValues;

	private static final Log log = LogFactory.getLog(StopJBossServer.class);

	public StopJBossServer(StateValues stateValues) {
		this.stateValues = stateValues;
	}

	@Override
	public State execute() {
		if (log.isDebugEnabled()) {
			log.debug("\n\n******************************************"
					+ "\t START: STOP JBOSS RUNNING"
					+ "\t******************************************\n");
		}

		log.info("About to stop the server on host '"
				+ stateValues.getServerInfo().getHostAddress().getHostName()
				+ ":" + stateValues.getServerInfo().getPort() + "'....");

		// The JBoss home File is concatenated in its string form, so a relative home gives a
		// relative bin path here.
		String startingDir = FilenameUtils
				.separatorsToUnix(stateValues.getServerInfo().getJbossHome()
						+ OsUtils.getFileSep() + "bin");

		ArrayList<String> commandExtension = new ArrayList<String>();
		String exitString = "Press any key to continue . . .";
		// The password is turned into a String with new String(...) before the --password= prefix
		// is added, and the log mask below uses the same form.
		List<String> scriptArgs = Arrays.asList(startingDir
				+ FilenameUtils.separatorsToUnix(OsUtils.getFileSep())
				+ "jboss-cli."
				+ OsUtils.getScriptExtension(),
				"--controller="
				+ stateValues.getServerInfo().getHostAddress().getHostName()
				+ ":"
				+ stateValues.getServerInfo().getPort(),
				"--user=" + stateValues.getServerInfo().getUsername(),
				"--password="
				+ new String(stateValues.getServerInfo().getPassword()),
				"--connect", ":shutdown");
		// The platform prefix is added before the script arguments, so the script runs under nohup
		// or through the shell's START /MIN /B.
		if (!OsUtils.isWindows()) {
			commandExtension
					.add(OsUtils.getUnixExecutablePath("nohup"));
		} else {
			commandExtension.addAll(Arrays.asList(OsUtils.getCommandShell(),
					OsUtils.getCommandShellSwitch(), "START", "/MIN", "/B"));
		}
		commandExtension.addAll(scriptArgs);

		if (log.isDebugEnabled()) {
			log.debug("Running in directory: " + startingDir);
			log.debug("With a exit string of : " + exitString);
			// the password is masked so it does not end up in the log
			log.debug("Running Command and Args: "
					+ String.join(" ", scriptArgs).replace("--password="
							+ new String(stateValues.getServerInfo().getPassword()),
							"--password=****"));
		}

		try {
			String output = LocalScriptRunner
					.getInstance(log)
					.run(commandExtension
							.toArray(new String[commandExtension.size()]),
							true, null, startingDir,
							"Press any key to continue . . .");

			// The check is a plain substring match on the JBoss outcome text. A null output raises
			// NullPointerException here, and the catch below wraps it.
			if (!output.contains("\"outcome\" => \"success\"")) {
				log.error("JBoss server on host '"
						+ stateValues.getServerInfo().getHostAddress()
								.getHostName() + ":"
						+ stateValues.getServerInfo().getPort()
						+ "' failed to stop with error: " + output);
				throw new RapidDeployException("JBoss erver on host '"
						+ stateValues.getServerInfo().getHostAddress()
								.getHostName() + ":"
						+ stateValues.getServerInfo().getPort()
						+ "' failed to stop with error: " + output);
			}

			log.info("The server on host '"
					+ stateValues.getServerInfo().getHostAddress()
							.getHostName() + ":"
					+ stateValues.getServerInfo().getPort() + "' is now stopped.");
		} catch (Exception e) {
            // Rethrowing as is keeps the failed-stop exception from being logged a second time and
            // wrapped again.
            if ( e instanceof RapidDeployException ) {
                throw (RapidDeployException) e;
            }
			log.error("Error stopping JBoss Server due to error: "
					+ e.getMessage(), e);
			throw new RapidDeployException(e);
		} finally {
			if (log.isDebugEnabled()) {
				log.debug("\n\n******************************************"
						+ "\t END: STOP JBOSS RUNNING"
						+ "\t******************************************\n");
			}
		}
		// Only a successful stop reaches this line, and it returns null instead of a next state.
		return null;
	}

}
