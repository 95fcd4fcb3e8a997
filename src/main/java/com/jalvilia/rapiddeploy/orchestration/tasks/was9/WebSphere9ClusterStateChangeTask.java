/*
 * Subclasses the inherited cluster state change task and changes only two things: its own class
 * logger and a true answer to isUseJython21Compatibility. runTask passes the job parameters to the
 * parent unchanged.
 */
package com.jalvilia.rapiddeploy.orchestration.tasks.was9;

import com.jalvilia.rapiddeploy.orchestration.tasks.WebSphereClusterStateChangeTask;

import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class WebSphere9ClusterStateChangeTask extends WebSphereClusterStateChangeTask {
	private static final Log log = LogFactory.getLog(WebSphere9ClusterStateChangeTask.class);

	@Override
	protected Log getLog() {
		return log;
	}

	@Override
	public void runTask(Map<String, Object> jobParameterMap) throws Throwable {
		super.runTask(jobParameterMap);
	}

	@Override
	protected boolean isUseJython21Compatibility() {
		return true;
	}

}
