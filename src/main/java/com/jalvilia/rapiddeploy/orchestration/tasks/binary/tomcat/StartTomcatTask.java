/*
 * Starts Tomcat by running its service command through the OS shell. runTask returns early on
 * Windows and lets setSudoForNonRootUser prepend a sudo prefix. On Linux it appends the resolved
 * tomcat path and "start". The command runs through LocalScriptRunner with the archive root and a
 * sudo environment built from the password. Non-blank output is stored in the job parameters under
 * the outputParameter value.
 */
package com.jalvilia.rapiddeploy.orchestration.tasks.binary.tomcat;

import com.jalvilia.rapiddeploy.orchestration.core.AbstractDeploymentTask;
import com.jalvilia.rapiddeploy.utilities.exec.LocalScriptRunner;
import com.jalvilia.rapiddeploy.utilities.os.OsUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Starts the Tomcat service on Linux platforms.
 */
public class StartTomcatTask extends AbstractDeploymentTask {

	private static final Log log = LogFactory.getLog(StartTomcatTask.class);
	
	@Override
	protected Log getLog() {
		return log;
	}
	
	public StartTomcatTask() {
		// Registered in the constructor so the inherited hasRequiredTaskParams includes
		// outputParameter.
		getRequiredTaskParams().add("outputParameter");
	}

	public void runTask(Map<String, Object> jobParameterMap) throws Throwable {		
		if(!hasRequiredTaskParams()) {
			//TODO logging
		}

		// Windows hosts return before any command is built, so nothing runs and no output is
		// stored.
		if(OsUtils.isWindows()){
			log.warn("Not running the add user task on a windows platform");
			return;
		}

		String sudoPassword = getTaskParameterAsString(
				"sudoPassword");
		String outputParameter = String.valueOf(getTaskParameterAsString("outputParameter"));
		
		ArrayList<String> argsArray = new ArrayList<String>();

		StringBuffer commandString = new StringBuffer();
		
		// The returned buffer replaces the local one, so later appends go to whatever
		// setSudoForNonRootUser returns.
		commandString = setSudoForNonRootUser(commandString, sudoPassword);

		// Only Linux gets a start command; on another non-Windows OS the buffer holds just what
		// the sudo step added.
		if(OsUtils.isLinux()) {
			commandString.append(OsUtils.getUnixExistsPath("tomcat"));
			commandString.append(" ");
			commandString.append("start");
		}

		// A blank command ends the task with a warning instead of running an empty shell line.
		if(StringUtils.isBlank(commandString.toString())){
			log.warn("Not running the add user task on unsupported platform");
			return;
		}

		// Shell, shell switch, then the whole command as one string, so the shell parses
		// "<prefix><tomcat path> start" itself.
		argsArray.add(OsUtils.getCommandShell());
		argsArray.add(OsUtils.getCommandShellSwitch());	
		argsArray.add(commandString.toString());

		// runEscapeResponse gets the masked-password log, the argument array, true, a sudo
		// environment from the password, and the archive root; its response text becomes
		// commandOutput.
		String commandOutput = LocalScriptRunner.getInstance(
				this.getMaskedPasswordLog()).runEscapeResponse(
						argsArray.toArray(new String[argsArray.size()]), true, sudoEnvironment(null, sudoPassword), getArchiveRoot(), null);

		// Only non-blank output is written to the job parameters.
		if(StringUtils.isNotBlank(commandOutput)) {
			getJobParams().put(outputParameter, commandOutput);
		}
	}

	@Override
	public List<String> getParamsIgnoredInReplacement() {
		return Arrays.asList("outputParameter");
	}

}
