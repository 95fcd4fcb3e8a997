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
 * Runs "fdisk -l" and stores the listing in the job parameter named by outputParameter. On a
 * non-Linux host it only logs a warning and returns.
 */
public class ListPartitionsWithFdiskTask extends AbstractDeploymentTask {
	private static final Log log = LogFactory.getLog(ListPartitionsWithFdiskTask.class);	
	
	@Override
	protected Log getLog() {
		return log;
	}

	
	public ListPartitionsWithFdiskTask() {
		this.getRequiredTaskParams().add("outputParameter");
	}

	@Override
	public void runTask(Map<String, Object> jobParameterMap) throws Throwable {
		
		if (!this.hasRequiredTaskParams()) {
		}

		if(!OsUtils.isLinux())
		{
			log.warn("Not running the fdisk task on a non-linux platform");
			return;
		}
		
		String sudoPassword = this.getTaskParameterAsString("sudoPassword");
		String outputParameter = String.valueOf(this.getTaskParameterAsString("outputParameter"));	

		ArrayList<String> argsArray = new ArrayList<String>();
		StringBuffer commandString = new StringBuffer();

		// Any sudo prefix for a non-root user must be set before the fdisk path is appended, so
		// that it precedes the command.
		commandString = setSudoForNonRootUser(commandString, sudoPassword);

		//Build up the command
		commandString.append(OsUtils.getUnixExistsPath("fdisk"));
		commandString.append(" -l ");

		// The buffer always holds at least " -l " at this point, so this check never returns.
		if (StringUtils.isBlank(commandString.toString())) {
			log.warn("Not running the fdisk on unsupported platform");
			return;
		}

		// The whole command goes to the shell as one argument through its switch, so the shell
		// parses it.
		argsArray.add(OsUtils.getCommandShell());
		argsArray.add(OsUtils.getCommandShellSwitch());
		argsArray.add(commandString.toString());

		String commandOutput = LocalScriptRunner.getInstance(getMaskedPasswordLog())
		.runEscapeResponse(argsArray.toArray(new String[argsArray.size()]), true, sudoEnvironment(null, sudoPassword), this.getArchiveRoot(), null);

        // Output is stored only when both the target name and the output are non-blank.
        if (StringUtils.isNotBlank(outputParameter) && StringUtils.isNotBlank(commandOutput)) {
            this.getJobParams().put(outputParameter,commandOutput);
            getLog().info("outputParameter is " + commandOutput);
        } 
	}
	
	/**
	 * Need to overwrite this method for FdiskTask for the outputParameter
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
