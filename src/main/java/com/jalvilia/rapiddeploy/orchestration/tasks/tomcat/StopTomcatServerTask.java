/*
 * Stops a Tomcat server at an installation path. runTask resolves installationPath for the OS and
 * passes it, with a non-Windows flag, to a TomcatServerStoper that is injected through the setter
 * or created by the getter.
 */
package com.jalvilia.rapiddeploy.orchestration.tasks.tomcat;

import com.jalvilia.rapiddeploy.orchestration.apache.common.TomcatServerStoper;
import com.jalvilia.rapiddeploy.orchestration.core.AbstractControlTask;
import com.jalvilia.rapiddeploy.utilities.io.FileServices;

import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This task can stop a Tomcat service.
 */

public class StopTomcatServerTask extends AbstractControlTask {
	private static final Log log = LogFactory.getLog(StopTomcatServerTask.class); 
	/**
	 * Held across calls once set or lazily created.
	 */
	private TomcatServerStoper tomcatServerStoper;

	@Override
	protected Log getLog() {
		return log;
	}

	@Override
	public void runTask(Map<String, Object> jobParameterMap) throws Throwable {			
		String installationPath = getTaskParameterAsString("installationPath");
		// The path is resolved before use; the flag is true on any non-Windows host.
		getTomcatServerStoper().stopTomcatServer(FileServices.discoverThePathOnOS(installationPath), isNotWindows());
	}

	/**
	 * @param tomcatServerStoper the tomcatServerStoper to set
	 */
	public void setTomcatServerStoper(TomcatServerStoper tomcatServerStoper) {
		this.tomcatServerStoper = tomcatServerStoper;
	}

	/**
	 * @return the tomcatServerStoper
	 */
	public TomcatServerStoper getTomcatServerStoper() {
		// When none was injected, a default stopper is created once and then reused.
		if(tomcatServerStoper == null) {
			tomcatServerStoper = new TomcatServerStoper();
		}
		return tomcatServerStoper;
	}
	
	

}
