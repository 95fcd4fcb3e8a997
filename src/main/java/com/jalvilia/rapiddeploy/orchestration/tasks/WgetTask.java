/*
 * Downloads remoteUrl into directory through the wget helper. It passes optional site and proxy
 * credentials, an alternate filename, and the onlyIfNewer and verbose flags. directory and
 * remoteUrl are required and are checked before anything is read. The proxy is built from host and
 * port by UrlHelper.
 */
package com.jalvilia.rapiddeploy.orchestration.tasks;

import com.jalvilia.rapiddeploy.orchestration.core.AbstractDeploymentTask;
import com.jalvilia.rapiddeploy.utilities.io.UrlHelper;
import com.jalvilia.rapiddeploy.utilities.io.wget;

import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * wget wget utility for Java
 *
 */
public class WgetTask extends AbstractDeploymentTask {

    private static final Log log = LogFactory.getLog(WgetTask.class);

    @Override
    protected Log getLog() {
        return log;
    }

    public WgetTask() {
        getRequiredTaskParams().add("directory");
        getRequiredTaskParams().add("remoteUrl");
    }

    @Override
    public void runTask(Map<String, Object> jobParameterMap) throws Throwable {
        if (!hasRequiredTaskParams()) {
            getLog().error("Task [ " + getTaskName() + " ]...FAILED...With the following exception.");
            throw new Exception("Not all required parameters have been provided to this task.");
        }
        String directory = getTaskParameterAsString("directory");
        String remoteUrl = getTaskParameterAsString("remoteUrl");
        String username = getTaskParameterAsString("username");
        String password = getTaskParameterAsString("password");
        String proxyUsername = getTaskParameterAsString("proxyUsername");
        String proxyPassword = getTaskParameterAsString("proxyPassword");
        String alternateFilename = getTaskParameterAsString("alternateFilename");
        // Boolean.valueOf yields true only for "true" in any letter case, so an absent or misspelt
        // flag means false.
        Boolean onlyIfNewer = Boolean.valueOf(getTaskParameterAsString("onlyIfNewer"));
        Boolean verbose = Boolean.valueOf(getTaskParameterAsString("verbose"));
        String proxyHost = getTaskParameterAsString("proxyHost");
        Integer proxyPort;
        // A missing or non-numeric proxyPort makes Integer.valueOf throw NumberFormatException,
        // and the port then falls back to 0.
        try {
            proxyPort = Integer.valueOf(getTaskParameterAsString("proxyPort"));
        }
        catch(NumberFormatException e) {
            proxyPort = 0;
        }
        
        // Arguments are positional, so their order must match wget.get: directory, URL, flags,
        // credentials, filename, proxy, then proxy credentials.
        wget.get(directory, remoteUrl, onlyIfNewer,verbose,username,password,alternateFilename, UrlHelper.getProxy(proxyHost,proxyPort), proxyUsername, proxyPassword);
    }

}
