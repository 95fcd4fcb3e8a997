package com.jalvilia.rapiddeploy.orchestration.tasks.binary;

import com.jalvilia.rapiddeploy.orchestration.core.AbstractWebSphereBinaryTask;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Stops the servers chosen by the "type" parameter in every profile. It records each stopped
 * server in the job parameters.
 */
public class StopWASserversTask extends AbstractWebSphereBinaryTask {

	private static final Log log = LogFactory.getLog(StopWASserversTask.class);

    private String installPath;
    private String serverType;
    private String[] serverList;
    private String[] profiles;
    /**
     * Collects the names of stopped servers across all profiles. It is published as "serverList".
     */
    private final ArrayList<String> serverStopped = new ArrayList<String>();


	public StopWASserversTask(){
		getRequiredTaskParams().add("installPath");
	}

    @Override
	protected Log getLog() {
		return log;
	}

    @Override
	public void runTask(Map<String, Object> jobParameterMap) throws Throwable {
		getResourceList();
		stopWASservers();
	}

	void getResourceList() throws Exception {

		if (!this.hasRequiredTaskParams()) {
			getLog().error("Task [" + getTaskName() + "]...FAILED...With the following exception.");
			throw new Exception("Not all required parameters have been provided to this task.");
		}

        // What type(s) of server(s) do we want to stop?
		serverType  = this.getTaskParameterAsString("type");
        if ( (serverType == null) || (serverType.equals("")) ) {
			//nothing provided, all is the default
			serverType = "all";
		}

		installPath = this.getValueFromScope( "installPath", "", false );
        File installDir = new File(installPath);
        installPath = installDir.getCanonicalPath();
    }

    void stopWASservers() throws Exception {
        try {
            //get the WAS profiles
            profiles = getProfiles(installPath);

            //loop through each profile available and stop the matching WAS server(s)
            for (String profile : profiles) {
                if (profile.length() == 0){
                    getLog().warn("no profile found");
                }else{
			        getLog().info("found profile: " + profile);

			        //get the profile path
			        String profilePath = getProfilePath(installPath, profile);
			        getLog().info("with profile path: " + profilePath);

                	//get the list of servers
					serverList = getServerList(profilePath, true);
					boolean stopThisServer = false;
					for (String element : serverList) {
						stopThisServer = false;// assume we do not want to stop this server
						String serverName = element;
						if (serverType.equals("all")){
							stopThisServer = true;
						}
						// Selection is the same substring matching as the start task. "all"
						// matches every server.
						if (serverType.contains("dmgr") && serverName.equals("dmgr")){
								stopThisServer = true;
						}
						if (serverType.contains("node") && serverName.equals("nodeagent")){
								stopThisServer = true;
						}
						if (serverType.contains("appserver") && (! serverName.equals("dmgr")) && (! serverName.equals("nodeagent")) ){
								stopThisServer = true;
						}
						if (stopThisServer){
						   getLog().info("Stopping server " + element );

						   //stop each server found
						   stopServer(element,profilePath);
						   //add to the array so we can add this to the metadata for the job status
						   serverStopped.add(element);

						   // add the set of values to the job parameter map
						   // values we need to add:
						   // - server name
						   // - profilePath
						   // we'll use the server name as a flag and the profilePath as the map value
						   getJobParams().put(element,profilePath);
					    }
			       }
                }
            }
         
         	// set the list to the job parameter map for this job
         	getJobParams().put("serverList", serverStopped);

        } catch (Exception e) {
            getLog().error(e.getMessage());
            getLog().info("Task [" + getTaskName() + "]..." + "could not stop all servers ...");
            throw e;
        }
    }
}
