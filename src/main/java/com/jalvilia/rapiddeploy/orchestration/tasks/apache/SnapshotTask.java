/*
 * Runs the inherited snapshot routine for an Apache installation. Any Exception it throws is
 * rethrown as a RapidDeployException whose message carries the whole stack trace as text.
 */
package com.jalvilia.rapiddeploy.orchestration.tasks.apache;

import com.jalvilia.rapiddeploy.exceptions.RapidDeployException;
import com.jalvilia.rapiddeploy.orchestration.core.AbstractSnapshotTask;
import com.jalvilia.rapiddeploy.utilities.bean.ExceptionHelper;

import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Takes a snapshot of the Apache domain.
 * 
 */
public class SnapshotTask extends AbstractSnapshotTask {
	private static final Log log = LogFactory.getLog(SnapshotTask.class);

	@Override
	protected Log getLog() {
		return log;
	}

	@Override
	public void runTask(Map<String, Object> jobParameterMap) throws Throwable
    {
		try
		{
			takeSnapshot();
		}
		catch (Exception e)
		{
			// The stack trace is flattened into the message text, not attached as a cause.
			throw new RapidDeployException("Could not take Snapshot. Error: "
			                               + ExceptionHelper.stack2string(e));
		}
	}

	public String getEnvironmentProductType()
    {
		// A fixed label for the product type; no parameter changes it.
		return "Apache domain";
	}
}
