/*
 * Stops either one named IIS site or every site, depending on stopAll. The IIS server object
 * supplies the command, which runs from its base directory.
 */
package com.jalvilia.rapiddeploy.plugins.products.microsoft.dotnet.task;

import com.jalvilia.rapiddeploy.exceptions.RapidDeployException;

import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class StopIISWebSiteTask extends AbstractIISTask {
	private static final Log log = LogFactory.getLog(StopIISWebSiteTask.class);

	@Override
	protected Log getLog() {
		return log;
	}

	public void runTask(Map<String, Object> jobParameterMap) throws Throwable {
		Boolean stopAllSites = getValueFromScope("stopAll", Boolean.FALSE, true);

		String exitString = getValueFromScope("exitString", "IIS Server Operation Completed.", true);

		String stopCommand = "";
		// When stopAll is unset or false, a non-blank siteName is required. A value of "  " counts
		// as blank and throws.
		if (!stopAllSites) {
			String siteName = getValueFromScope("siteName", "", true);
			if (StringUtils.isBlank(siteName)) {
				throw new RapidDeployException("Site name is not set.");
			}

			stopCommand = getIisServer().getStopWebSiteCommand(siteName);

		} else {
			stopCommand = getIisServer().getStopAllWebSitesCommand();
		}

		// Output is logged only after the command returns. The default exitString applies when
		// none is set in scope.
		String scriptReturnValue = runMsCommandlineTask(stopCommand, 
				getIisServer().getIISBaseDir(), exitString);
		getLog().info("Task output: \n" + scriptReturnValue);

	}

}
