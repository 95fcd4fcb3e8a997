/*
 * Restarts either one named IIS site or all sites, as the restartAll scope value selects. The IIS
 * server object builds the command, which runs from its IIS base directory.
 */
package com.jalvilia.rapiddeploy.plugins.products.microsoft.dotnet.task;

import com.jalvilia.rapiddeploy.exceptions.RapidDeployException;

import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RestartIISWebSiteTask extends AbstractIISTask {
	private static final Log log = LogFactory.getLog(RestartIISWebSiteTask.class);

	@Override
	protected Log getLog() {
		return log;
	}

	public void runTask(Map<String, Object> jobParameterMap) throws Throwable {
		Boolean startAllSites = getValueFromScope("restartAll", Boolean.FALSE, true);
		String exitString = getValueFromScope("exitString", "IIS Server Operation Completed.", true);

		String startCommand = "";
		// siteName is read only for a single-site restart. A blank name fails before any command
		// is built or run.
		if (!startAllSites) {
			String siteName = getValueFromScope("siteName", "", true);
			if (StringUtils.isBlank(siteName)) {
				throw new RapidDeployException("Site name is not set.");
			}

			startCommand = getIisServer().getRestartWebSiteCommand(siteName);

		} else {
			// When restartAll is true, siteName is never read.
			startCommand = getIisServer().getRestartAllWebSitesCommand();
		}

		String scriptReturnValue = runMsCommandlineTask(startCommand, getIisServer().getIISBaseDir(),
				exitString);
		getLog().info("Task output: \n" + scriptReturnValue);
	}

}
