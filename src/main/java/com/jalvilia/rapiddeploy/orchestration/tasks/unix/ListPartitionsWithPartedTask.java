package com.jalvilia.rapiddeploy.orchestration.tasks.unix;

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
 * Runs "parted -l" and stores the listing in the job parameter named by outputParameter. On a
 * non-Linux host it only logs a warning and returns.
 */
public class ListPartitionsWithPartedTask extends AbstractDeploymentTask {
	private static final Log log = LogFactory.getLog(ListPartitionsWithPartedTask.class);
	
	@Override
	protected Log getLog() {
		return log;
	}

	
	public ListPartitionsWithPartedTask() {
		this.getRequiredTaskParams().add("outputParameter");
	}

	@Override
	public void runTask(Map<String, Object> jobParameterMap) throws Throwable {
		
		if (!this.hasRequiredTaskParams()) {
		}

		if(!OsUtils.isLinux())
		{
			log.warn("Not running the parted task on a non-linux platform");
			return;
		}
		
		String sudoPassword = this.getTaskParameterAsString("sudoPassword");
		String outputParameter = String.valueOf(this.getTaskParameterAsString("outputParameter"));	

		ArrayList<String> argsArray = new ArrayList<String>();
		StringBuffer commandString = new StringBuffer();

		// Any sudo prefix must come first, so it is set before the parted path is appended.
		commandString = setSudoForNonRootUser(commandString, sudoPassword);

		//Build up the command
		commandString.append(OsUtils.getUnixExistsPath("parted"));
		commandString.append(" -l ");

		// The appended " -l " keeps this buffer non-blank, so this check never returns.
		if (StringUtils.isBlank(commandString.toString())) {
			log.warn("Not running the parted on unsupported platform");
			return;
		}

		// The command runs as one string through the platform shell and its switch.
		argsArray.add(OsUtils.getCommandShell());
		argsArray.add(OsUtils.getCommandShellSwitch());
		argsArray.add(commandString.toString());

		String commandOutput = LocalScriptRunner.getInstance(getMaskedPasswordLog())
		.runEscapeResponse(argsArray.toArray(new String[argsArray.size()]), true, sudoEnvironment(null, sudoPassword), this.getArchiveRoot(), null);

        if (StringUtils.isNotBlank(outputParameter) && StringUtils.isNotBlank(commandOutput)) {
            this.getJobParams().put(outputParameter,commandOutput);
            getLog().info("outputParameter is " + commandOutput);
        } 
	}
	
	/**
	 * Need to overwrite this method for PartedTask for the outputParameter
	 * 
	 * so the output can be stored in a job parameter with the name provided.
	 * 
	 * @return a list of parameters to be used in the replacement of
	 *         variables. Parameters placed in the ignored parameters will
	 *         be excluded from the replacement of variables.
	 */
	public List<String> getParamsIgnoredInReplacement() {		
		return Arrays.asList(new String[] {"outputParameter"});
	}
	
	
}
