package com.jalvilia.rapiddeploy.orchestration.tasks;

import com.jalvilia.rapiddeploy.orchestration.core.AbstractDeploymentTask;

import java.util.Map;

/**
 * The last task of an orchestration: removes the package that the initialisation expanded.
 */
public class FinalisationTask extends AbstractDeploymentTask {

	@Override
	public void runTask(Map<String, Object> jobParameterMap) throws Throwable {
		deleteExpandedArchive();
		getLog().info("Deployment of [" + getApplication() + "] to [" + getServer() + "." + getEnvironment() + "] finished.");
	}
}
