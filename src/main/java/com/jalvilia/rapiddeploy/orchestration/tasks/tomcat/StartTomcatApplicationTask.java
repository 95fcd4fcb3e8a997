/*
 * Starts an application on a Tomcat server. runTask reads the WAR relative path, admin credentials
 * and admin URL. It passes them, with the archive root and fail-on-error setting, to a
 * TomcatApplicationStarter that is either injected or created lazily.
 */
package com.jalvilia.rapiddeploy.orchestration.tasks.tomcat;

import com.jalvilia.rapiddeploy.orchestration.apache.common.TomcatApplicationStarter;
import com.jalvilia.rapiddeploy.orchestration.core.AbstractControlTask;

import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Start an application which was previously deployed to a Tomcat server. 
 */

public class StartTomcatApplicationTask extends AbstractControlTask {
	private static final Log log = LogFactory.getLog(StartTomcatApplicationTask.class);
	/**
	 * Set through the setter or created by the getter on first use.
	 */
	private TomcatApplicationStarter tomcatApplicationStarter;

	@Override
	protected Log getLog() {
		return log;
	}

	@Override
	public void runTask(Map<String, Object> jobParameterMap) throws Throwable {
		// When required parameters are missing the method returns without calling the starter and
		// without an error.
		if (hasRequiredTaskParams() == true) {
			String lwarRelativePath = getTaskParameterAsString("warFileRelativePath");
			String archiveRoot = getArchiveRoot();	
			String username = getTaskParameterAsString("username");
			String password = getTaskParameterAsString("password");
			String url = getTaskParameterAsString("adminUrl");	
			// The argument order is fail flag, username, password, URL, WAR path, archive root.
			getTomcatApplicationStarter().startTomcatApplicationTask(getFailOnError(),username,password,url, lwarRelativePath, archiveRoot);
		}
	}

	/**
	 * @param tomcatApplicationStarter the tomcatApplicationStarter to set
	 */
	public void setTomcatApplicationStarter(
			TomcatApplicationStarter tomcatApplicationStarter) {
		this.tomcatApplicationStarter = tomcatApplicationStarter;
	}

	/**
	 * @return the tomcatApplicationStarter
	 */
	public TomcatApplicationStarter getTomcatApplicationStarter() {
		// Lazy creation lets the task work without injection, and the instance is kept for later
		// calls.
		if(tomcatApplicationStarter == null) {
			tomcatApplicationStarter = new TomcatApplicationStarter();
		}
		return tomcatApplicationStarter;
	}


}
