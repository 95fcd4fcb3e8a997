/*
 * Uninstalls a Helm release. runTask wraps the cached domain in an UninstallCommand, runs it
 * through the base class and logs the output at info level.
 */
package com.jalvilia.rapiddeploy.plugins.cloudprovisioner.helm.tasks;

import com.jalvilia.rapiddeploy.plugins.cloudprovisioner.helm.command.UninstallCommand;
import com.jalvilia.rapiddeploy.utilities.bean.BeanAuditer;
import com.jalvilia.rapiddeploy.utilities.command.Command;

import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ReleaseUninstallTask extends AbstractHelmTask {
    private static final Log log = LogFactory.getLog(ReleaseUninstallTask.class);

    @Override
    public void runTask(Map<String, Object> jobParameterMap) throws Throwable {
        log.debug("Domain data: " + BeanAuditer.ObjectToString(getDomain()));
        // The same cached domain instance logged above feeds the command, so the debug line shows
        // exactly what the command receives.
        Command cmd = new UninstallCommand(getDomain());
        String output = run(cmd).toString();
        log.info("Helm uninstall command output: [" + output + "]");
    }

    @Override
    protected Log getLog() {
        return log;
    }
}
