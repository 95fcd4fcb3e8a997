/*
 * Specialises the WebLogic resource task for application deployment. It swaps in the
 * deployAppTask.py template and the step "DEPLOY_APP", and adds five application placeholders to
 * the base ones.
 */
package com.jalvilia.rapiddeploy.orchestration.tasks.wls12;

import java.util.Map;

public class DeployAppTask extends CreateWebLogicResourceAbstractTask {
    @Override
    protected Map<String,Object> getParametersForPyArea() {
        // Starts from the base map so the domain and admin placeholders stay filled, then adds the
        // application keys on top.
        Map<String,Object> parametersForPyArea = super.getParametersForPyArea();
        parametersForPyArea.put("${appName}", getTaskParameterAsString("appName"));
        parametersForPyArea.put("${appPath}", getTaskParameterAsString("appPath"));
        parametersForPyArea.put("${appTargets}", getTaskParameterAsString("appTargets"));
        parametersForPyArea.put("${appCreatePlan}", getTaskParameterAsString("appCreatePlan"));
        parametersForPyArea.put("${appPlanPath}", getTaskParameterAsString("appPlanPath"));
        return parametersForPyArea;
    }

    @Override
    protected String getPyAreaTemplateLocation() {
        return "tasksPy/deployAppTask.py";
    }

    @Override
    protected String getWebLogicImplementationStep() {
        return "DEPLOY_APP";
    }
}
