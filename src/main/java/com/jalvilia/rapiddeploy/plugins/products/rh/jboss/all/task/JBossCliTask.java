/*
 * Runs a JBoss server operation in a new JVM whose main class is JBossServerCLI, instead of in the
 * current process. runAsSeparateJavaProcess builds the command through createLaunchCommand and
 * then runs it with LocalScriptRunner. The command is made of the JVM path, the current classpath,
 * and flag/value pairs taken from the task parameters. It ends with the operation that the
 * subclass supplies through getOperationAndOptions. Subclasses must set any fields that
 * getOperationAndOptions reads before they call runAsSeparateJavaProcess, because the command is
 * built during that call.
 */
package com.jalvilia.rapiddeploy.plugins.products.rh.jboss.all.task;

import com.jalvilia.rapiddeploy.exceptions.RapidDeployException;
import com.jalvilia.rapiddeploy.plugins.products.rh.jboss.all.common.Files;
import com.jalvilia.rapiddeploy.plugins.products.rh.jboss.all.server.JBossServerCLI;
import com.jalvilia.rapiddeploy.utilities.exec.LocalScriptRunner;
import com.jalvilia.rapiddeploy.utilities.os.OsUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class JBossCliTask extends AbstractJBossTask {

	private static final Log log = LogFactory.getLog(JBossCliTask.class);

	@Override
	protected Log getLog() {
		return log;
	}

	protected String runAsSeparateJavaProcess() throws Exception {
		// Copies the built command into a new list, which is then turned into the String array
		// that the runner takes.
		List<String> commandExtension = new ArrayList<String>(createLaunchCommand());
		// The password goes to the child in its environment, which other users cannot list.
		Map<String, String> env = new HashMap<String, String>(getTaskEntries(TYPE_VARIABLE));
		// trimToNull turns a blank or missing password into null, and HashMap accepts null as the
		// value for this key.
		env.put(JBossServerCLI.PASSWORD_VARIABLE, StringUtils.trimToNull(getTaskParameterAsString("password")));

		try {
			// The child runs with the archive root as its working directory, and its output is
			// logged through the masked-password log. Whatever the runner returns is handed back
			// to the caller unchanged.
			return LocalScriptRunner.getInstance(getMaskedPasswordLog()).run(
					commandExtension.toArray(new String[commandExtension.size()]), true,
					env, getArchiveRoot(),
					"JBOSS Server Operation Completed.");
		} catch (Exception e) {
			// A RapidDeployException is rethrown as it is, without being logged here. Any other
			// exception is logged and then wrapped, so callers only ever see RapidDeployException.
			if (e instanceof RapidDeployException) {
				throw (RuntimeException) e;
			}
			getLog().error("JBoss Server Error due to error: " + e.getMessage(), e);
			throw new RapidDeployException(e);
		}
	}

	protected List<String> createLaunchCommand() throws Exception {
		// Setup execution: build the invocation command

		String javaExec = Files.createPath(getJavaHome(), "bin", "java");

		// On Windows the launcher path gets ".exe", so <javaHome>/bin/java becomes
		// <javaHome>/bin/java.exe.
		if (isWindows()) {
			javaExec = javaExec + ".exe";
		}

		// Build the process launch command and parameters

		List<String> cmd = new ArrayList<String>();
		cmd.add(javaExec);
		cmd.add("-Dlog4j.configuration=file:" + getLogFile());
		cmd.add("-cp");
		// The child reuses this JVM's classpath, so JBossServerCLI and the task class named after
		// -taskClass can be loaded there.
		cmd.add(System.getProperty("java.class.path"));
		cmd.add(JBossServerCLI.class.getName());

		String resource = getTaskParameterAsString("jbossHome");
		if (StringUtils.isNotBlank(resource)) {
			cmd.add("-jbossHome");
			// Each optional parameter is passed as a flag followed by its trimmed value. Blank
			// parameters are left out entirely.
			cmd.add(resource.trim());
		}

		resource = getTaskParameterAsString("standaloneServer");
		// Unlike the other flags, -standaloneServer is always passed. It defaults to "true" when
		// the parameter is blank.
		cmd.add("-standaloneServer");
		if (StringUtils.isBlank(resource)) {
			cmd.add("true");
		} else {
			cmd.add(resource.trim());
		}

		resource = getTaskParameterAsString("hostname");
		if (StringUtils.isNotBlank(resource)) {
			cmd.add("-hostname");
			cmd.add(resource.trim());
		}

		resource = getTaskParameterAsString("port");
		if (StringUtils.isNotBlank(resource)) {
			cmd.add("-port");
			cmd.add(resource.trim());
		}

		resource = getTaskParameterAsString("jbossSocketBindingPortOffset");
		if (StringUtils.isNotBlank(resource)) {
			cmd.add("-jbossSocketBindingPortOffset");
			cmd.add(resource.trim());
		}

		resource = getTaskParameterAsString("username");
		if (StringUtils.isNotBlank(resource)) {
			cmd.add("-username");
			cmd.add(resource.trim());
		}

		resource = getTaskParameterAsString("javaHome");
		if (StringUtils.isNotBlank(resource)) {
			cmd.add("-javaHome");
			cmd.add(resource.trim());
		}

		resource = getTaskParameterAsString("jvmArgs");
		if (StringUtils.isNotBlank(resource)) {
			cmd.add("-jvmArgs");
			// jvmArgs is passed untrimmed as a single argument, even when it holds several JVM
			// options.
			cmd.add(resource);
		}

		resource = getTaskParameterAsString("productName");
		if (StringUtils.isNotBlank(resource)) {
			cmd.add("-productName");
			cmd.add(resource.trim());
		}

		resource = getTaskParameterAsString("productVersion");
		if (StringUtils.isNotBlank(resource)) {
			cmd.add("-productVersion");
			cmd.add(resource.trim());
		}

		resource = getTaskParameterAsString("releaseVersion");
		if (StringUtils.isNotBlank(resource)) {
			cmd.add("-releaseVersion");
			cmd.add(resource.trim());
		}

		resource = getTaskParameterAsString("jbossBaseDir");
		if (StringUtils.isNotBlank(resource)) {
			cmd.add("-jbossBaseDir");
			cmd.add(resource.trim());
		}
		resource = getTaskParameterAsString("jbossModulesDir");
		if (StringUtils.isNotBlank(resource)) {
			cmd.add("-jbossModulesDir");
			cmd.add(resource.trim());
		}

		resource = getTaskParameterAsString("jbossBundlesDir");
		if (StringUtils.isNotBlank(resource)) {
			cmd.add("-jbossBundlesDir");
			cmd.add(resource.trim());
		}

		resource = getTaskParameterAsString("serverConfig");
		if (StringUtils.isNotBlank(resource)) {
			cmd.add("-serverConfig");
			cmd.add(resource.trim());
		}

		resource = getTaskParameterAsString("jbossBindAddressMgmt");
		if (StringUtils.isNotBlank(resource)) {
			cmd.add("-jbossBindAddressMgmt");
			cmd.add(resource.trim());
		}

		resource = getTaskParameterAsString("jbossBindAddress");
		if (StringUtils.isNotBlank(resource)) {
			cmd.add("-jbossBindAddress");
			cmd.add(resource.trim());
		}

		resource = getTaskParameterAsString("jbossUnsecuredBindAddress");
		if (StringUtils.isNotBlank(resource)) {
			cmd.add("-jbossUnsecuredBindAddress");
			cmd.add(resource.trim());
		}

		resource = getTaskParameterAsString("jbossDefaultMulticastAddress");
		if (StringUtils.isNotBlank(resource)) {
			cmd.add("-jbossDefaultMulticastAddress");
			cmd.add(resource.trim());
		}

		resource = getTaskParameterAsString("jbossMessagingGroupAddress");
		if (StringUtils.isNotBlank(resource)) {
			cmd.add("-jbossMessagingGroupAddress");
			cmd.add(resource.trim());
		}

		resource = getTaskParameterAsString("jbossMessagingGroupPort");
		if (StringUtils.isNotBlank(resource)) {
			cmd.add("-jbossMessagingGroupPort");
			cmd.add(resource.trim());
		}

		resource = getTaskParameterAsString("jbossServerLogDir");
		if (StringUtils.isNotBlank(resource)) {
			cmd.add("-jbossServerLogDir");
			cmd.add(resource.trim());
		}

		// task class and parameters
		cmd.add("-taskClass");
		// The subclass list follows -taskClass, so its first element is the task class name and
		// the rest are that task's own flags.
		cmd.addAll(getOperationAndOptions());

		return cmd;
	}

	protected abstract List<String> getOperationAndOptions();

	/**
	 * Picks the log4j file in three steps: the configured log4j file if it exists, then
	 * log4j.properties next to this plugin's code source, then log4j.properties in user.dir.
	 */
	private String getLogFile() throws Exception {

		if (getLog4JFile() != null && getLog4JFile().exists()) {
			return getLog4JFile().getAbsolutePath();
		}

		// Gets the location of the jar or directory that holds AbstractJBossTask. For example,
		// /opt/rd/lib/plugin.jar gives the candidate /opt/rd/lib/log4j.properties.
		String jarFile = AbstractJBossTask.class.getProtectionDomain().getCodeSource().getLocation()
				.getPath();
		File log4J = new File(new File(jarFile).getParent() + OsUtils.getFileSep()
				+ "log4j.properties");
		if (log4J.exists()) {
			return log4J.getAbsolutePath();
		}

		// This last fallback is returned without checking that the file exists.
		return new File(System.getProperty("user.dir") + OsUtils.getFileSep() + "log4j.properties")
				.getAbsolutePath();
	}

}
