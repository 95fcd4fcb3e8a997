/*
 * Stops Tomcat by running its service command through the OS shell. runTask exits early on
 * Windows, then builds a command buffer that setSudoForNonRootUser may prefix with sudo. On Linux
 * it appends the resolved tomcat path and "stop". The command runs through LocalScriptRunner with
 * a sudo environment and the archive root. Any non-blank response is stored in the job parameters
 * under the outputParameter value.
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
 * Stops the Tomcat service on Linux platforms.
 */
public class StopTomcatTask extends AbstractDeploymentTask {

	private static final Log log = LogFactory.getLog(StopTomcatTask.class);
	
	@Override
	protected Log getLog() {
		return log;
	}

	public StopTomcatTask() {
		// Adds outputParameter to the inherited required-parameter list at construction time.
		getRequiredTaskParams().add("outputParameter");
	}

	public void runTask(Map<String, Object> jobParameterMap) throws Throwable {		
		if(!hasRequiredTaskParams()) {
			//TODO logging
		}

                // Windows returns here, so no shell command is built or run.
                if(OsUtils.isWindows()){
                        log.warn("Not running the add user task on a windows platform");
                        return;
                }

		String sudoPassword = getTaskParameterAsString("sudoPassword");
		String outputParameter = String.valueOf(getTaskParameterAsString("outputParameter"));
                
		ArrayList<String> argsArray = new ArrayList<String>();

		StringBuffer commandString = new StringBuffer();

		// Use the returned buffer; later appends must go to the object setSudoForNonRootUser
		// returns, not the original one.
		commandString = setSudoForNonRootUser(commandString, sudoPassword);

                // Only a Linux host gets the tomcat path and "stop" appended.
                if(OsUtils.isLinux()) {
                        commandString.append(OsUtils.getUnixExistsPath("tomcat"));
                        commandString.append(" ");
                        commandString.append("stop");
                }

                // If no platform branch added text and the sudo step added none either, the task
                // logs a warning and runs nothing.
                if(StringUtils.isBlank(commandString.toString())){
                        log.warn("Not running the add user task on unsupported platform");
                        return;
                }

                // The full command goes in as a single shell argument after the shell and its
                // switch, so the shell splits "<prefix><tomcat path> stop" into words.
                argsArray.add(OsUtils.getCommandShell());
                argsArray.add(OsUtils.getCommandShellSwitch());
                argsArray.add(commandString.toString());

                // The runner logs through the masked-password log and runs with an environment
                // built by sudoEnvironment from the password, plus the archive root.
                String commandOutput = LocalScriptRunner.getInstance(
                                this.getMaskedPasswordLog()).runEscapeResponse(
                                                argsArray.toArray(new String[argsArray.size()]), true, sudoEnvironment(null, sudoPassword), getArchiveRoot(), null);

		// An empty or whitespace-only response leaves the job parameters as they were.
		if(StringUtils.isNotBlank(commandOutput)) {
			getJobParams().put(outputParameter, commandOutput);
		}
	}

	@Override
	public List<String> getParamsIgnoredInReplacement() {
		return Arrays.asList("outputParameter");
	}

}
