/*
 * Starts Apache on Unix hosts by building an apachectl start command line, running it through the
 * platform shell and storing any output in a job parameter. Windows hosts get a warning and an
 * early return. The inherited sudo helper may prefix the command, and the archive root is the
 * working directory for the run.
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
 * Start Apache Task.
 *
 */
public class StartApacheTask extends AbstractDeploymentTask
{
	private static final Log log = LogFactory.getLog(StartApacheTask.class);

	@Override
	protected Log getLog()
	{
		return log;
	}

	public StartApacheTask()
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
			log.warn("Not running the start apache task on a windows platform");
            return;
		}

		String confFile =  getTaskParameterAsString("confFile");
		// If the parameter is null, String.valueOf yields the text "null", and that text becomes
		// the key.
		String outputParameter =  String.valueOf(getTaskParameterAsString("outputParameter"));
		String sudoPassword = getTaskParameterAsString("sudoPassword");

		// A blank or whitespace-only confFile falls back to the default config path for macOS or
		// for other Unix systems.
		if(StringUtils.isBlank(confFile)) {

			if(OsUtils.isMac()) {
				confFile = "/etc/apache2/httpd.conf";
			} else {
				confFile = "/etc/httpd/conf/httpd.conf";
			}
		}


		ArrayList<String> argsArray = new ArrayList<String>();
		StringBuffer commandString = new StringBuffer();
		commandString = this.setSudoForNonRootUser(commandString, sudoPassword);


		if(OsUtils.isUnix())
		{
			commandString.append(OsUtils.getUnixExistsPath("apachectl"));
			commandString.append(" -k ");
			commandString.append("start ");

			// The -f option is added only when the file exists; otherwise apachectl runs without
			// it.
			if(new File(confFile).exists()) {
				commandString.append(" -f ");
				commandString.append(confFile);
			}
		}

		// Only a host that is not Unix, where the sudo helper added nothing, reaches this point
		// with a blank command.
		if(StringUtils.isBlank(commandString.toString()))
		{
			log.warn("Not running the start apache task on unsupported platform");
			return;
		}

		// Example: the shell, its switch and one string such as "<apachectl path> -k start  -f
		// /etc/httpd/conf/httpd.conf" make up the argument array.
		argsArray.add(OsUtils.getCommandShell());
		argsArray.add(OsUtils.getCommandShellSwitch());
		argsArray.add(commandString.toString());
        // Run the command from the archive root directory
        String commandOutput = LocalScriptRunner.getInstance(getMaskedPasswordLog()).runEscapeResponse(argsArray.toArray(new String[argsArray.size()]),true,sudoEnvironment(null, sudoPassword), getArchiveRoot(), null);

        // Blank output leaves the job parameters unchanged.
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
