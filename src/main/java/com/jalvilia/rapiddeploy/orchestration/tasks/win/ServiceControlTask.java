package com.jalvilia.rapiddeploy.orchestration.tasks.win;

import com.jalvilia.rapiddeploy.exceptions.RapidDeployException;
import com.jalvilia.rapiddeploy.orchestration.core.AbstractDeploymentTask;
import com.jalvilia.rapiddeploy.utilities.exec.LocalScriptRunner;
import com.jalvilia.rapiddeploy.utilities.os.OsUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 
 * This class is used to interact with Windows intrinsic 'sc' functionality. 
 * It can perform operations such as stopping, starting and deleting services
 * by providing the 'sc' command a service name.
 *
 */
public class ServiceControlTask extends AbstractDeploymentTask {
	
	/**
	 * Shared by every instance; getLog() hands it to the base task.
	 */
	private static final Log log = LogFactory.getLog(ServiceControlTask.class);

	@Override
	protected Log getLog() {
		return log;
	}
		
	/**
	 * This class will contain all the valid values for the task param "mode".
	 * These will provide static definitions for the "sc" command to interact
	 * with a Windows service.
	 *
	 */
	private enum prefMode {

		start("start"), 
		stop("stop"), 
		startElevated("startElevated"), 
		stopElevated("stopElevated"), 
		delete("delete"), 
		query("query"), 
		pause("pause"), 
		unpause("continue"), 
		queryEx("queryEx"), 
		qc("qc"), 
		EnumDepend("EnumDepend"), 
		config("config"); 

		private final String value;

		prefMode(final String value) {
			this.value = value;
		}
		
		public String getValue() {
			return value;
		}

		/**
		 * Backed by a fresh array from values(), so the list is in declaration order.
		 */
		public static List<prefMode> getAll() {
			return Arrays.asList(values());
		}

		/**
		 * Uses the constant names, not getValue(), so unpause is listed as "unpause" rather than
		 * "continue".
		 */
		public static String[] getAllAsString() {
			String[] stringRetVals = new String[getAll().size()];

			Iterator<prefMode> ite = getAll().iterator();

			int i = 0;

			while (ite.hasNext()) {

				stringRetVals[i] = ite.next().toString();
				i++;

			}

			return stringRetVals;

		}

	}
	
    private static final String ELEVATE_EXE = "elevate_x64.exe";

	public ServiceControlTask() {
		// Only outputParameter is checked up front; a missing mode makes valueOf throw before any
		// command is built.
		this.getRequiredTaskParams().add("outputParameter");
	}

	@Override
	public void runTask(Map<String, Object> jobParameters) throws Throwable {
		
		// When required parameters are missing, nothing runs and outputResult is not written.
		if (this.hasRequiredTaskParams() ) {
			
			/* grab parameters from the task */
			String serviceName = this.getTaskParameterAsString("serviceName");
			String outputParameter = this.getTaskParameterAsString("outputParameter");
			String outputResult = this.getTaskParameterAsString("outputResult");
			String modeAsString = this.getTaskParameterAsString("mode");
			String modeParams = this.getTaskParameterAsString("modeParams");
			
			/* cast String mode to prefMode enumerator */
			prefMode mode = prefMode.valueOf(modeAsString);
			
			/* verify we are in Windows otherwise fail */
			if ( !OsUtils.isWindows() )
				throw new RapidDeployException("Cannot run the Service Control task on a non-windows platform");
			
			/* hold our params in this */
			List<String> argsArray = new ArrayList<String>();
			StringBuffer commandString = new StringBuffer("sc");
			
			commandString.append(" ");
			
			// The mode parameter must match a constant name exactly, so "unpause" sends "sc
			// continue". Both elevated modes send plain start or stop.
			switch (mode) {
				case startElevated:
					//run 'sc start' through the elevation executable
    				commandString.append("start");
    				// Added before the shell entries so the elevation executable comes first and
    				// launches the whole shell command.
    				argsArray.add(ELEVATE_EXE);
					break;
				case stopElevated:
					//run 'sc stop' through the elevation executable
    				commandString.append("stop");
    				argsArray.add(ELEVATE_EXE);
					break;
				default:
					//default to the mode that is passed in
    				commandString.append(mode.getValue());
    				break;
			}

			//append service name
			if ( StringUtils.isNotBlank(serviceName) ) {
				commandString.append(" ");
				commandString.append(serviceName);
			}
			
			//append optional parameters
			if ( StringUtils.isNotBlank(modeParams) ) {
				commandString.append(" ");
				commandString.append(modeParams);
			}

			//add command shell scripter ('cmd /c sc')
			argsArray.add(OsUtils.getCommandShell());
			argsArray.add(OsUtils.getCommandShellSwitch());
			
			//pass in the entire command (with parameters) at once
			argsArray.add(commandString.toString());

			try {
				String commandOutput = LocalScriptRunner.getInstance(this.getMaskedPasswordLog()).runEscapeResponse(
						argsArray.toArray(new String[argsArray.size()]),
						true, null, this.getArchiveRoot(), null);
				
				// Blank output counts as failure: outputResult becomes "false" and outputParameter
				// is left unset.
				if (StringUtils.isNotBlank(commandOutput)) {
					getJobParams().put(outputParameter, commandOutput);
					getJobParams().put(outputResult, "true");
				}
				else {
					getJobParams().put(outputResult, "false");
				}

			} catch (Exception e) {
				// Records the failure in the job parameters before rethrowing, so the result is
				// set either way.
				getJobParams().put(outputResult, "false");
				throw e;
			}
		}
	}

	/* (non-Javadoc)
	 * @see com.jalvilia.rapiddeploy.orchestration.core.AbstractDeploymentTask#getParamsIgnoredInReplacement()
	 */
	@Override
	public List<String> getParamsIgnoredInReplacement() {
		// Both parameters name the job parameters this task writes, so their values stay as given.
		return Arrays.asList("outputParameter", "outputResult");
	}
}
