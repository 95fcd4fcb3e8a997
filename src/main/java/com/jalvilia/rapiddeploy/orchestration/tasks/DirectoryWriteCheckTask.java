/*
 * Checks that a directory is writable through FileServices.checkDiskWritable and records the
 * outcome as the string "true" or "false" in the job parameters. The key defaults to
 * ${directoryWriteCheckResult} unless resultParameter names another. That parameter is kept out of
 * placeholder replacement so the key text arrives as written. A failed check still rethrows after
 * recording "false".
 */
package com.jalvilia.rapiddeploy.orchestration.tasks;

import com.jalvilia.rapiddeploy.orchestration.core.AbstractDeploymentTask;
import com.jalvilia.rapiddeploy.utilities.io.FileServices;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DirectoryWriteCheckTask extends AbstractDeploymentTask {

	private static final Log log = LogFactory.getLog(DirectoryWriteCheckTask.class);

	@Override
	protected Log getLog() {
		return log;
	}

	/**
	 * Stored literally as the map key, including the ${...} characters.
	 */
	private static final String DEFAULT_RESULT_PARAM = "${directoryWriteCheckResult}";
	private static final String RESULT_PARAM_RESOURCE_NAME = "resultParameter";

	public DirectoryWriteCheckTask() {
		getRequiredTaskParams().add("directoryToCheck");
	}

	/**
	 * Runs the directory write check task and stores the result in the result job parameter.
	 */
	@Override
	public void runTask(Map<String, Object> jobParameterMap) throws Throwable {
		if (hasRequiredTaskParams()) {
			String directoryToCheck = this.getTaskParameterAsString("directoryToCheck");
			String directoryWriteCheckResultParam = this.getTaskParameterAsString(RESULT_PARAM_RESOURCE_NAME);
			if (StringUtils.isBlank(directoryWriteCheckResultParam)) {
				directoryWriteCheckResultParam = DEFAULT_RESULT_PARAM;
			}
			try {
				FileServices.checkDiskWritable(directoryToCheck, true);
				this.getJobParams().put(directoryWriteCheckResultParam, String.valueOf(true));
			} catch (Exception e) {
				this.getJobParams().put(directoryWriteCheckResultParam, String.valueOf(false));
				// The "false" entry is written before rethrowing, so the result is present in the
				// job parameters even though the failure still stops the task.
				throw e;
			}
		}
	}

	/**
	 * Parameters excluded from placeholder replacement.
	 * 
	 */
	@Override
	public List<String> getParamsIgnoredInReplacement() {
		return Arrays.asList(RESULT_PARAM_RESOURCE_NAME);
	}

}
