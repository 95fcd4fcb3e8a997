/*
 * Lists Helm chart repositories with a RepoCommand of type list and logs the result. When an
 * output parameter name is given, it also stores the raw text in the job parameters so later tasks
 * can read it.
 */
package com.jalvilia.rapiddeploy.plugins.cloudprovisioner.helm.tasks;

import com.jalvilia.rapiddeploy.plugins.cloudprovisioner.helm.command.RepoCommand;
import com.jalvilia.rapiddeploy.utilities.bean.BeanAuditer;
import com.jalvilia.rapiddeploy.utilities.command.Command;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RepositoryListTask extends AbstractHelmTask {
    private static final Log log = LogFactory.getLog(RepositoryListTask.class);

    @Override
    public void runTask(Map<String, Object> jobParameterMap) throws Throwable {
        log.debug("Domain data: " + BeanAuditer.ObjectToString(getDomain()));
        Command cmd = new RepoCommand(RepoCommand.Type.list, getDomain());
        String output = run(cmd).toString();
        log.info("Helm repo list output: [" + output + "]");
        String outputParameter = String.valueOf(getTaskParameterAsString("outputParameter"));
        // Blank or empty names skip storing. A name such as repos makes the full output text the
        // value under repos in the job-parameter map.
        if (StringUtils.isNotBlank(outputParameter)) {
            getJobParams().put(outputParameter, output);
        }
    }

    @Override
    protected Log getLog() {
        return log;
    }
}
