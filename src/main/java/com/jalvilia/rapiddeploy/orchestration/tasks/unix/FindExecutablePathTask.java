/*
 * Looks up the path of a named Unix executable through OsUtils.getUnixExistsPath and records the
 * outcome in job parameters: the path under outputParameter and "true" under outputResult when
 * found, and only "false" when not. Nothing happens when required parameters are missing, and on
 * Windows it logs a warning and returns without setting either output.
 */
package com.jalvilia.rapiddeploy.orchestration.tasks.unix;

import com.jalvilia.rapiddeploy.orchestration.core.AbstractDeploymentTask;
import com.jalvilia.rapiddeploy.utilities.os.OsUtils;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class FindExecutablePathTask extends AbstractDeploymentTask {

	// Setup logging for this class
	private static final Log log = LogFactory.getLog(FindExecutablePathTask.class);

	/**
	 *
	 * Looks up the path of a unix executable and writes it to an output param
	 *
	 */
	public FindExecutablePathTask() {
		getRequiredTaskParams().add("outputParameter");
		getRequiredTaskParams().add("outputResult");
		getRequiredTaskParams().add("executableName");
	}

	@Override
	public void runTask(Map<String, Object> jobParameters) throws Throwable {
		if (hasRequiredTaskParams()) {
			final String outputParameter = getTaskParameterAsString("outputParameter");
			final String executableName = getTaskParameterAsString("executableName");
			final String outputResult = getTaskParameterAsString("outputResult");
			
			if (OsUtils.isWindows()) {
				log.warn("Not running the file type task on a windows platform");
				return;
			}
			// The Windows check runs first, so a blank name there returns quietly instead of
			// raising this exception.
			if (StringUtils.isBlank(executableName)) {
				throw new Exception("The executableName parameter may not be empty.");
			}
			final String executablePath = OsUtils.getUnixExistsPath(executableName);
			
			// A blank lookup result counts as not found and leaves outputParameter untouched.
			if (StringUtils.isNotBlank(executablePath)) {
				getJobParams().put(outputParameter, executablePath);
				getJobParams().put(outputResult, "true");
			} else {
				getJobParams().put(outputResult, "false");
			}
		}
	}
	
	/**
	 * Both output parameters hold job-parameter names used as keys, not data.
	 */
	public List<String> getParamsIgnoredInReplacement() {
		return Arrays.asList("outputParameter", "outputResult");
	}

}
