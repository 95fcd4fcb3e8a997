/*
 * Deletes a named Deployment, Service or Pod from the task's namespace. runTask reads the type and
 * name and builds an API client from kubeConfigPath. It then dispatches on the exact type string
 * to the matching K8sUtils delete call and logs the response. No job parameter is written, unlike
 * the create and status tasks.
 */
package com.jalvilia.rapiddeploy.plugins.cloudprovider.kubernetes.tasks;

import com.jalvilia.rapiddeploy.plugins.cloudprovider.kubernetes.utils.K8sUtils;

import io.kubernetes.client.openapi.ApiClient;
import io.kubernetes.client.util.Yaml;

import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DeleteK8sResourceTask extends AbstractK8sTask {
	private static final Log log = LogFactory.getLog(DeleteK8sResourceTask.class);

	@Override
	protected Log getLog() {
		return log;
	}

	@Override
	public void runTask(Map<String, Object> jobParameters) throws Throwable {
		// initConfiguration runs before the inherited namespace and kubeConfigPath fields are used
		// below.
		super.initConfiguration();
		String resourceType = getValueFromScope("resourceType", "", false);
        String resourceName = getValueFromScope("resourceName", "", false);
		Object responseObject = null;

		getLog().info("Deleting K8s parameter with parameters:");
		getLog().info("Parameter Namespace: " + namespace);
		getLog().info("Parameter Type: " + resourceType);
		getLog().info("Parameter Name: " + resourceName);

		getLog().info("Preparing K8s API Client.");
		ApiClient client = K8sUtils.getApiClient(kubeConfigPath);
		getLog().info("API client is ready.");

		// The type check happens only after the client is built, so an unknown or differently
		// cased type still loads the kube config before throwing.
		if (StringUtils.equals(resourceType, "Deployment")) {
			responseObject = K8sUtils.deleteDeployment(namespace, resourceName, client);
		} else if (StringUtils.equals(resourceType, "Service")) {
			responseObject = K8sUtils.deleteService(namespace, resourceName, client);
		} else if (StringUtils.equals(resourceType, "Pod")) {
			responseObject = K8sUtils.deletePod(namespace, resourceName, client);
		} else {
			throw new Exception("Type [" + resourceType + "] not supported.");
		}

		// A null response only skips the success log; this method does not treat it as a failure.
		if (responseObject != null) {
			getLog().info("K8s" + resourceType + " Parameter [" + resourceName + "] was deleted succesfully.");
			if (getLog().isDebugEnabled()) {
				getLog().debug(Yaml.dump(responseObject));
			}
		}
	}
}
