/*
 * Stops Apache on Unix hosts by building an apachectl stop command line, running it through the
 * platform shell and storing any output in a job parameter. Windows hosts get a warning and an
 * early return. Apart from the action word and the empty-value test on confFile, it follows the
 * same steps as the start task.
 */
package com.jalvilia.rapiddeploy.orchestration.tasks.apache;

import com.jalvilia.rapiddeploy.orchestration.core.AbstractDeploymentTask;
import com.jalvilia.rapiddeploy.utilities.exec.LocalScriptRunner;
import com.jalvilia.rapiddeploy.utilities.os.OsUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Stop Apache Task.
 *
 */
public class StopApacheTask extends AbstractDeploymentTask
{
	private static final Log log = LogFactory.getLog(StopApacheTask.class);

	@Override
	protected Log getLog()
	{
		return log;
	}

	public StopApacheTask()
	{
		// outputParameter names the job parameter that receives the command output.
		getRequiredTaskParams().add("outputParameter");
	}

	@Override
	public void runTask(Map<String, Object> jobParameterMap) throws Throwable
	{
		if(!hasRequiredTaskParams())
		{
		}

		// Only run on unix
		if (OsUtils.isWindows())
		{
			log.warn("Not running the stop apache task on a windows platform");
            return;
		}
		String confFile =  getTaskParameterAsString("confFile");
		// A null parameter becomes the key "null" through String.valueOf.
		String outputParameter =  String.valueOf(getTaskParameterAsString("outputParameter"));
		String sudoPassword = getTaskParameterAsString("sudoPassword");

		// isEmpty, unlike isBlank, keeps a whitespace-only confFile; that path rarely exists, so
		// -f is then left off.
		if(StringUtils.isEmpty(confFile))
		{
			if(OsUtils.isMac()) {
				confFile = "/etc/apache2/httpd.conf";
			} else {
				confFile = "/etc/httpd/conf/httpd.conf";
			}

		}

		ArrayList<String> argsArray = new ArrayList<String>();
			StringBuffer commandString = new StringBuffer();
			// The sudo helper may put a prefix ahead of the apachectl path.
			commandString = this.setSudoForNonRootUser(commandString, sudoPassword);


		if(OsUtils.isUnix())
		{
			commandString.append(OsUtils.getUnixExistsPath("apachectl"));
			commandString.append(" -k ");
			commandString.append("stop ");

			// Example: with the default Linux file present, the command ends with "-k stop  -f
			// /etc/httpd/conf/httpd.conf".
			if(new File(confFile).exists()) {
				commandString.append(" -f ");
				commandString.append(confFile);
			}

		}
		// The command is blank only off Unix, when no sudo prefix was added.
		if(StringUtils.isBlank(commandString.toString()))
		{
			log.warn("Not running the stop apache task on unsupported platform");
			return;
		}

		argsArray.add(OsUtils.getCommandShell());
		argsArray.add(OsUtils.getCommandShellSwitch());
		argsArray.add(commandString.toString());
		// Run the command from the archive root directory
		String commandOutput = LocalScriptRunner.getInstance(getMaskedPasswordLog()).runEscapeResponse(argsArray.toArray(new String[argsArray.size()]),true,sudoEnvironment(null, sudoPassword), getArchiveRoot(), null);


		// Only non-blank output is stored, so an earlier value under the same key survives a
		// silent run.
		if(StringUtils.isNotBlank(commandOutput))
		{
			// Store the results in the 'outputParameter' section
			getJobParams().put(outputParameter, commandOutput);
		}
	}

	@Override
	public List<String> getParamsIgnoredInReplacement()
	{
		// Keeps outputParameter out of parameter replacement because its value is used as a key
		// name.
		return Arrays.asList("outputParameter");
	}
}
