/*
 * Adds a Helm chart repository by running a RepoCommand of type add over the task's domain and
 * logging the output at info level.
 */
package com.jalvilia.rapiddeploy.plugins.cloudprovisioner.helm.tasks;

import com.jalvilia.rapiddeploy.plugins.cloudprovisioner.helm.command.RepoCommand;
import com.jalvilia.rapiddeploy.utilities.bean.BeanAuditer;
import com.jalvilia.rapiddeploy.utilities.command.Command;

import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RepositoryAddTask extends AbstractHelmTask {
    private static final Log log = LogFactory.getLog(RepositoryAddTask.class);

    @Override
    public void runTask(Map<String, Object> jobParameterMap) throws Throwable {
        log.debug("Domain data: " + BeanAuditer.ObjectToString(getDomain()));
        // The Type value is the only difference between the four repository tasks; all of them
        // pass the same cached domain from getDomain.
        Command cmd = new RepoCommand(RepoCommand.Type.add, getDomain());
        String output = run(cmd).toString();
        log.info("Helm repo add output: [" + output + "]");
    }

    @Override
    protected Log getLog() {
        return log;
    }
}
