package com.jalvilia.rapiddeploy.plugins.products.rh.jboss.all.deployment;

import com.jalvilia.rapiddeploy.plugins.products.rh.jboss.all.common.DeploymentFailureException;
import com.jalvilia.rapiddeploy.utilities.io.FileServices;

import java.io.File;

/**
 * A deployment through the server's deployment scanner: file() is the content in the scanned
 * deployments folder. Deploying writes its ".dodeploy" marker; undeploying deletes its ".deployed"
 * marker, upon which the scanner undeploys it.
 */
public abstract class AbstractDeployment implements Deployment {

	protected abstract File file();

	public abstract Type getType();

	@Override
	public Status execute() {
		File file = file();
		File deployed = new File(file.getPath() + ".deployed");
		switch (getType()) {
		case UNDEPLOY_IGNORE_MISSING:
			if (!deployed.exists()) {
				return Status.SUCCESS;
			}
			// fall through
		case UNDEPLOY:
			if (!deployed.exists()) {
				throw new DeploymentFailureException("The deployment '%s' is not deployed.", file.getAbsolutePath());
			}
			FileServices.delete(deployed);
			return Status.SUCCESS;
		default:
			if (!file.exists()) {
				throw new DeploymentFailureException("The deployment '%s' could not be found.", file.getAbsolutePath());
			}
			if (getType() == Type.DEPLOY && deployed.exists()) {
				throw new DeploymentFailureException("The deployment '%s' is already deployed.", file.getAbsolutePath());
			}
			FileServices.createFile(new File(file.getPath() + ".dodeploy"), "");
			return Status.SUCCESS;
		}
	}
}
