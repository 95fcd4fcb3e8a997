/*
 * Starts a Tomcat server found at an installation path. runTask resolves installationPath for the
 * current OS and passes it, with a non-Windows flag, to a TomcatServerStarter that is either
 * injected or created on first use.
 */
package com.jalvilia.rapiddeploy.orchestration.tasks.tomcat;

import com.jalvilia.rapiddeploy.orchestration.apache.common.TomcatServerStarter;
import com.jalvilia.rapiddeploy.orchestration.core.AbstractControlTask;
import com.jalvilia.rapiddeploy.utilities.io.FileServices;

import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class StartTomcatServerTask extends AbstractControlTask {
	private static final Log log = LogFactory.getLog(StartTomcatServerTask.class); 
	private TomcatServerStarter tomcatServerStarter;

	@Override
	protected Log getLog() {
		return log;
	}

	@Override
	public void runTask(Map<String, Object> jobParameterMap) throws Throwable {	
		String installationPath = getTaskParameterAsString("installationPath");
		// No required-parameter check runs here, so the path is resolved and passed on as read.
		getTomcatServerStarter().startTomcatServer(FileServices.discoverThePathOnOS(installationPath), isNotWindows());
	}

	/**
	 * @return the tomcatServerStarter
	 */
	public TomcatServerStarter getTomcatServerStarter() {
		// Creates a default starter only when none was injected; the same instance serves later
		// calls.
		if(tomcatServerStarter == null) {
			tomcatServerStarter = new TomcatServerStarter();
		}
		return tomcatServerStarter;
	}

	/**
	 * @param tomcatServerStarter the tomcatServerStarter to set
	 */
	public void setTomcatServerStarter(TomcatServerStarter tomcatServerStarter) {
		this.tomcatServerStarter = tomcatServerStarter;
	}

}
