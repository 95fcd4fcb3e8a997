/*
 * Controls a service on Linux by building one shell command for either the service tool or
 * systemctl and running it locally through LocalScriptRunner. runTask reads the action, service
 * name and service type, and finds the tool's path. It puts the base class sudo prefix in front
 * when that applies, then orders the quoted arguments to suit the tool. Any non-blank output is
 * stored in the job parameter named by outputParameter. The nested enum maps each accepted type
 * name to its command, and shellQuote wraps each user value before it enters the shell string.
 */
package com.jalvilia.rapiddeploy.orchestration.tasks.unix;

import com.jalvilia.rapiddeploy.exceptions.RapidDeployException;
import com.jalvilia.rapiddeploy.orchestration.core.AbstractDeploymentTask;
import com.jalvilia.rapiddeploy.utilities.exec.LocalScriptRunner;
import com.jalvilia.rapiddeploy.utilities.os.OsUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ControlServiceTask extends AbstractDeploymentTask {

	private static final Log log = LogFactory.getLog(ControlServiceTask.class);

	@Override
	protected Log getLog() {
		return log;
	}

	public ControlServiceTask() {
		getRequiredTaskParams().add("outputParameter");
		getRequiredTaskParams().add("action");
		getRequiredTaskParams().add("serviceType");
	}

	@Override
	public void runTask(Map<String, Object> jobParameterMap) throws Throwable {

		if (!hasRequiredTaskParams())
			;

		// On a non-Linux host the task only logs a warning and returns, so the job does not fail.
		if (!OsUtils.isLinux()) {
			log.warn("Not running the service commands on a non-linux platform");
			return;
		}

		String sudoPassword = getTaskParameterAsString("sudoPassword");
		String outputParameter = String.valueOf(getTaskParameterAsString("outputParameter"));
		String action = getTaskParameterAsString("action");
		String service = getTaskParameterAsString("service");
		String serviceTypeAsString = getTaskParameterAsString("serviceType");
		// valueOf accepts only the exact text systemv or systemd and throws
		// IllegalArgumentException for anything else, or NullPointerException for null.
		serviceType type = serviceType.valueOf(serviceTypeAsString);
		// A blank path means the tool was not found, and the check below stops the task with a
		// RapidDeployException.
		String servicePath = OsUtils.getUnixExistsPath(type.getValue());

		if (StringUtils.isBlank(servicePath))
			throw new RapidDeployException("The path for: " + type.getValue() + " could not be found on this server");

		ArrayList<String> argsArray = new ArrayList<String>();
		StringBuffer commandString = new StringBuffer();

		// Any sudo prefix comes first, and the tool path is appended after it.
		commandString = super.setSudoForNonRootUser(commandString, sudoPassword);
		commandString.append(servicePath);
		commandString.append(" ");

		// The cases are tied to enum order. Case 0 is systemv, which takes "service name action",
		// for example service 'nginx' 'restart'. Case 1 is systemd, which takes "systemctl action
		// name", for example systemctl 'restart' 'nginx'. Reordering the constants would swap the
		// argument order.
		switch (type.ordinal()) {
		case 0:
			commandString.append(shellQuote(service));
			commandString.append(" ");
			commandString.append(shellQuote(action));
			break;
		case 1:
			commandString.append(shellQuote(action));
			commandString.append(" ");
			commandString.append(shellQuote(service));
			break;
		}

		// The whole command line goes as one argument after the shell switch, so the shell parses
		// it.
		argsArray.add(OsUtils.getCommandShell());
		argsArray.add(OsUtils.getCommandShellSwitch());
		argsArray.add(commandString.toString());

		String commandOutput = LocalScriptRunner.getInstance(getMaskedPasswordLog()).runEscapeResponse(
				argsArray.toArray(new String[argsArray.size()]), true, sudoEnvironment(null, sudoPassword), getArchiveRoot(), null);

		// outputParameter is non-blank whenever it was null, because String.valueOf made it
		// "null"; in practice the test turns on whether there was any output.
		if (StringUtils.isNotBlank(outputParameter) && StringUtils.isNotBlank(commandOutput)) {
			this.getJobParams().put(outputParameter, commandOutput);
			this.getLog().info("outputParameter is " + commandOutput);
		}

	}

	/**
	 * Each constant holds the command that is looked up on the path, and the constant names are
	 * the accepted serviceType values.
	 */
	private static enum serviceType {
		systemv("service"), systemd("systemctl");
		private final String value;

		private serviceType(final String value) {
			this.value = value;
		}

		public String getValue() {
			return value;
		}

		public static List<serviceType> getAll() {
			return Arrays.asList(serviceType.values());
		}

		/**
		 * Copies the constant names in declaration order, giving {"systemv", "systemd"}.
		 */
		public static String[] getAllAsString() {
			String[] stringRetVals = new String[getAll().size()];
			Iterator<serviceType> ite = getAll().iterator();
			int i = 0;
			while (ite.hasNext()) {
				stringRetVals[i] = ite.next().toString();
				i++;
			}
			return stringRetVals;

		}

	};

	/**
	 * Wraps the value in single quotes and rewrites each quote inside it as '\'' so the shell
	 * reads the text literally; for example, it's becomes 'it'\''s'. Null or empty input is
	 * returned unchanged.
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
