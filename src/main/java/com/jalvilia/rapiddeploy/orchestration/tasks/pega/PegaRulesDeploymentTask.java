/*
 * Deploys Pega rules archives by running a configured Pega script once for each file in a source
 * folder under the archive root, then copies that folder to a rules location. runTask checks the
 * twelve required parameters, collects the files, sorts them with NaturalOrderComparator and hands
 * each path to executePegaCommand. executePegaCommand builds the script's argument list from task
 * parameters and runs it through LocalScriptRunner, with the task's variable entries as the
 * environment. Any failing run throws, which stops the loop before the copy.
 */
package com.jalvilia.rapiddeploy.orchestration.tasks.pega;

import com.jalvilia.rapiddeploy.orchestration.core.AbstractDeploymentTask;
import com.jalvilia.rapiddeploy.utilities.bean.NaturalOrderComparator;
import com.jalvilia.rapiddeploy.utilities.exec.LocalScriptRunner;
import com.jalvilia.rapiddeploy.utilities.io.FileServices;
import com.jalvilia.rapiddeploy.utilities.os.OsUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class PegaRulesDeploymentTask extends AbstractDeploymentTask {
	private static final Log log = LogFactory
			.getLog(PegaRulesDeploymentTask.class);

	@Override
	protected Log getLog() {
		return log;
	}

	/**
	 * All twelve parameters are registered here so that hasRequiredTaskParams refuses to run when
	 * any is missing; executePegaCommand reads most of them again on every call.
	 */
	public PegaRulesDeploymentTask() {
		super();

		getRequiredTaskParams().add("pegaScriptLocation");
		getRequiredTaskParams().add("pegaScriptName");

		getRequiredTaskParams().add("pegaOperation");
		getRequiredTaskParams().add("pegaDriverClass");
		getRequiredTaskParams().add("pegaDriverJAR");

		getRequiredTaskParams().add("pegaDbType");
		getRequiredTaskParams().add("pegaDbURL");
		getRequiredTaskParams().add("pegaDbUser");
		getRequiredTaskParams().add("pegaDbPassword");
		getRequiredTaskParams().add("pegaUdbSchema");

		getRequiredTaskParams().add("pegaRelativeFileLocation");
		getRequiredTaskParams().add("pegaRulesLocation");

	}

	@Override
	public void runTask(Map<String, Object> jobParameterMap) throws Throwable {
		if (this.hasRequiredTaskParams()) {
			String lpegaRelativeFileLocation = getTaskParameterAsString("pegaRelativeFileLocation");
			String lpegaRulesLocation = getTaskParameterAsString("pegaRulesLocation");

			// srcDir is both where the archives to deploy are listed and the tree copied to the
			// rules location afterwards.
			File srcDir = new File(getArchiveRoot() + OsUtils.getFileSep()
					+ lpegaRelativeFileLocation);
			Map<String, String> vars = getTaskEntries(TYPE_VARIABLE);

			List<File> rulesFiles = new ArrayList<File>(FileServices.listFiles(
					srcDir, null, false));
			// Sorting makes the deployment order follow the comparator rather than whatever order
			// the file listing returns.
			Collections.sort(rulesFiles, new NaturalOrderComparator());

			for (File ruleFile : rulesFiles) {
				executePegaCommand(ruleFile.getAbsolutePath(), vars);
			}
			// This copy is reached only if every archive above deployed without throwing.
			File destDir = new File(lpegaRulesLocation);
			FileServices.copy(srcDir, destDir, false);

			// The OS name is only logged; nothing below uses it.
			String osName = new String(System.getProperty("os.name"));
			getLog().info("OS Name is: " + osName);
		} else {
			// Missing parameters fail the job here instead of being skipped quietly.
			getLog().error("Task [ " + this.getTaskName() + " ]...FAILED...With the following exception.");
			throw new Exception("Not all required parameters have been provided to this task.");
		}
	}

	/**
	 * Runs the pega script to deploy the given rules archive.
	 * 
	 * @param ruleFileName
	 *            The path of the rules archive to deploy.
	 * @param envVars
	 *            The environment variables for the command.
	 * @throws Exception
	 *             On error.
	 */
	private void executePegaCommand(String ruleFileName, Map<String, String> envVars)
			throws Exception {
		getLog().info("Performing pega Deployment...");

		// The script name goes first so the runner treats it as the command; each flag is followed
		// by its value, and the archive path comes last.
		ArrayList<String> commandExtension = new ArrayList<String>();

		// Arguments for the command
		commandExtension.add(getTaskParameterAsString("pegaScriptName"));

		commandExtension.add(getTaskParameterAsString("pegaOperation"));
		commandExtension.add("--driverClass");
		commandExtension.add(getTaskParameterAsString("pegaDriverClass"));
		commandExtension.add("--driverJAR");
		commandExtension.add(getTaskParameterAsString("pegaDriverJAR"));
		commandExtension.add("--dbType");
		commandExtension.add(getTaskParameterAsString("pegaDbType"));
		commandExtension.add("--dbURL");
		commandExtension.add(getTaskParameterAsString("pegaDbURL"));
		commandExtension.add("--dbUser");
		commandExtension.add(getTaskParameterAsString("pegaDbUser"));
		// The database password travels as a plain command argument, which is why the runner is
		// built with getMaskedPasswordLog().
		commandExtension.add("--dbPassword");
		commandExtension.add(getTaskParameterAsString("pegaDbPassword"));
		commandExtension.add("--udbSchema");
		commandExtension.add(getTaskParameterAsString("pegaUdbSchema"));
		commandExtension.add("--archivePath");
		commandExtension.add(ruleFileName);

		try {
			// The variable entries are passed as the environment and pegaScriptLocation as the
			// final argument; the returned output is logged at info.
			String commandOut = LocalScriptRunner.getInstance(getMaskedPasswordLog())
					.run(commandExtension.toArray(new String[commandExtension
							.size()]), true, envVars, getTaskParameterAsString("pegaScriptLocation"));
			getLog().info("Output of PegaCommand" + commandOut);
		} catch (Exception e) {
			// The rethrown exception has only a fixed message, so the cause and stack trace
			// survive only in this log entry.
			log.error(e.getMessage(), e);
			// Need to throw or engine will still think there was no error..
			throw new Exception("Error executing PegaCommand");
		}
	}

}
