/*
 * Deletes a local user account on Linux, macOS or AIX by building one platform-specific shell
 * command and running it through LocalScriptRunner. runTask returns with a warning on Windows and
 * requires a non-empty username. It puts any base class sudo prefix first, then appends userdel
 * -fr, a dscl delete of /Users/<name>, or rmuser. When no platform matched, the command stays
 * empty and the task returns with a warning. Otherwise any non-blank output is stored under the
 * name held in outputParameter.
 */
package com.jalvilia.rapiddeploy.orchestration.tasks.unix;

import com.jalvilia.rapiddeploy.orchestration.core.AbstractDeploymentTask;
import com.jalvilia.rapiddeploy.utilities.exec.LocalScriptRunner;
import com.jalvilia.rapiddeploy.utilities.os.OsUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DeleteUserTask extends AbstractDeploymentTask {

	private static final Log log = LogFactory.getLog(DeleteUserTask.class);

	@Override
	protected Log getLog() {
		return log;
	}

	public DeleteUserTask() {
		getRequiredTaskParams().add("username");
		getRequiredTaskParams().add("outputParameter");
	}

	@Override
	public void runTask(Map<String, Object> jobParameterMap) throws Throwable {

		if (!hasRequiredTaskParams())
			;

		// Windows ends the task with a warning and no exception.
		if (OsUtils.isWindows()) {
			log.warn("Not running the delete user task on a windows platform");
			return;
		}

		String username = getTaskParameterAsString("username");
		String sudoPassword = getTaskParameterAsString("sudoPassword");
		String outputParameter = String.valueOf(getTaskParameterAsString("outputParameter"));

		if (StringUtils.isEmpty(username))
			throw new Exception("The username parameter may not be empty.");

		ArrayList<String> argsArray = new ArrayList<String>();
		StringBuffer commandString = new StringBuffer();

		commandString = super.setSudoForNonRootUser(commandString, sudoPassword);

		if (OsUtils.isLinux()) {
			commandString.append(OsUtils.getUnixExistsPath("userdel"));
			// With userdel, -f forces removal and -r also removes the user's home directory and
			// mail spool.
			commandString.append(" -fr ");
			commandString.append(shellQuote(username));
		}
		if (OsUtils.isMac()) {
			commandString.append(OsUtils.getUnixExistsPath("dscl"));
			// dscl takes the user as part of a record path, so /Users/'app' reaches dscl as
			// /Users/app once the shell removes the quotes.
			commandString.append(" . -delete /Users/");
			commandString.append(shellQuote(username));
		}
		if (OsUtils.isAix()) {
			commandString.append(OsUtils.getUnixExistsPath("rmuser"));
			commandString.append(" ");
			commandString.append(shellQuote(username));
		}
		// The command is still empty here only if no platform branch matched and no prefix was
		// added; that case ends with a warning.
		if (StringUtils.isBlank(commandString.toString())) {
			log.warn("Not running the delete user task on unsupported platform");
			return;
		}

		argsArray.add(OsUtils.getCommandShell());
		argsArray.add(OsUtils.getCommandShellSwitch());
		argsArray.add(commandString.toString());

		String commandOutput = LocalScriptRunner.getInstance(getMaskedPasswordLog()).runEscapeResponse(
				argsArray.toArray(new String[argsArray.size()]), true, sudoEnvironment(null, sudoPassword), getArchiveRoot(), null);

		// The output is stored only when it is non-blank.
		if (StringUtils.isNotBlank(commandOutput)) {
			this.getJobParams().put(outputParameter, commandOutput);
		}

	}

	/**
	 * Single-quotes the value, turning each quote inside it into '\'' so that names with quotes
	 * stay one shell word. Null or empty input is returned as is.
	 */
	private static String shellQuote(String value) {
		if (StringUtils.isEmpty(value))
			return value;
		return "'" + value.replace("'", "'\\''") + "'";
	}

	@Override
	public List<String> getParamsIgnoredInReplacement() {
		return Arrays.asList("outputParameter");
	}

}
