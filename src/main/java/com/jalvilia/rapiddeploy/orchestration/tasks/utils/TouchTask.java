/*
 * Touches the files under a target directory, or a single target file, through AntBasedTouch, with
 * an optional dateTime and include and exclude patterns.
 */
package com.jalvilia.rapiddeploy.orchestration.tasks.utils;

import com.jalvilia.rapiddeploy.orchestration.core.AbstractDeploymentTask;
import com.jalvilia.rapiddeploy.utilities.io.AntBasedTouch;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class TouchTask extends AbstractDeploymentTask {
    private static final Log log = LogFactory.getLog(TouchTask.class);

    @Override
    protected Log getLog() {
        return log;
    }

    @Override
    public void runTask(Map<String, Object> jobParameterMap) throws Throwable {
        if (!hasRequiredTaskParams());

        // targetFile and targetDirectory come from scope, while the other options are read as
        // plain task parameters.
        String targetFile = getValueFromScope("targetFile");
        String targetDir = getValueFromScope("targetDirectory");
        String filesetIncludes    = getTaskParameterAsString("filesetIncludes");
        String filesetExcludes    = getTaskParameterAsString("filesetExcludes");
        String dateTime = getTaskParameterAsString("dateTime");
        // Boolean.valueOf gives true only for the text true in any letter case, so a missing or
        // misspelt flag becomes false.
        Boolean verbose = Boolean.valueOf(getTaskParameterAsString("verbose"));
        Boolean createDirectories = Boolean.valueOf(getTaskParameterAsString("createDirectories"));

        // Missing patterns become empty strings, so doTouch never receives null for them.
        if (StringUtils.isEmpty(filesetIncludes)) {
            filesetIncludes = "";
        }
        if (StringUtils.isEmpty(filesetExcludes)) {
            filesetExcludes = "";
        }

        AntBasedTouch antBasedTouch = new AntBasedTouch();
        antBasedTouch.doTouch(targetDir, targetFile, dateTime, filesetIncludes, filesetExcludes, createDirectories, verbose);
    }
}
