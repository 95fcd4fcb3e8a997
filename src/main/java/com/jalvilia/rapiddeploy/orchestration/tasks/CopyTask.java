/*
 * Copies a source path to a target through CopyTaskCore.copy, optionally counting the source files
 * first and publishing that count as a job parameter. Either path can be re-rooted under the
 * archive root or the expanded operation directory. When both flags are set for one path, the
 * archive root wins. copySource is the only parameter this class registers as required, and a
 * missing required parameter aborts with an exception rather than being skipped.
 */
package com.jalvilia.rapiddeploy.orchestration.tasks;

import com.jalvilia.rapiddeploy.orchestration.core.AbstractDeploymentTask;
import com.jalvilia.rapiddeploy.orchestration.core.CopyTaskCore;
import com.jalvilia.rapiddeploy.utilities.io.FileServices;

import java.io.File;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class CopyTask extends AbstractDeploymentTask {
	private static final Log log = LogFactory.getLog(CopyTask.class);

	@Override
	protected Log getLog() {
		return log;
	}

	public CopyTask() {
		this.getRequiredTaskParams().add("copySource");
	}

	@Override
	public void runTask(Map<String, Object> jobParameterMap) throws Throwable {

		if (!hasRequiredTaskParams()) {
			this.getLog().error("Task [ " + this.getTaskName() + " ]...FAILED...With the following exception.");
			throw new Exception("Not all required parameters have been provided to this task.");
		}

		// Get values for copyTarget, copyCounter, and copySource task parameters.
		String copyTarget = getValueFromScope("copyTarget", "", false);
		String copyCounter = getTaskParameterAsString("copyCounter");
		String copySource = getTaskParameterAsString("copySource");
		// Boolean.valueOf(String) gives TRUE only for "true" in any letter case. A missing value
		// or any other text gives FALSE, so an absent flag is off.
		Boolean isRelativeToArchiveRoot = Boolean.valueOf(getTaskParameterAsString("sourceRelativeToArchiveRoot"));
		Boolean isRelativeToTarget = Boolean.valueOf(getTaskParameterAsString("targetRelativeToArchiveRoot"));
		Boolean isRelativeToOpsDir = Boolean.valueOf(getTaskParameterAsString("sourceRelativeToOperationDir"));
		if(null == isRelativeToOpsDir){
			isRelativeToOpsDir = false;
		}
		Boolean targetRelativeToOpsDir = Boolean.valueOf(getTaskParameterAsString("targetRelativeToOperationDir"));
		if(null == targetRelativeToOpsDir){
			targetRelativeToOpsDir = false;
		}
		Boolean isNewer = Boolean.valueOf(getTaskParameterAsString("onlyIfNewer"));
		if(null == isNewer){
			isNewer = false;
		}

		// Update the copySource and/or copyTarget paths if they are relative to the archiveRoot or the operation directory.
		if (isRelativeToArchiveRoot) {
			copySource = this.getArchiveRoot() + File.separatorChar + copySource;
			this.getLog().debug("copySource set to: " + copySource);
		} else if (isRelativeToOpsDir){
			String lOpsSource = getExpandedWarOrEar();
			copySource = lOpsSource + File.separatorChar + copySource;
			this.getLog().debug("copySource set to: " + copySource);
		}
		if (isRelativeToTarget) {
			copyTarget = this.getArchiveRoot() + File.separatorChar + copyTarget;
			this.getLog().debug("copyTarget set to: " + copyTarget);
		} else if (targetRelativeToOpsDir){
			String operationDirTarget = getExpandedWarOrEar();
			copyTarget = operationDirTarget + File.separatorChar + copyTarget;
			this.getLog().debug("copyTarget set to: " + copyTarget);
		}

		// The count is taken from FileServices.listFiles on the source before the copy runs, so it
		// describes the source rather than what was copied. CollectionUtils.size returns 0 for a
		// null collection.
		if (StringUtils.isNotBlank(copyCounter)) {
			int counter = 0;
			// Get the number of files to be copied and store count in the copyCounter job param.
			File sourceFile = new File(copySource);
			Collection<File> allFiles = FileServices.listFiles(sourceFile, null, true);
			counter = CollectionUtils.size(allFiles);

			// Now run the copy task.
			CopyTaskCore.copy(copySource, copyTarget, this.getFailOnError(), isNewer);

			// The copyCounter value is the name of the job parameter to write, not a number. It is
			// stored only after the copy returns, so a copy that throws records no count.
			this.getJobParams().put(copyCounter, counter);
			this.getLog().info("copyCounter is >" + counter + "<");
		} else {
			CopyTaskCore.copy(copySource, copyTarget, this.getFailOnError(), isNewer);
		}
	}

	/**
	 * Parameters excluded from placeholder replacement.
	 * 
	 */
	@Override
	public List<String> getParamsIgnoredInReplacement() {
		// copyCounter must reach runTask unreplaced because its text is used as a job-parameter
		// key.
		return Arrays.asList("copyCounter");
	}

}
