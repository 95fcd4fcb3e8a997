/*
 * Subclasses the same-named install task and changes only its logger and its true answer to
 * isUseJython21Compatibility. runTask passes the job parameters to the parent unchanged.
 */
package com.jalvilia.rapiddeploy.orchestration.tasks.was9.jython;

import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The parent shares this simple name, so it is named by its full package path.
 */
public class InstallAppTask extends com.jalvilia.rapiddeploy.orchestration.tasks.was.jython.InstallAppTask {
	private static final Log log = LogFactory.getLog(InstallAppTask.class);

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
