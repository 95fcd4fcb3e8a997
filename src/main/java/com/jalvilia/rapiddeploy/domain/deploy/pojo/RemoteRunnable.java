package com.jalvilia.rapiddeploy.domain.deploy.pojo;

/**
 * Marks the command lists that run a deployment through the agent transport.
 */
public interface RemoteRunnable {

	/**
	 * Builds the command the agent runs to start the deployment.
	 */
	void createRemoteCommand();
}
