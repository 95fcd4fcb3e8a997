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
 * Runs parted in script mode (-s) on the given device, with the partedCommands split on
 * whitespace. The output is stored in the job parameter named outputParameter.
 */
public class ManipulatePartitionsWithPartedTask extends AbstractDeploymentTask {
	private static final Log log = LogFactory.getLog(ManipulatePartitionsWithPartedTask.class);
	
	@Override
	protected Log getLog() {
		return log;
	}

	
	public ManipulatePartitionsWithPartedTask() {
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
		String partedCommands = this.getTaskParameterAsString("partedCommands");
		String device = this.getTaskParameterAsString("device"); 

		// Join the command lines into a single shell line
		StringBuffer partedArgs = new StringBuffer();
		// Each whitespace-separated token becomes its own quoted shell word. For example, "mkpart
		// primary 0% 100%" gives four quoted arguments. A value with spaces cannot be passed as
		// one word.
		for (String arg : StringUtils.split(partedCommands)) {
			partedArgs.append(' ').append(quoteForShell(arg));
		}
		
		ArrayList<String> argsArray = new ArrayList<String>();
		StringBuffer commandString = new StringBuffer();

		// Any sudo prefix is set first, so it precedes parted and its arguments.
		commandString = setSudoForNonRootUser(commandString, sudoPassword);

		//Build up the command
		commandString.append(OsUtils.getUnixExistsPath("parted"));
		commandString.append(" -s ");
		// The device is quoted so that shell metacharacters in it reach parted literally.
		commandString.append(quoteForShell(device));
		commandString.append(partedArgs);

		if (StringUtils.isBlank(commandString.toString())) {
			log.warn("Not running the parted on unsupported platform");
			return;
		}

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

	/**
	 * The value is wrapped in single quotes, and each embedded quote becomes '\''. For example,
	 * a'b becomes 'a'\''b'. A null value becomes 'null'.
	 */
	private static String quoteForShell(String value) {
		return "'" + String.valueOf(value).replace("'", "'\\''") + "'";
	}
	
	
}
