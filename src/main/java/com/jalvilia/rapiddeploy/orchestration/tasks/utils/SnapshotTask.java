/*
 * Takes a snapshot of a file system environment through the inherited takeSnapshot and reports it
 * under a fixed product type label.
 */
package com.jalvilia.rapiddeploy.orchestration.tasks.utils;

import com.jalvilia.rapiddeploy.exceptions.RapidDeployException;
import com.jalvilia.rapiddeploy.orchestration.core.AbstractSnapshotTask;
import com.jalvilia.rapiddeploy.utilities.bean.ExceptionHelper;

import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SnapshotTask extends AbstractSnapshotTask {
    private static final Log log = LogFactory.getLog(SnapshotTask.class);

    protected Log getLog() {
        return log;
    }

    @Override
    public void runTask(Map<String, Object> jobParameterMap) throws Throwable {
        try {
             takeSnapshot();
        } catch (Exception e) {
            throw new RapidDeployException("Could not take Snapshot. Error: " + ExceptionHelper.stack2string(e));
        }
    }
    @Override
    public  String getEnvironmentProductType(){
        return "File system domain";
    }
}
