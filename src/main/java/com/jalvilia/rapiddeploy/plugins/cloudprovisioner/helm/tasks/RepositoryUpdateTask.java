/*
 * Updates Helm chart repositories by running a RepoCommand of type update built from the task's
 * domain and logging the output at info level.
 */
package com.jalvilia.rapiddeploy.plugins.cloudprovisioner.helm.tasks;

import com.jalvilia.rapiddeploy.plugins.cloudprovisioner.helm.command.RepoCommand;
import com.jalvilia.rapiddeploy.utilities.bean.BeanAuditer;
import com.jalvilia.rapiddeploy.utilities.command.Command;

import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RepositoryUpdateTask extends AbstractHelmTask {
    private static final Log log = LogFactory.getLog(RepositoryUpdateTask.class);

    @Override
    public void runTask(Map<String, Object> jobParameterMap) throws Throwable {
        log.debug("Domain data: " + BeanAuditer.ObjectToString(getDomain()));
        // Only Type.update differs from the other repository tasks; the cached domain from
        // getDomain is passed unchanged.
        Command cmd = new RepoCommand(RepoCommand.Type.update, getDomain());
        String output = run(cmd).toString();
        log.info("Helm repo update output: [" + output + "]");
    }

    @Override
    protected Log getLog() {
        return log;
    }
}
