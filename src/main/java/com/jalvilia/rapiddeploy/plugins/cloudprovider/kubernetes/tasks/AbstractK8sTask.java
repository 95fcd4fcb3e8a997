/*
 * Shared base for the Kubernetes tasks. Each subclass calls initConfiguration first to load the
 * kubeconfig path and namespace from the scope. It then compares the requested type string against
 * the three resource-type constants.
 */
package com.jalvilia.rapiddeploy.plugins.cloudprovider.kubernetes.tasks;

import com.jalvilia.rapiddeploy.orchestration.core.AbstractDeploymentTask;
import com.jalvilia.rapiddeploy.plugins.cloudprovider.kubernetes.utils.K8sUtils;

public abstract class AbstractK8sTask extends AbstractDeploymentTask {

	/**
	 * Both fields are null until initConfiguration runs, so subclasses must call it before
	 * building a client.
	 */
	protected String kubeConfigPath;
	protected String namespace;
	protected static final String RESOURCE_TYPE_DEPLOYMENT = "Deployment";
	protected static final String RESOURCE_TYPE_SERVICE = "Service";
	protected static final String RESOURCE_TYPE_POD = "Pod";

	protected void initConfiguration() {
		// An unset kubeConfigPath falls back to the default path in K8sUtils, and an unset
		// namespace falls back to "default".
		this.kubeConfigPath = getValueFromScope("kubeConfigPath", K8sUtils.DEFAULT_K8S_CONFIG_PATH, false);
		this.namespace = getValueFromScope("namespace", "default", false);

	}
	
}
