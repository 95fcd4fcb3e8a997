/*
 * Changes the owner of a file, or of files matched under a directory, by handing every input to
 * AntBasedChown in one call. runTask first checks and defaults those inputs. An empty owner or a
 * process user other than root stops the task with an exception. Empty include and exclude
 * patterns become empty strings, and a blank operationType becomes "file".
 */
package com.jalvilia.rapiddeploy.orchestration.tasks.unix;

import com.jalvilia.rapiddeploy.orchestration.core.AbstractDeploymentTask;
import com.jalvilia.rapiddeploy.utilities.io.AntBasedChown;
import com.jalvilia.rapiddeploy.utilities.os.OsUtils;

import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ChownTask extends AbstractDeploymentTask {
	private static final Log log = LogFactory.getLog(ChownTask.class);

	@Override
	protected Log getLog() {
		return log;
	}

	@Override
	public void runTask(Map<String, Object> jobParameterMap) throws Throwable {

		if (!hasRequiredTaskParams())
			;

		// Target file and directory come from getValueFromScope, unlike the other inputs, which
		// are read as task parameters.
		String targetFile = getValueFromScope("targetFile");
		String targetDir = getValueFromScope("targetDirectory");

		String filesetIncludes = getTaskParameterAsString("filesetIncludes");
		String filesetExcludes = getTaskParameterAsString("filesetExcludes");
		String operationType = getTaskParameterAsString("operationType");
		String maxParallel = getTaskParameterAsString("maxParallel");
		String owner = getTaskParameterAsString("owner");
		Boolean verbose = Boolean.valueOf(getTaskParameterAsString("verbose"));

		// Zero is passed on when maxParallel is empty; a value that is not a number makes parseInt
		// throw NumberFormatException.
		Integer maxParallelInt = 0;

		if (!StringUtils.isEmpty(maxParallel))
			maxParallelInt = Integer.parseInt(maxParallel);

		if (StringUtils.isEmpty(owner))
			throw new Exception("The owner parameter may not be empty.");

		// The process user name must equal root exactly; no sudo path is offered here.
		if (!OsUtils.getUserName().equals("root"))
			throw new Exception("The owning user of this proces must be root in order to user the chown task.");

		if (StringUtils.isEmpty(filesetIncludes))
			filesetIncludes = "";

		if (StringUtils.isEmpty(filesetExcludes))
			filesetExcludes = "";

		if (StringUtils.isBlank(operationType))
			operationType = "file";

		AntBasedChown antBasedChown = new AntBasedChown();
		// The base class failOnError setting is handed to AntBasedChown along with the targets and
		// patterns.
		antBasedChown.doChown(targetDir, targetFile, this.getFailOnError(), owner, filesetIncludes, filesetExcludes,
				verbose, maxParallelInt, operationType);

	}

}
