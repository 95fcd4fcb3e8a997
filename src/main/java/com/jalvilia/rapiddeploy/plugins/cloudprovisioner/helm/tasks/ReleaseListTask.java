/*
 * Lists Helm releases by running a ListCommand built from the task's domain and logging the
 * output. When an output parameter name is configured, it also publishes the raw text as a job
 * parameter for later tasks.
 */
package com.jalvilia.rapiddeploy.plugins.cloudprovisioner.helm.tasks;

import com.jalvilia.rapiddeploy.plugins.cloudprovisioner.helm.command.ListCommand;
import com.jalvilia.rapiddeploy.utilities.bean.BeanAuditer;
import com.jalvilia.rapiddeploy.utilities.command.Command;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ReleaseListTask extends AbstractHelmTask {
    private static final Log log = LogFactory.getLog(ReleaseListTask.class);

    @Override
    public void runTask(Map<String, Object> jobParameterMap) throws Throwable {
        log.debug("Domain data: " + BeanAuditer.ObjectToString(getDomain()));
        Command cmd = new ListCommand(getDomain());
        String output = run(cmd).toString();
        log.info("Helm list output: [" + output + "]");
        String outputParameter = String.valueOf(getTaskParameterAsString("outputParameter"));
        // A blank or empty name skips publishing; otherwise the text is stored under that exact
        // name. For example, outputParameter set to releases stores the list output under
        // releases.
        if (StringUtils.isNotBlank(outputParameter)) {
            getJobParams().put(outputParameter, output);
        }
    }

    @Override
    protected Log getLog() {
        return log;
    }
}
