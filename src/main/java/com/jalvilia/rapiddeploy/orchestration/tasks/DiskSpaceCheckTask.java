/*
 * Verifies that a directory has at least the requested free space through
 * FileServices.checkDiskSpace. The outcome is recorded as "true" or "false" under a result key in
 * the job parameters. The key defaults to ${diskSpaceCheckResult} and can be overridden by
 * resultParameter, which is excluded from placeholder replacement so the key text stays literal. A
 * failed check records "false" and then rethrows the exception.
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

public class DiskSpaceCheckTask extends AbstractDeploymentTask {

	private static final Log log = LogFactory.getLog(DiskSpaceCheckTask.class);

	@Override
	protected Log getLog() {
		return log;
	}

	private static final String DEFAULT_RESULT_PARAM = "${diskSpaceCheckResult}";
	private static final String RESULT_PARAM_RESOURCE_NAME = "resultParameter";

	public DiskSpaceCheckTask() {
		this.getRequiredTaskParams().add("directoryToCheck");
		this.getRequiredTaskParams().add("requiredFreeSpace");
	}

	/**
	 * Runs the disk space check task and stores the result in the result job parameter.
	 */
	@Override
	public void runTask(Map<String, Object> jobParameterMap) throws Throwable {
		if (hasRequiredTaskParams()) {
			// requiredFreeSpace must be a plain decimal integer. A value such as "10GB" or a blank
			// throws NumberFormatException here, before the directory check and before any result
			// is recorded. The unit is whatever checkDiskSpace expects.
			Integer iSize = Integer.parseInt(this.getTaskParameterAsString("requiredFreeSpace"));
			String directoryToCheck = this.getTaskParameterAsString("directoryToCheck");
			// A blank directory is rejected before the result key is resolved, so no "false" entry
			// is written for this case.
			if (StringUtils.isBlank(directoryToCheck)) {
				throw new Exception("Either an installPath or directoryToCheck must be provided.");
			}

			String diskSpaceCheckResultParam = this.getTaskParameterAsString(RESULT_PARAM_RESOURCE_NAME);
			if (StringUtils.isBlank(diskSpaceCheckResultParam)) {
				diskSpaceCheckResultParam = DEFAULT_RESULT_PARAM;
			}
			try {
				FileServices.checkDiskSpace(iSize, directoryToCheck, true);
				this.getJobParams().put(diskSpaceCheckResultParam, String.valueOf(true));
			} catch (Exception e) {
				this.getJobParams().put(diskSpaceCheckResultParam, String.valueOf(false));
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
