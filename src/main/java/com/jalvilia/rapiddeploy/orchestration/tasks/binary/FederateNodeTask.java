/*
 * Federates a node into a deployment manager. getResourceList reads the profile path, starting
 * port, deployment manager host and port, and admin credentials from scope, then builds one
 * argument string. runTask passes that string with profilePath to the inherited federateNode.
 */
package com.jalvilia.rapiddeploy.orchestration.tasks.binary;

import com.jalvilia.rapiddeploy.orchestration.core.AbstractWebSphereBinaryTask;

import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class FederateNodeTask extends AbstractWebSphereBinaryTask {

    private static final Log log = LogFactory.getLog(FederateNodeTask.class);

    private String startingPort;
    private String dmgrHost;
    private String dmgrPort;
    private String profilePath;
    private String adminUserName;
    private String adminPassword;
    private String arguments;

    @Override
    protected Log getLog() {
        return log;
    }

    @Override
    public void runTask(final Map<String, Object> jobParameterMap) throws Throwable {

        getResourceList();
        federateNode(profilePath, arguments);
    }
    
    void getResourceList() throws Exception {

    	profilePath     = getValueFromScope("profilePath", "", true);
    	startingPort    = getValueFromScope("startingPort", "", true);
    	dmgrHost        = getValueFromScope("dmgrHost", "", true);
    	dmgrPort        = getValueFromScope("dmgrPort", "", true);
    	adminUserName   = getValueFromScope("adminUserName", "", true);
    	adminPassword   = getValueFromScope("adminPassword", "", true);

		// Credentials are added only when adminUserName is non-empty. Host "dmgr1", port "8879"
		// and startingPort "9080" give "dmgr1 8879 -startingport 9080". A username adds "
		// -username <name> -password <password>", even when the password is empty.
		arguments = "";
		if (adminUserName != null && !(adminUserName.equals(""))) {
			arguments = dmgrHost + " " + dmgrPort + " -startingport " + startingPort + " -username "
					+ adminUserName + " -password " + adminPassword;
		} else {
			arguments = dmgrHost + " " + dmgrPort + " -startingport " + startingPort;
		}
    }

}
