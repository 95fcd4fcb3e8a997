/*
 * Stops an application on a Tomcat server. runTask reads the WAR relative path, admin credentials
 * and admin URL. It passes them, with the archive root and fail-on-error setting, to a
 * TomcatApplicationStopper that is injected or lazily created.
 */
package com.jalvilia.rapiddeploy.orchestration.tasks.tomcat;

import com.jalvilia.rapiddeploy.orchestration.apache.common.TomcatApplicationStopper;
import com.jalvilia.rapiddeploy.orchestration.core.AbstractControlTask;

import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Stop an application which was previously deployed to a Tomcat server. 
 */

public class StopTomcatApplicationTask extends AbstractControlTask {
	private static final Log log = LogFactory.getLog(StopTomcatApplicationTask.class); 
	/**
	 * Supplied by the setter, or created by the getter when still null.
	 */
	private TomcatApplicationStopper tomcatApplicationStopper;

	@Override
	protected Log getLog() {
		return log;
	}
	
	@Override
	public void runTask(Map<String, Object> jobParameterMap) throws Throwable {	
		// Missing required parameters make the task a silent no-op: the stopper is not called and
		// nothing is thrown.
		if (hasRequiredTaskParams() == true) {
			String lwarRelativePath = getTaskParameterAsString("warFileRelativePath");
			String archiveRoot = getArchiveRoot();	
			String username = getTaskParameterAsString("username");
			String password = getTaskParameterAsString("password");
			String url = getTaskParameterAsString("adminUrl");		
			// The argument order is fail flag, username, password, URL, WAR path, archive root,
			// matching the starter and deployer tasks.
			getTomcatApplicationStopper().stopTomcatApplication(getFailOnError(), username, password, url, lwarRelativePath, archiveRoot);
		}
	}

	/**
	 * @param tomcatApplicationStopper the tomcatApplicationStopper to set
	 */
	public void setTomcatApplicationStopper(
			TomcatApplicationStopper tomcatApplicationStopper) {
		this.tomcatApplicationStopper = tomcatApplicationStopper;
	}

	/**
	 * @return the tomcatApplicationStopper
	 */
	public TomcatApplicationStopper getTomcatApplicationStopper() {
		// Lazy default instance, reused on every later call.
		if(tomcatApplicationStopper == null) {
			tomcatApplicationStopper = new TomcatApplicationStopper();
		}
		return tomcatApplicationStopper;
	}

}
