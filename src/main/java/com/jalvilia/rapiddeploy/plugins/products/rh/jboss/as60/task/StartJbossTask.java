/*
 * Starts a JBoss instance and waits until JMX reports it started. The client jar must load onto
 * the classpath first, because every status check goes through JMX. A single quick check then
 * skips the start if the server is already up. Otherwise it builds a shell command around the
 * helper's start command and runs it from installPath/bin with the task's environment variables
 * and the exit string. It then polls with the configured interval and retries, and throws if the
 * server never reports started.
 */
package com.jalvilia.rapiddeploy.plugins.products.rh.jboss.as60.task;

import com.jalvilia.rapiddeploy.exceptions.RapidDeployException;
import com.jalvilia.rapiddeploy.utilities.exec.LocalScriptRunner;
import com.jalvilia.rapiddeploy.utilities.io.FileServices;
import com.jalvilia.rapiddeploy.utilities.os.OsUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class StartJbossTask extends AbstractJbossTask {

	private static final Log log = LogFactory.getLog(StartJbossTask.class);

	@Override
	protected Log getLog() {
		return log;
	}

	public void runTask(Map<String, Object> jobParameterMap) throws Throwable {
		if (loadClientJarOntoClassPath("org.jboss.security.client.JBossSecurityClient", getClientJarFilePath())) {

			Map<String, String> environmentVariables = prepareEnvironmentVariables();

			getLog().info("Task [ " + getTaskName() + " ]...Testing if JBoss is already started...");
			// One attempt with a one-second wait, so a server that is down costs about a second
			// before the start begins.
			if (isStarted(1, 1)) {
				getLog().info("Task [ " + getTaskName() + " ]...JBoss is already started...");
			} else {
				getLog().info("Task [ " + getTaskName() + " ]...JBoss is not already started, about to attempt to start the JBoss instance...");

				ArrayList<String> commandExtension = new ArrayList<String>();
				commandExtension.add(OsUtils.getCommandShell());
				commandExtension.add(OsUtils.getCommandShellSwitch());
				String scriptArgs = jmxHelper.getStartJbossCommand(getInstallPath(), getInstance(), getBindings(), getServiceBindingSet());
				
				String exitString = getExitString();

				File inputFile = null;
				// On Unix the command is written into a temporary executable script behind nohup,
				// and the shell runs that script's path. On Windows the command is passed inline.
				if (isNotWindows()) {
					inputFile = createTmpInputFile();
					appendToInputFile(inputFile, OsUtils.getUnixExecutablePath("nohup") + " " + scriptArgs, true);
					inputFile.setExecutable(true);
					commandExtension.add("\"" + inputFile.getAbsolutePath() + "\"");
				}else{
					// Start minimised in the background so the command returns without waiting for JBoss
					commandExtension.add("\"START /MIN /B " + scriptArgs + "\"");
				}
				getLog().info("Running Command and Args: " + scriptArgs);
				getLog().info("Running in directory: " + getInstallPath() + sep + "bin");
				getLog().info("With a exit string of : " + exitString);
				try {
					// A JBOSS_HOME taken from the task variables wins; the install path is used
					// only when it is absent.
					if(environmentVariables.get("JBOSS_HOME") == null) {
						environmentVariables.put("JBOSS_HOME", getInstallPath());
					}
					
					// The command array is the shell, the shell switch, then the script path or
					// START line, run in installPath/bin.
					LocalScriptRunner.getInstance(getMaskedPasswordLog()).run(commandExtension.toArray(new String[commandExtension.size()]), true, environmentVariables, getInstallPath() + sep + "bin", exitString);
				} catch (Exception e) {
					getLog().warn(e.getMessage());
					if (getFailOnError()) {
						throw e;
					}
				} finally {
					// The temporary script is removed whether or not the run succeeded.
					if (inputFile != null) {
						getLog().info("Delete: " + inputFile.getAbsolutePath());
						FileServices.delete(inputFile);
					}
				}

				getLog().info("Task [ " + getTaskName() + " ]...Checking if JBoss has started...");
				// Unlike the run step, a failed startup poll always throws, whatever the
				// failOnError setting.
				if (!isStarted(getInterval(), getRetries())) {
					getLog().error("Task [ " + getTaskName() + " ]...JBoss has not started, please investigate...");
					throw new RapidDeployException("JBoss won't start");
				} else
					getLog().info("Task [ " + getTaskName() + " ]...JBoss has now STARTED...");

			}
		} else {
			getLog().error("Task [ " + getTaskName() + " ]...Could not load jar file [" + getClientJarFilePath() + "] onto the classpath.  Ending task.");
			throw new RapidDeployException("Could not load jar file [" + getClientJarFilePath() + "] onto the classpath.");
		}
	}
	
	/**
	 * Returns the task's variable entries, or a new empty HashMap when there are none, so the
	 * result is never null.
	 */
	protected Map<String, String> prepareEnvironmentVariables() {
		Map<String, String> environmentVariables = getTaskEntries(TYPE_VARIABLE);

		if (environmentVariables == null || environmentVariables.isEmpty()) {
			environmentVariables = new HashMap<String, String>();
		}

		return environmentVariables;
	}
}
