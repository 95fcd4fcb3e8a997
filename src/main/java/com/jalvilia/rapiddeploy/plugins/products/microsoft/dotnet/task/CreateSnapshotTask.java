/*
 * Builds an msdeploy snapshot command from scope values and runs it through the Windows shell from
 * the IIS install directory, logging the output. Five link extensions are split into enabled and
 * disabled lists by their scope flags, and both lists go to the command builder. Any extra
 * parameters are appended verbatim after the generated command.
 */
package com.jalvilia.rapiddeploy.plugins.products.microsoft.dotnet.task;

import com.jalvilia.rapiddeploy.plugins.products.microsoft.dotnet.utils.MsDeployUtils;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Task to create a snapshot from IIS Server
 */
public class CreateSnapshotTask extends AbstractIISTask {

    private static final Log log = LogFactory.getLog(CreateSnapshotTask.class);

    @Override
    protected Log getLog() {
        return log;
    }

    public void runTask(Map<String, Object> jobParameterMap) throws Throwable {
        final String objectName = getValueFromScope("objectName", "", true);
        final Boolean backupServer = getValueFromScope("backupServer", false, false);
        final String filePath = getValueFromScope("filePath", "", false);
        final String computerName = getValueFromScope("computerName", "", true);
        final String userName = getValueFromScope("userName", "", true);
        final String password = getValueFromScope("password", "", true);
        final String extraParams = getValueFromScope("extraParams", "", true);
        // Each name is read as a boolean defaulting to true, so only extensions explicitly set
        // false land in the FALSE list; with ContentExtension=false alone, TRUE holds the other
        // four names and FALSE holds [ContentExtension].
        final Map<Boolean, List<String>> linkExtensions = getSeperateLinkExtensions(new String[] { "AppPool", "CertificateExtension",
                "ContentExtension", "FrameworkConfigExtension", "HttpCertConfigExtension" });
        final String exitString = getValueFromScope("exitString", "Web Deploy Operation Completed.", true);

        String command = MsDeployUtils.getCreateSnapshotCommand(objectName, backupServer, filePath, computerName, userName, password,
                linkExtensions.get(Boolean.TRUE), linkExtensions.get(Boolean.FALSE));

        // append additional command line parameter
        if (StringUtils.isNotBlank(extraParams)) {
            // A single space separates the generated command from the extra text; a blank or
            // whitespace-only extraParams leaves the command unchanged.
            command += " " + extraParams;
        }

        // The working directory comes from task parameter iisInstallPath, falling back to the
        // default inetsrv folder; on a non-Windows host this throws CommandInvocationException
        // before anything runs.
        final String scriptReturnValue = runMsCommandlineTask(command,
                getTaskParameter("iisInstallPath", "C:\\Windows\\System32\\inetsrv"), exitString);
        getLog().info("Task output: \n" + scriptReturnValue);

    }
}
