package com.jalvilia.rapiddeploy.orchestration.tasks.binary;

import com.jalvilia.rapiddeploy.orchestration.core.AbstractWebSphereBinaryTask;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Starts the servers chosen by the "type" parameter in every profile. It records each started
 * server in the job parameters.
 */
public class StartWASserversTask extends AbstractWebSphereBinaryTask {

    private static final Log log = LogFactory.getLog(StartWASserversTask.class);

    private String installPath;
    private String serverType;
    private String[] serverList;
    private String[] profiles;
    /**
     * Collects the names of started servers across all profiles. It is published as "serverList".
     */
    private final ArrayList<String> serverStarted = new ArrayList<String>();


	public StartWASserversTask(){
		getRequiredTaskParams().add("installPath");
	}

    @Override
    protected Log getLog() {
        return log;
    }

    @Override
    public void runTask(Map<String, Object> jobParameterMap) throws Throwable {
        getResourceList();
        startWASservers();
    }


	void getResourceList() throws Exception {

		if (!this.hasRequiredTaskParams()) {
			getLog().error("Task [" + getTaskName() + "]...FAILED...With the following exception.");
			throw new Exception("Not all required parameters have been provided to this task.");
		}

        // What type(s) of server(s) do we want to start?
		serverType  = this.getTaskParameterAsString("type");
        if ( (serverType == null) || (serverType.equals("")) ) {
			//nothing provided, all is the default
			serverType = "all";
		}

		installPath = this.getValueFromScope( "installPath", "", false );
        File installDir = new File(installPath);
        installPath = installDir.getCanonicalPath();
    }

    void startWASservers() throws Exception {
        try {
            //get the WAS profiles
            profiles = getProfiles(installPath);

            //loop through each profile available and start the matching WAS server(s)
            for (String profile : profiles) {
                if (profile.length() == 0){
                    getLog().warn("no profile found");
                }else{
			        getLog().info("found profile: " + profile);

			        //get the profile path
			        String profilePath = getProfilePath(installPath, profile);
			        getLog().info("with profile path: " + profilePath);

                	//get the list of servers
					serverList = getServerList(profilePath, false);
					boolean startThisServer = false;
					for (String element : serverList) {
						startThisServer = false;// assume we do not want to start this server
						String serverName = element;
						if (serverType.equals("all")){
							startThisServer = true;
						}
						// Type matching is by substring, so a value like "dmgr,node" selects both
						// kinds. "all" selects everything, and appserver means any server other
						// than dmgr or nodeagent.
						if (serverType.contains("dmgr") && serverName.equals("dmgr")){
								startThisServer = true;
						}
						if (serverType.contains("node") && serverName.equals("nodeagent")){
								startThisServer = true;
						}
						if (serverType.contains("appserver") && (! serverName.equals("dmgr")) && (! serverName.equals("nodeagent")) ){
								startThisServer = true;
						}
						if (startThisServer){
						   getLog().info("Starting server " + element );

						   //start each server found
						   startServer(element,profilePath);
						   //add to the array so we can add this to the metadata for the job status
						   serverStarted.add(element);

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
         	getJobParams().put("serverList", serverStarted);

        } catch (Exception e) {
            getLog().error(e.getMessage());
            getLog().info("Task [" + getTaskName() + "]..." + "could not start all servers ...");
            throw e;
        }
    }
}
