/*
 * Pipeline step that runs an email-sending task. getTaskClassName names SendEmailTask as the task
 * class, and the other overrides supply the step's short label "Email" and its large and small
 * icon resource paths.
 */
package com.jalvilia.rapiddeploy.orchestration.tasks.step;

import com.jalvilia.rapiddeploy.orchestration.tasks.SendEmailTask;
import com.jalvilia.rapiddeploy.service.plugin.step.AbstractTaskPipelineStep;

public class SendEmailPipelineStep extends AbstractTaskPipelineStep {

    private static final long serialVersionUID = -5991728820060561236L;


    @Override
    protected String getTaskClassName() {
        return SendEmailTask.class.getName();
    }

    @Override
    public String getShortName() {
        return "Email";
    }


    @Override
    public String getIconResourceName() {
        return "image/engine_64.png";
    }

    @Override
    public String getThumbnailResourceName() {
        return "image/engine_24.png";
    }


}
