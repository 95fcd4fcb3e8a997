/*
 * Installs a Helm release. runTask builds the domain from task parameters, wraps it in an
 * InstallCommand, runs it through the base class and logs the command output at info level.
 */
package com.jalvilia.rapiddeploy.plugins.cloudprovisioner.helm.tasks;

import com.jalvilia.rapiddeploy.plugins.cloudprovisioner.helm.command.InstallCommand;
import com.jalvilia.rapiddeploy.utilities.bean.BeanAuditer;
import com.jalvilia.rapiddeploy.utilities.command.Command;

import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ReleaseInstallTask extends AbstractHelmTask {
    private static final Log log = LogFactory.getLog(ReleaseInstallTask.class);

    @Override
    public void runTask(Map<String, Object> jobParameterMap) throws Throwable {
        log.debug("Domain data: " + BeanAuditer.ObjectToString(getDomain()));
        // getDomain returns the instance already built for the debug line above, so the logged
        // data and the command use the same object.
        Command cmd = new InstallCommand(getDomain());
        String output = run(cmd).toString();
        log.info("Helm install command output: [" + output + "]");
    }

    @Override
    protected Log getLog() {
        return log;
    }
}
