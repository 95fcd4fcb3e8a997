/*
 * Deletes a named Deployment, Service or Pod in the configured namespace, dispatching on the
 * resource type to the matching K8sUtils delete call. The outcome is only logged; unlike the
 * create and status tasks, nothing is written to the job parameters.
 */
package com.jalvilia.rapiddeploy.plugins.cloudprovider.kubernetes.tasks;

import com.jalvilia.rapiddeploy.plugins.cloudprovider.kubernetes.utils.K8sUtils;

import io.kubernetes.client.openapi.ApiClient;
import io.kubernetes.client.util.Yaml;

import java.util.Map;

import org.apache.commons.lang3.Strings;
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
		super.initConfiguration();

		String resourceType = getValueFromScope("resourceType", "", false);
		// A missing name defaults to an empty string and is passed as-is to the delete call; there
		// is no blank check here.
		String resourceName = getValueFromScope("resourceName", "", false);

		Object responseObject = null;

		getLog().info("Deleting K8s parameter with parameters:");
		getLog().info("Parameter Namespace: " + this.namespace);
		getLog().info("Parameter Type: " + resourceType);
		getLog().info("Parameter Name: " + resourceName);

		getLog().info("Preparing K8s API Client.");
		// The client is created before type dispatch, so a bad kubeconfig fails even when the type
		// is unsupported.
		ApiClient c = K8sUtils.getApiClient(this.kubeConfigPath);
		getLog().info("API client is ready.");

		
		// Type matching is case-sensitive, so any other spelling reaches the exception in the else
		// branch.
		if(Strings.CS.equals(resourceType, RESOURCE_TYPE_DEPLOYMENT)) {
			responseObject = K8sUtils.deleteDeployment(namespace, resourceName, c);
		}else if (Strings.CS.equals(resourceType, RESOURCE_TYPE_SERVICE)) {
			responseObject = K8sUtils.deleteService(namespace, resourceName, c);
		}else if (Strings.CS.equals(resourceType, RESOURCE_TYPE_POD)) {
			responseObject = K8sUtils.deletePod(namespace, resourceName, c);
		}else {
			throw new Exception("Type [" + resourceType + "] not supported.");
		}
		
		// A null response skips the success log silently; the task still completes without an
		// error.
		if(responseObject != null) {
			getLog().info("K8s" + resourceType + " Parameter [" + resourceName + "] was deleted succesfully.");
			if(getLog().isDebugEnabled()) {
				getLog().debug(Yaml.dump(responseObject));
			}
		}


	}

}
