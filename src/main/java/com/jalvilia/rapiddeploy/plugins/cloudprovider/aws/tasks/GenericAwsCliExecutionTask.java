/*
 * Builds and runs an AWS CLI command through the local shell, and can store the command's output
 * in a job parameter. Credentials, region and output format are taken from task scope, not from
 * the base class's credential setup. When the command names no profile, the keys are first written
 * into a "rapiddeploy" CLI profile that the command then uses. Flags are added only when the
 * command does not already contain them.
 */
package com.jalvilia.rapiddeploy.plugins.cloudprovider.aws.tasks;

import com.jalvilia.rapiddeploy.plugins.cloudprovider.aws.utils.AWSUtils;
import com.jalvilia.rapiddeploy.utilities.exec.LocalScriptRunner;
import com.jalvilia.rapiddeploy.utilities.os.OsUtils;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class GenericAwsCliExecutionTask extends AbstractAwsTask {

	private static final Log log = LogFactory.getLog(GenericAwsCliExecutionTask.class);

	@Override
	protected Log getLog() {
		return log;
	}

	@Override
	public void runTask(Map<String, Object> jobParameterMap) throws Throwable {
		awsAccessKey = getValueFromScope("awsAccessKey", "", true);
		awsSecretKey = getValueFromScope("awsSecretKey", "", true);
		awsRegion = getValueFromScope("awsRegion", "", true);
		String awsCliInstallationPath = getValueFromScope("awsCliInstallationPath", "", true);
		String outputFormat = getValueFromScope("outputFormat", "", true);
		String awsCommand = getValueFromScope("awsCommand", "", false);
		String awsCliExec = "";
		// Without an installation path, the aws executable is found through the OS utility lookup.
		if (StringUtils.isNotBlank(awsCliInstallationPath))  {
			awsCliExec = awsCliInstallationPath + sep + "aws";
		} else {
			awsCliExec = OsUtils.getUnixExecutablePath("aws");
		}

		String setConfigCommand = "";
		// Runs only when the command has no profile of its own and both keys are present. The two
		// configure calls must finish before the command runs, because it relies on that profile.
		if (!awsCommand.contains("--profile") && StringUtils.isNotBlank(awsAccessKey) && StringUtils.isNotBlank(awsSecretKey)) {
			setConfigCommand = awsCliExec + " configure set aws_access_key_id " + awsAccessKey + " --profile rapiddeploy";
			LocalScriptRunner.getInstance(getMaskedPasswordLog())
					.run(setConfigCommand, true, prepareEnvironmentVariables(), getArchiveRoot());

			setConfigCommand = awsCliExec + " configure set aws_secret_access_key " + awsSecretKey + " --profile rapiddeploy";
			LocalScriptRunner.getInstance(getMaskedPasswordLog())
					.run(setConfigCommand, true, prepareEnvironmentVariables(), getArchiveRoot());

			awsCommand = awsCommand + " --profile rapiddeploy";
		}
		if (!awsCommand.contains("--region") && StringUtils.isNotBlank(awsRegion)) {
			// The region name is converted to a region id before it is added as a flag.
			awsCommand = awsCommand + " --region " + AWSUtils.getRegionIdByName(awsRegion);
		}
		if (!awsCommand.contains("--output") && StringUtils.isNotBlank(outputFormat)) {
			awsCommand = awsCommand + " --output " + outputFormat;
		}

		// A leading "aws" is replaced by the resolved executable. substring(4) also drops the
		// space after it. For example, "aws s3 ls" becomes "<exec> s3 ls --region …" once the
		// flags are added.
		if (awsCommand.startsWith("aws")) {
			awsCommand = awsCliExec + " " + awsCommand.substring(4);
		} else {
			awsCommand = awsCliExec + " " + awsCommand;
		}

		getLog().info("Running AWS CLI command: " + awsCommand);
		// The command goes through the OS shell as one argument. The text output is returned and
		// then stored below.
		String commandOutput = LocalScriptRunner.getInstance(getMaskedPasswordLog())
				.run(new String[]{OsUtils.getCommandShell(), OsUtils.getCommandShellSwitch(), awsCommand},
						true, prepareEnvironmentVariables(), getArchiveRoot());

		String outputParameter = String.valueOf(getTaskParameterAsString("outputParameter"));
		if (StringUtils.isNotBlank(outputParameter)) {
			getJobParams().put(outputParameter, commandOutput);
		}
	}

    private Map<String, String> prepareEnvironmentVariables() {
        // Task entries of the variable type become environment variables. When there are none, an
        // empty map is returned instead of null.
        Map<String, String> environmentVariables = getTaskEntries(TYPE_VARIABLE);
        if (environmentVariables == null || environmentVariables.isEmpty()) {
            environmentVariables = new HashMap<>();
        }
        return environmentVariables;
    }
}
