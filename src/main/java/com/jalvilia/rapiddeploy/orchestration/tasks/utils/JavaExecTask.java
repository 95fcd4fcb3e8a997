/*
 * Runs a Java program through the platform command shell and records the outcome in job
 * parameters. runTask requires exactly one of a main class or a jar, finds the java executable
 * under javaHome or OsUtils.getJavaHome() when blank, and builds a single command line from
 * classpath, raw JVM properties, the jar or class, and arguments. LocalScriptRunner runs that line
 * with the task's variable entries as environment; non-blank output goes under outputParameter and
 * outputResult is set to true or false.
 */
package com.jalvilia.rapiddeploy.orchestration.tasks.utils;

import com.jalvilia.rapiddeploy.exceptions.RapidDeployException;
import com.jalvilia.rapiddeploy.orchestration.core.AbstractDeploymentTask;
import com.jalvilia.rapiddeploy.utilities.exec.LocalScriptRunner;
import com.jalvilia.rapiddeploy.utilities.os.OsUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class JavaExecTask extends AbstractDeploymentTask {

	private static final Log log = LogFactory.getLog(JavaExecTask.class);

	/**
	 * @return the log
	 */
	protected Log getLog() {
		return log;
	}

	public JavaExecTask() {
		this.getRequiredTaskParams().add("outputParameter");
		this.getRequiredTaskParams().add("outputResult");
	}

	public void runTask(Map<String, Object> jobParameterMap) throws Throwable {

		if (!hasRequiredTaskParams()) {
		}

		String outputParameter = this.getTaskParameterAsString("outputParameter");
		String outputResult = this.getTaskParameterAsString("outputResult");

		String javaHome = this.getTaskParameterAsString("javaHome");
		String clazz = this.getTaskParameterAsString("class");
		String jarFile = this.getTaskParameterAsString("jarFile");
		String classpath = this.getTaskParameterAsString("classpath");
		String javaProperties = this.getTaskParameterAsString("javaProperties");
		String arguments = this.getTaskParameterAsString("arguments");

		// Make sure paramters are not blank and that one and only one file parameter has been included
		if (StringUtils.isBlank(clazz) && StringUtils.isBlank(jarFile)) {
			throw new RapidDeployException("Either a 'class' or 'jarFile' parameter must be entered.");
		} else if (StringUtils.isNotBlank(clazz) && StringUtils.isNotBlank(jarFile)) {
			throw new RapidDeployException("Only one of 'class' or 'jarFile' parameter may be entered.");
		}

		// If java home not supplied then get it
		if (StringUtils.isBlank(javaHome)) {
			javaHome = OsUtils.getJavaHome();
		}

		String javaExecutable = getJavaExecutable(javaHome);
		File javaExecutableFile = new File(javaExecutable);

		// Check that the java executable can be executed
		if (!javaExecutableFile.canExecute()) {
			throw new RapidDeployException("The file: " + javaExecutableFile.getAbsolutePath() + " is not executable.");
		}

		ArrayList<String> argsArray = new ArrayList<String>();
		// Only the executable path is quoted, keeping a javaHome with spaces as one token; every
		// other part is appended unquoted for the shell to split.
		StringBuffer commandString = new StringBuffer("\"" + javaExecutableFile.getAbsolutePath() + "\"");
		commandString.append(" ");
		if (StringUtils.isNotBlank(classpath)) {
			commandString.append("-classpath ");
			commandString.append(classpath);
			commandString.append(" ");
		}
		if (StringUtils.isNotBlank(javaProperties)) {
			// Assumption here is that the property will have correct switch. ie. -D
			commandString.append(javaProperties);
			commandString.append(" ");
		}
		if (StringUtils.isNotBlank(jarFile)) {
			commandString.append("-jar ");
			commandString.append(jarFile);
			commandString.append(" ");
		}
		// Example: classpath lib/a.jar, class app.Main and arguments run give "/jdk/bin/java"
		// -classpath lib/a.jar app.Main run, with a trailing space.
		if (StringUtils.isNotBlank(clazz)) {
			commandString.append(clazz);
			commandString.append(" ");
		}
		if (StringUtils.isNotBlank(arguments)) {
			commandString.append(arguments);
			commandString.append(" ");
		}
		// The whole line is one element after the shell and its switch, so quoting and word
		// splitting are left to that shell.
		argsArray.add(OsUtils.getCommandShell());
		argsArray.add(OsUtils.getCommandShellSwitch());
		argsArray.add(commandString.toString());

		try {
			String commandOutput = LocalScriptRunner.getInstance(getMaskedPasswordLog()).runEscapeResponse(argsArray.toArray(new String[argsArray.size()]), true, prepareEnvironmentVariables(), getArchiveRoot(), null);
			// Blank output leaves any earlier value under outputParameter in place while
			// outputResult still becomes true.
			if (StringUtils.isNotBlank(commandOutput)) {
				this.getJobParams().put(outputParameter, commandOutput);
			}
			this.getJobParams().put(outputResult, "true");
		} catch (Exception e) {
			// The false flag is written before the original exception is rethrown, so it is
			// recorded even though the task fails.
			this.getJobParams().put(outputResult, "false");
			throw e;
		}
	}

	public List<String> getParamsIgnoredInReplacement() {
		return Arrays.asList("outputParameter", "outputResult");
	}

	private String getJavaExecutable(String javaHome) {
		String ext = "";
		if (isWindows()) {
			ext = ".exe";
		}
		return (new String(javaHome + File.separatorChar + "bin" + File.separatorChar + "java" + ext));
	}

	protected Map<String, String> prepareEnvironmentVariables() {
		Map<String, String> environmentVariables = this.getTaskEntries(AbstractDeploymentTask.TYPE_VARIABLE);
		// A null or empty result from getTaskEntries becomes a new empty HashMap, so the runner
		// always gets a map.
		return (environmentVariables != null && !environmentVariables.isEmpty()) ? environmentVariables : new HashMap<String, String>();
	}

}
