/*
 * Installs IIS modules by running one or more install commands in order from the archive root. The
 * commands come either from the IIS server object, built from a module list, custom parameters and
 * a restart flag, or from a single installCommand scope value. If no command results, the task
 * fails.
 */
package com.jalvilia.rapiddeploy.plugins.products.microsoft.dotnet.task;

import com.jalvilia.rapiddeploy.exceptions.RapidDeployException;
import com.jalvilia.rapiddeploy.plugins.products.microsoft.dotnet.server.AbstractIISServer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class InstallIISTask extends AbstractIISTask {
	private static final Log log = LogFactory.getLog(InstallIISTask.class);

	@Override
	protected Log getLog() {
		return log;
	}

	public void runTask(Map<String, Object> jobParameterMap) throws Throwable {

		String modulesValue = getTaskParameter("iisModules");
		// A ";"-separated value such as "A;B" yields two modules. A blank iisModules value selects
		// AbstractIISServer.ALL_MODULES.
		String[] modules = (StringUtils.isNotBlank(modulesValue)) ? modulesValue.split(";")
				: AbstractIISServer.ALL_MODULES;

		List<String> installCommands = new ArrayList<>();
		// A missing value, or any value BooleanUtils does not read as true, leaves the commands
		// unwrapped.
		boolean userStartCommand = BooleanUtils.toBoolean(getTaskParameterAsString("userStartCommand"));

		String installCommand = getValueFromScope("installCommand");
		String noRestart = getValueFromScope("noRestart");
		String customParams = getValueFromScope("customParams");
		String exitString = getValueFromScope("exitString", "The operation completed successfully.", true);

		if (StringUtils.isBlank(installCommand)) {

			// The flag is true when noRestart is blank or reads as true. Only an explicit false,
			// such as "false", passes false.
			installCommands.addAll(getIisServer().getInstallCommands(modules, customParams,
					StringUtils.isBlank(noRestart) || BooleanUtils.toBoolean(noRestart)));
		} else {
			StringBuilder cmd = new StringBuilder(installCommand);
			if (StringUtils.isNotBlank(customParams)) {
				cmd.append(" ").append(customParams);
			}
			installCommands.add(cmd.toString());
		}

		// Only the server-built list can be empty here, because the installCommand branch always
		// adds one entry.
		if (CollectionUtils.isNotEmpty(installCommands)) {
			for (String cmd : installCommands) {
				// START /w has cmd start the command and wait for it to finish. The logged text
				// shows the wrapped command.
				if (userStartCommand) {
					getLog().info("Command: " + "START /w " + cmd + "\nOutput: \n"
							+ runMsCommandlineTask("START /w " + cmd, getArchiveRoot(), exitString));
				} else {
					getLog().info(
							"Command: " + cmd + "\nOutput: \n" + runMsCommandlineTask(cmd, getArchiveRoot(), exitString));
				}
			}
		} else {
			throw new RapidDeployException("No Installation Command defined!");
		}

	}

}
