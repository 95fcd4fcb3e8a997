/*
 * Passes the message, level, file, append and encoding task parameters to AntBasedEcho.doEcho, and
 * does nothing when hasRequiredTaskParams returns false.
 */
package com.jalvilia.rapiddeploy.orchestration.tasks.utils;

import com.jalvilia.rapiddeploy.orchestration.core.AbstractDeploymentTask;
import com.jalvilia.rapiddeploy.utilities.io.AntBasedEcho;

import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class EchoTask extends AbstractDeploymentTask {

    final static private Log log = LogFactory.getLog(EchoTask.class);

    @Override
    protected Log getLog() {
        return log;
    }

    @Override
    public void runTask(Map<String, Object> jobParameterMap) throws Throwable {
        if (hasRequiredTaskParams()) {
            String message = getTaskParameterAsString("message");
            String level = getTaskParameterAsString("level");
            String file = getTaskParameterAsString("file");
            // Boolean.valueOf gives true only for "true" in any letter case, so a missing or
            // different value means false.
            Boolean append = Boolean.valueOf(getTaskParameterAsString("append"));
            String encoding = getTaskParameterAsString("encoding");
            AntBasedEcho echo = new AntBasedEcho();
            echo.doEcho(message, level, file, append, encoding, true);
        }

    }
}
