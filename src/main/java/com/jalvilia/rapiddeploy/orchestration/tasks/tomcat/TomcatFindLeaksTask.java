/*
 * Looks for memory leaks in a Tomcat server through its admin URL. runTask checks required
 * parameters, reads credentials, URL and a failOnError parameter, and calls a TomcatLeaksFinder
 * with them and the archive root. The finder is injected through the setter or created lazily by
 * the getter.
 */
package com.jalvilia.rapiddeploy.orchestration.tasks.tomcat;

import com.jalvilia.rapiddeploy.orchestration.apache.common.TomcatLeaksFinder;
import com.jalvilia.rapiddeploy.orchestration.core.AbstractControlTask;

import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Task to find memory leaks in the Tomcat Server.
 */

public class TomcatFindLeaksTask extends AbstractControlTask {
	private static final Log log = LogFactory.getLog(TomcatFindLeaksTask.class);
        private TomcatLeaksFinder tomcatLeaksFinder;
    
	@Override
	protected Log getLog() {
		return log;
	}

	@Override
	public void runTask(Map<String, Object> jobParameterMap) throws Throwable {
                // Missing required parameters skip the leak check without raising an error.
                if (hasRequiredTaskParams() == true) {
				// The fail flag comes from the raw failOnError parameter; null or any text except
				// "true" gives false.
				Boolean lbooleanFail = Boolean.valueOf(getTaskParameterAsString("failOnError"));
				String archiveRoot = getArchiveRoot();	
				String username = getTaskParameterAsString("username");
				String password = getTaskParameterAsString("password");
				String url = getTaskParameterAsString("adminUrl");					
				// The argument order differs from the deploy tasks: username, URL, fail flag,
				// password, archive root.
				getTomcatLeaksFinder().findTomcatLeaks(username, url, lbooleanFail, password, archiveRoot);
			}
	}

	/**
	 * @param tomcatLeaksFinder the tomcatLeaksFinder to set
	 */
	public void setTomcatLeaksFinder(TomcatLeaksFinder tomcatLeaksFinder) {
		this.tomcatLeaksFinder = tomcatLeaksFinder;
	}

	/**
	 * @return the tomcatLeaksFinder
	 */
	public TomcatLeaksFinder getTomcatLeaksFinder() {
		// Lazy default creation; the instance is kept for later calls.
		if(tomcatLeaksFinder == null) {
			tomcatLeaksFinder = new TomcatLeaksFinder();
		}
		return tomcatLeaksFinder;
	}
    
 }
