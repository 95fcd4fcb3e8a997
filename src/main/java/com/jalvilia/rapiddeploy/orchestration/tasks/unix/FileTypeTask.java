/*
 * Reports a file's type by running the file command on a path and storing the output in the job
 * parameter named by outputParameter. If the required parameters are missing, runTask does
 * nothing. On Windows it returns with a warning. It throws if targetFile is blank or does not
 * exist, and otherwise runs the command through LocalScriptRunner.
 */
package com.jalvilia.rapiddeploy.orchestration.tasks.unix;

import com.jalvilia.rapiddeploy.orchestration.core.AbstractDeploymentTask;
import com.jalvilia.rapiddeploy.utilities.exec.LocalScriptRunner;
import com.jalvilia.rapiddeploy.utilities.os.OsUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class FileTypeTask extends AbstractDeploymentTask {

	private static final Log log = LogFactory.getLog(FileTypeTask.class);

	public FileTypeTask() {
		super();
		this.getRequiredTaskParams().add("outputParameter");

	}

	@Override
	public void runTask(Map<String, Object> jobParameters) throws Throwable {
		// The whole body sits under this test, so missing required parameters end the task
		// silently rather than with an error.
		if (hasRequiredTaskParams()) {

			String outputParameter = getTaskParameterAsString("outputParameter");
			String targetFile = getTaskParameterAsString("targetFile");

			if (OsUtils.isWindows()) {
				log.warn("Not running the file type task on a windows platform");
				return;
			}

			if (StringUtils.isBlank(targetFile))
				throw new Exception("The targetFile parameter may not be empty.");

			// The path is checked for existence in Java before the shell runs, so a missing file
			// fails with its absolute path in the message.
			File file = new File(targetFile);
			if (!file.exists()) {
				throw new Exception("The file specified at: " + file.getAbsolutePath() + " does not exist.");
			}

			ArrayList<String> argsArray = new ArrayList<String>();
			StringBuffer commandString = new StringBuffer(OsUtils.getUnixExecutablePath("file"));

			commandString.append(" ");
			commandString.append(shellQuote(targetFile));

			argsArray.add(OsUtils.getCommandShell());
			argsArray.add(OsUtils.getCommandShellSwitch());
			argsArray.add(commandString.toString());

			// A null environment is passed with no sudo setup, and the command line has no sudo
			// prefix.
			String commandOutput = LocalScriptRunner.getInstance(getMaskedPasswordLog()).runEscapeResponse(
					argsArray.toArray(new String[argsArray.size()]), true, null, getArchiveRoot(), null);

			if (StringUtils.isNotBlank(commandOutput)) {
				this.getJobParams().put(outputParameter, commandOutput);
			}

		}

	}

	/**
	 * Wraps the path in single quotes and rewrites each quote inside it as '\'' so that spaces and
	 * quotes in file names reach file as one argument.
	 */
	private static String shellQuote(String value) {
		if (StringUtils.isEmpty(value))
			return value;
		return "'" + value.replace("'", "'\\''") + "'";
	}

	@Override
	public List<String> getParamsIgnoredInReplacement() {
		return Arrays.asList("outputParameter");
	}

}
