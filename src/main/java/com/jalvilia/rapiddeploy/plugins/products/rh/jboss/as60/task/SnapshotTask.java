/*
 * Takes a snapshot of a JBoss installation. It stores the jbossHome parameter under
 * installationPath before calling the inherited takeSnapshot. Any exception is wrapped in a
 * RapidDeployException that carries the full stack trace as text.
 */
package com.jalvilia.rapiddeploy.plugins.products.rh.jboss.as60.task;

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

	public void runTask(Map<String, Object> jobParameterMap) throws Throwable {
		try {
			getTaskParams().put("installationPath", getTaskParameterAsString("jbossHome"));

			takeSnapshot();

		} catch (Exception e) {
			throw new RapidDeployException("Could not take Snapshot. Error: " + ExceptionHelper.stack2string(e));
		}
	}

	/**
	 * A fixed product-type label reported for this snapshot.
	 */
	public String getEnvironmentProductType() {
		return "JBoss AS 6.0 domain";
	}
}
