/*
 * Deploys a WAR file from the task archive to a Tomcat server through its admin URL. The
 * constructor makes warFileRelativePath required. runTask reads credentials and the URL, then
 * passes them with the archive root and fail-on-error setting to a TomcatDeployer that is injected
 * or lazily created.
 */
package com.jalvilia.rapiddeploy.orchestration.tasks.tomcat;

import com.jalvilia.rapiddeploy.orchestration.apache.common.TomcatDeployer;
import com.jalvilia.rapiddeploy.orchestration.core.AbstractControlTask;

import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Tomcat deployment task. 
 * Deploys the war file at the given relative path in the archive to a Tomcat server.
 */

public class TomcatDeploymentTask extends AbstractControlTask {
	private static final Log log = LogFactory.getLog(TomcatDeploymentTask.class);
	private TomcatDeployer tomcatDeployer;

	public TomcatDeploymentTask() {                
		// Added to the inherited required list so hasRequiredTaskParams fails when no WAR path is
		// given.
		getRequiredTaskParams().add("warFileRelativePath");       
	}

	@Override
	protected Log getLog() {
		return log;
	}

	@Override
	public void runTask(Map<String, Object> jobParameterMap) throws Throwable {	
		// If any required parameter is missing, nothing is deployed and no error is raised.
		if (hasRequiredTaskParams() == true) {
			String lwarRelativePath = getTaskParameterAsString("warFileRelativePath");
			String archiveRoot = getArchiveRoot();	
			String username = getTaskParameterAsString("username");
			String password = getTaskParameterAsString("password");
			String url = getTaskParameterAsString("adminUrl");			 	
			// The argument order is fail flag, username, password, URL, WAR path, archive root.
			getTomcatDeployer().deployTomcatApp(getFailOnError(), username, password, url, lwarRelativePath, archiveRoot);
		}
	}

	/**
	 * @param tomcatDeployer the tomcatDeployer to set
	 */
	public void setTomcatDeployer(TomcatDeployer tomcatDeployer) {
		this.tomcatDeployer = tomcatDeployer;
	}

	/**
	 * @return the tomcatDeployer
	 */
	public TomcatDeployer getTomcatDeployer() {
		// A default deployer is created only when none was set.
		if(tomcatDeployer == null) {
			tomcatDeployer = new TomcatDeployer();
		}
		return tomcatDeployer;
	}

}
