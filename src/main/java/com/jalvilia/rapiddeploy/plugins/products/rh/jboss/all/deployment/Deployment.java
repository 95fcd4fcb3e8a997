package com.jalvilia.rapiddeploy.plugins.products.rh.jboss.all.deployment;

/**
 * A deployment action on a server.
 */
public interface Deployment {

	/** What the deployment does with the content of its name. */
	enum Type {
		/** Adds and deploys the content; fails if a deployment of that name exists. */
		DEPLOY,
		/** Deploys the content, replacing a deployment of that name if there is one. */
		FORCE_DEPLOY,
		/** Redeploys the deployment of that name. */
		REDEPLOY,
		/** Undeploys and removes the deployment; fails if there is none of that name. */
		UNDEPLOY,
		/** As UNDEPLOY, doing nothing if there is no deployment of that name. */
		UNDEPLOY_IGNORE_MISSING
	}

	/** The outcome of a deployment that did not fail. */
	enum Status {
		SUCCESS, REQUIRES_RESTART
	}

	/** Runs the deployment; a failure is thrown. */
	Status execute();
}
