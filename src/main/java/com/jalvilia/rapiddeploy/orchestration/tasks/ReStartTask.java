/*
 * Starts the servers found under an install path, choosing them with the optional "type" filter.
 * getResourceList checks parameters, defaults the filter and turns installPath into a canonical
 * path. startWASservers then walks every profile and the servers in it, and calls startServer for
 * each match. Each started server's name is mapped to its profile path in the job params. The full
 * list of started servers is stored under "serverList".
 */
package com.jalvilia.rapiddeploy.orchestration.tasks;

import com.jalvilia.rapiddeploy.orchestration.core.AbstractWebSphereBinaryTask;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ReStartTask extends AbstractWebSphereBinaryTask {
    private final static Log log = LogFactory.getLog(ReStartTask.class);

    @Override
    protected Log getLog() {
        return log;
    }

    private  String installPath;
    private  String serverType;
    private  String[] serverList;
    private  String[] profiles;
    /**
     * Collects started servers across all profiles. It is published to the job params only after
     * every profile has been processed.
     */
    private final ArrayList<String> serverStarted = new ArrayList<>();

    public ReStartTask() {
        getRequiredTaskParams().add("installPath");
    }

    public void runTask(Map<String, Object> jobParameterMap)
            throws Throwable
    {
        getResourceList();
        startWASservers();
    }

    void getResourceList()
            throws Exception
    {
        if(!hasRequiredTaskParams()) {
            getLog().error("Task [" + getTaskName() + "]...FAILED...With the following exception.");
            throw new Exception("Not all required parameters have been provided to this task.");
        }
        serverType  = getTaskParameterAsString("type");
        if(serverType == null || serverType.equals("")){
            // A missing or empty type starts every server.
            serverType = "all";     // default when the parameter is not supplied
        }

        // installPath
        installPath = getValueFromScope("installPath", "", false);
        File installDir = new File(installPath);
        // getCanonicalPath resolves relative segments such as ".." and symbolic links, so the
        // profile lookups get an absolute path.
        installPath = installDir.getCanonicalPath();
    }

    void startWASservers()
            throws Exception
    {
        try {
            profiles = getProfiles(installPath);
            for (String profile : profiles) {
                // Empty profile names are logged and skipped rather than looked up.
                if (profile.length() == 0) {
                    getLog().warn("no profile found");

                } else {
                    getLog().info("found profile: " + profile);
                    String profilePath = getProfilePath(installPath, profile);
                    getLog().info("with profile path: " + profilePath);
                    serverList = getServerList(profilePath, false);

                    boolean startThisServer = false;
                    for (String element : serverList) {
                        startThisServer = false;
                        String serverName = element;
                        // Any type other than "all" is matched by substring. For example,
                        // "dmgr,node" starts dmgr and nodeagent, and "appserver" starts every
                        // server not named dmgr or nodeagent. A type that matches none of these
                        // starts nothing.
                        if (serverType.equals("all")) {
                            startThisServer = true;
                        }
                        if (serverType.contains("dmgr") && serverName.equals("dmgr")) {
                            startThisServer = true;
                        }
                        if (serverType.contains("node") && serverName.equals("nodeagent")) {
                            startThisServer = true;
                        }
                        if (serverType.contains("appserver") && !serverName.equals("dmgr") && !serverName.equals("nodeagent")) {
                            startThisServer = true;
                        }
                        if (startThisServer) {
                            getLog().info("Starting server " + element);
                            startServer(element, profilePath);
                            serverStarted.add(element);
                            // The server name is the key, so a server with the same name in a
                            // later profile overwrites the earlier profile path.
                            getJobParams().put(element, profilePath);
                        }
                    }
                }
            }
            // Because this runs only after the loop, a failure part way through leaves
            // "serverList" unset, while servers already started stay running.
            getJobParams().put("serverList", serverStarted);
        }catch(Exception e){
            getLog().error(e.getMessage());
            getLog().info("Task [" + getTaskName() + "]...could not start all servers ...");
            // The exception is logged and rethrown, so the task still fails.
            throw e;
        }
    }
}
