/*
 * Runs the import variant of AbstractConfigPropertiesTask: runTask only delegates to the parent,
 * and this class supplies the type string "import", its own logger and its class name.
 */
package com.jalvilia.rapiddeploy.orchestration.tasks.was;

import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class WebSphereConfigPropertiesImportTask extends AbstractConfigPropertiesTask {

    private static String TYPE = "import";
    /**
     * getClass() is the runtime class, so a subclass reports its own simple name.
     */
    private final String CLASS_NAME = this.getClass().getSimpleName();
    private static final Log log = LogFactory.getLog(WebSphereConfigPropertiesImportTask.class);

    @Override
    protected Log getLog() {
        return log;
    }

    @Override
    public void runTask(Map<String, Object> jobParameterMap) throws Throwable {
        super.runTask(jobParameterMap);
    }

    @Override
    protected String getType() {
        return TYPE;
    }

    @Override
    protected String getClassName() {
        return CLASS_NAME;
    }
}
