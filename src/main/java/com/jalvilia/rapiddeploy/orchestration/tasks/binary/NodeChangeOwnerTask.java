/*
 * Changes the owner of two directories on non-Windows hosts: first the directory named by the
 * directoryName task parameter, then a profile directory. The profile directory is taken from
 * profilePath in scope when it is not blank. Otherwise getProfilePath builds it from the cellID,
 * profileLocation and NodeProfile task parameters. Both paths are held in the directoryName field,
 * which is overwritten between the two ownership changes, so getResourceList must run before
 * getProfilePath.
 */
package com.jalvilia.rapiddeploy.orchestration.tasks.binary;

import com.jalvilia.rapiddeploy.orchestration.core.AbstractDeploymentTask;
import com.jalvilia.rapiddeploy.utilities.io.FileServices;

import java.io.File;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class NodeChangeOwnerTask extends AbstractDeploymentTask {

    private static final Log log = LogFactory.getLog(NodeChangeOwnerTask.class);

    private String directoryName;

    private String newOwner;

    private String profileLocation;

    private String nodeProfile;

    private String cellID;

    @Override
    protected Log getLog() {
        return log;
    }

    @Override
    public void runTask(Map<String, Object> jobParameterMap) throws Throwable {
        // On Windows the task logs and returns before reading any parameter, so missing parameters
        // are not reported there.
        if (isWindows()) {
            getLog().info("Task [" + getTaskName() + "]...not required for a windows host...");
            return;
        }
        // Fills directoryName and newOwner, or throws if any required task parameter is missing.
        getResourceList();
        File directory = new File(directoryName);
        FileServices.changeOwner(directory, newOwner);

        // Handle the folder for the profilePath
        String tmpString = getValueFromScope("profilePath", "", true);
        // A blank or whitespace-only profilePath falls through to deriving the path; any other
        // value replaces directoryName as given.
        if (StringUtils.isBlank(tmpString)) {
            getProfilePath();
        } else {
            directoryName = tmpString;
        }
        // directoryName now holds the profile directory, so this second call applies newOwner to
        // it.
        directory = new File(directoryName);
        FileServices.changeOwner(directory, newOwner);
    }

    void getResourceList() throws Exception {

        if (!this.hasRequiredTaskParams()) {
            getLog().error("Task [" + getTaskName() + "]...FAILED...With the following exception.");
            throw new Exception("Not all required parameters have been provided to this task.");
        }

        directoryName = this.getTaskParameterAsString("directoryName");
        newOwner = this.getTaskParameterAsString("newOwner");

    }

    /**
     * Rebuilds directoryName as the profile directory and relies on it still holding the first
     * directory. Throws if cellID is null or empty.
     */
    void getProfilePath() throws Exception {
        getLog().info("Task [" + getTaskName() + "]...profilePath was not provided, attempting to create it...");

        cellID = getTaskParameterAsString("cellID");
        if (cellID == null || cellID.equals("")) {
            getLog().error("Task [" + getTaskName() + "]...FAILED...a cellID was not provided");
            throw new Exception("Not all required properties have been provided to this task.");
        }

        profileLocation = getTaskParameterAsString("profileLocation");
        // Keeps directoryName up to and including its last '/' and appends cellID, so
        // /opt/was/base with cell01 gives /opt/was/cell01. With no '/', lastIndexOf gives -1, the
        // prefix is empty and the result is just cellID.
        if (profileLocation == null || profileLocation.equals("")) {
            // if none provided, use directoryName Root
            profileLocation = directoryName.substring(0, directoryName.lastIndexOf('/') + 1) + cellID;
        }

        nodeProfile = getTaskParameterAsString("NodeProfile");
        if (nodeProfile == null || nodeProfile.equals("")) {
            // if none provided, use AppServer
            nodeProfile = "AppServer";
        }

        // For example, /opt/was/cell01 and the AppServer default give /opt/was/cell01, then sep,
        // then AppServer.
        directoryName = profileLocation + sep + nodeProfile;
    }
}
