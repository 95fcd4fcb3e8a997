package com.jalvilia.rapiddeploy.domain.deploy.pojo;

import com.jalvilia.rapiddeploy.exceptions.CommandInvocationException;

/**
 * Marks the command lists that run a deployment through the SSH transport.
 */
public interface SshRunnable {

	/**
	 * Builds the shell line that starts the deployment on the target.
	 */
	void createSshCommand() throws CommandInvocationException;
}
