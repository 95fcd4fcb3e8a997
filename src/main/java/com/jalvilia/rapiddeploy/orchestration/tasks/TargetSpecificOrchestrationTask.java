/*
 * A task that only supplies its own logger; its runTask does nothing with the job parameters.
 */
package com.jalvilia.rapiddeploy.orchestration.tasks;

import com.jalvilia.rapiddeploy.orchestration.core.AbstractDeploymentTask;

import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class TargetSpecificOrchestrationTask extends AbstractDeploymentTask {

    private static final Log log = LogFactory.getLog(TargetSpecificOrchestrationTask.class);

    @Override
    protected Log getLog() {
        return log;
    }

    /**
     * Empty on purpose or not, running this task changes no files or parameters here.
     */
    @Override
    public void runTask(Map<String, Object> jobParameterMap) throws Throwable {

    }
}
