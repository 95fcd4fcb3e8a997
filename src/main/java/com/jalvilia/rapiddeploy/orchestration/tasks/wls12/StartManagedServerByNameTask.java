/*
 * Starts one managed server by name through a script template. It adds the managedServerName
 * parameter under the ${managedServerName} placeholder key to the inherited parameter map, and it
 * selects the tasksPy/startManagedServerTask.py template and the START_MANAGEDSERVERS_ONLY step.
 */
package com.jalvilia.rapiddeploy.orchestration.tasks.wls12;

import java.util.Map;

public class StartManagedServerByNameTask extends CreateWebLogicResourceAbstractTask {

    @Override
    protected Map<String, Object> getParametersForPyArea() {
        Map<String, Object> parametersForPyArea = super.getParametersForPyArea();

        parametersForPyArea.put("${managedServerName}", getTaskParameterAsString("managedServerName"));

        return parametersForPyArea;
    }

    @Override
    protected String getPyAreaTemplateLocation() {
        return "tasksPy/startManagedServerTask.py";
    }

    @Override
    protected String getWebLogicImplementationStep() {
        return "START_MANAGEDSERVERS_ONLY";
    }

}
