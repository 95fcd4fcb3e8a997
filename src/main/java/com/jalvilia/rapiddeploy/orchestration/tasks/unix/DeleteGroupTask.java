/*
 * Deletes a local group on Linux, macOS or AIX by building one platform-specific shell command and
 * running it through LocalScriptRunner. runTask returns with a warning on Windows and requires a
 * non-empty group name. It puts any base class sudo prefix first, then appends groupdel, a dscl
 * delete of /Groups/<name>, or rmgroup. When no platform matched, the command stays empty and the
 * task returns with a warning. Otherwise any non-blank output is stored under the name held in
 * outputParameter.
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

public class DeleteGroupTask extends AbstractDeploymentTask {

	private static final Log log = LogFactory.getLog(DeleteGroupTask.class);

	@Override
	protected Log getLog() {
		return log;
	}

	public DeleteGroupTask() {
		getRequiredTaskParams().add("group");
		getRequiredTaskParams().add("outputParameter");
	}

	@Override
	public void runTask(Map<String, Object> jobParameterMap) throws Throwable {

		if (!hasRequiredTaskParams())
			;

		// Windows ends the task with a warning and no exception.
		if (OsUtils.isWindows()) {
			log.warn("Not running the delete group task on a windows platform");
			return;
		}

		String group = getTaskParameterAsString("group");
		String sudoPassword = getTaskParameterAsString("sudoPassword");
		String outputParameter = String.valueOf(getTaskParameterAsString("outputParameter"));

		if (StringUtils.isEmpty(group))
			throw new Exception("The group parameter may not be empty.");

		ArrayList<String> argsArray = new ArrayList<String>();
		StringBuffer commandString = new StringBuffer();

		// The platform command is appended after whatever sudo prefix the base class returns.
		commandString = super.setSudoForNonRootUser(commandString, sudoPassword);

		if (OsUtils.isLinux()) {
			commandString.append(OsUtils.getUnixExistsPath("groupdel"));
			commandString.append(" ");
			commandString.append(shellQuote(group));
		}
		if (OsUtils.isMac()) {
			commandString.append(OsUtils.getUnixExistsPath("dscl"));
			// dscl takes the group as part of a record path, so /Groups/'staff' reaches dscl as
			// /Groups/staff once the shell removes the quotes.
			commandString.append(" . -delete /Groups/");
			commandString.append(shellQuote(group));
		}
		if (OsUtils.isAix()) {
			commandString.append(OsUtils.getUnixExistsPath("rmgroup"));
			commandString.append(" ");
			commandString.append(shellQuote(group));
		}
		// The command is still empty here only if no platform branch matched and no prefix was
		// added; that case ends with a warning instead of running an empty command.
		if (StringUtils.isBlank(commandString.toString())) {
			log.warn("Not running the delete group task on unsupported platform");
			return;
		}

		argsArray.add(OsUtils.getCommandShell());
		argsArray.add(OsUtils.getCommandShellSwitch());
		argsArray.add(commandString.toString());

		String commandOutput = LocalScriptRunner.getInstance(getMaskedPasswordLog()).runEscapeResponse(
				argsArray.toArray(new String[argsArray.size()]), true, sudoEnvironment(null, sudoPassword), getArchiveRoot(), null);

		// The output is stored only when it is non-blank, so the job parameter is left unset when
		// the command prints nothing.
		if (StringUtils.isNotBlank(commandOutput)) {
			this.getJobParams().put(outputParameter, commandOutput);
		}

	}

	/**
	 * Single-quotes the value for the shell, turning each quote inside it into '\'' so it cannot
	 * close the quoting early. Null or empty input is returned as is.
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
