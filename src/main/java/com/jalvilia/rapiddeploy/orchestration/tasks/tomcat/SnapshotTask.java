/*
 * Takes a snapshot of a Tomcat environment through the inherited takeSnapshot, with "Tomcat
 * domain" as the product type it reports.
 */
package com.jalvilia.rapiddeploy.orchestration.tasks.tomcat;

import com.jalvilia.rapiddeploy.exceptions.RapidDeployException;
import com.jalvilia.rapiddeploy.orchestration.core.AbstractSnapshotTask;
import com.jalvilia.rapiddeploy.utilities.bean.ExceptionHelper;

import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SnapshotTask extends AbstractSnapshotTask {
	private static final Log log = LogFactory.getLog(SnapshotTask.class);
		
	@Override	
	protected Log getLog() {
		return log;
	}

	@Override
	public void runTask(Map<String, Object> jobParameterMap) throws Throwable {
		try {
			takeSnapshot();
		} catch (Exception e) {
			// Any Exception is rethrown as RapidDeployException with the full stack trace text in
			// its message.
			throw new RapidDeployException("Could not take Snapshot. Error: " + ExceptionHelper.stack2string(e));
		}

	}

	@Override
	public String getEnvironmentProductType() {
		return "Tomcat domain";
	}

}
