/*
 * Restarts either all websites or one named website by running the command supplied by the IIS
 * server object from its base directory, then logs the output. When restartAll is not set, a site
 * name is required and its absence fails the task before any command runs.
 */
package com.jalvilia.rapiddeploy.plugins.products.microsoft.dotnet.task;

import com.jalvilia.rapiddeploy.exceptions.RapidDeployException;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Task to restart a given website or all websites on IIS Server
 */
public class RestartIISWebSiteTask extends AbstractIISTask {

    // logger for this class
    private static final Log log = LogFactory.getLog(RestartIISWebSiteTask.class);

    @Override
    protected Log getLog() {
        return RestartIISWebSiteTask.log;
    }

    public void runTask(Map<String, Object> jobParameterMap) throws Throwable {

        // Defaults to false, so a site name is needed unless restartAll is set true.
        final Boolean startAllSites = getValueFromScope("restartAll", false, true);
        final String exitString = getValueFromScope("exitString", "IIS Server Operation Completed.", true);

        // The empty start value is always replaced by one of the two branches below.
        String startCommand = "";

        if (!startAllSites) {
            final String siteName = getValueFromScope("siteName", "", true);

            if (StringUtils.isBlank(siteName)) {
                // A blank or whitespace-only site name stops the task here rather than passing an
                // empty name to the server.
                throw new RapidDeployException("Site name is not set.");
            }

            startCommand = getIisServer().getRestartWebSiteCommand(siteName);

        } else {
            startCommand = getIisServer().getRestartAllWebSitesCommand();
        }

        final String scriptReturnValue = runMsCommandlineTask(startCommand, getIisServer().getIISBaseDir(), exitString);

        getLog().info("Task output: \n" + scriptReturnValue);
    }

}
