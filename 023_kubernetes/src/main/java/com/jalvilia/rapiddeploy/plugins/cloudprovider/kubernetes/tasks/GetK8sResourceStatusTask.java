/*
 * Reads the status section of a named Deployment, Service or Pod and can store it in a job
 * parameter as YAML text. runTask reads the type, name and output key, then builds an API client
 * from kubeConfigPath. It dispatches on the exact type string to the matching K8sUtils status
 * getter and serialises any non-null status with Yaml.dump. Because every branch ends in a string,
 * the log and output steps below need no knowledge of the resource type.
 */
package com.jalvilia.rapiddeploy.plugins.cloudprovider.kubernetes.tasks;

import com.jalvilia.rapiddeploy.plugins.cloudprovider.kubernetes.utils.K8sUtils;

import io.kubernetes.client.openapi.ApiClient;
import io.kubernetes.client.openapi.models.V1DeploymentStatus;
import io.kubernetes.client.openapi.models.V1PodStatus;
import io.kubernetes.client.openapi.models.V1ServiceStatus;
import io.kubernetes.client.util.Yaml;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class GetK8sResourceStatusTask extends AbstractK8sTask {
	private static final Log log = LogFactory.getLog(GetK8sResourceStatusTask.class);

	@Override
	protected Log getLog() {
		return log;
	}

	@Override
	public void runTask(Map<String, Object> jobParameters) throws Throwable {
		// initConfiguration runs before the inherited namespace and kubeConfigPath fields are
		// read.
		super.initConfiguration();
		String resourceType = getValueFromScope("resourceType", "", false);
		String resourceName = getValueFromScope("resourceName", "", false);
		String outputParameter = String.valueOf(getTaskParameterAsString("outputParameter"));
		
		getLog().info("Getting K8s parameter status with parameters:");
		getLog().info("Parameter Namespace: " + namespace);
		getLog().info("Parameter Type: " + resourceType);
		getLog().info("Parameter Name: " + resourceName);
	
		getLog().info("Preparing K8s API Client.");
		ApiClient client = K8sUtils.getApiClient(kubeConfigPath);
		getLog().info("API client is ready.");

		// Stays null when the getter returns null, since each branch dumps a status only when one
		// is present.
		String resourceStatus = null;
		if (StringUtils.equals(resourceType, "Deployment")) {
			V1DeploymentStatus status = K8sUtils.getDeploymentStatus(namespace, resourceName, client);
			if (status != null) {
				resourceStatus = Yaml.dump(status);
			}
		} else if (StringUtils.equals(resourceType, "Service")) {
			V1ServiceStatus status = K8sUtils.getServiceStatus(namespace, resourceName, client);
			if (status != null) {
				resourceStatus = Yaml.dump(status);
			}
		} else if (StringUtils.equals(resourceType, "Pod")) {
			V1PodStatus status = K8sUtils.getPodStatus(namespace, resourceName, client);
			if (status != null) {
				resourceStatus = Yaml.dump(status);
			}
		} else {
			// Any type other than the three exact strings stops the task here, after the client
			// has already been built.
			throw new Exception("Type [" + resourceType + "] not supported.");
		}

		// When no status was returned, string concatenation prints the text "null".
		getLog().info("K8s " + resourceType + " Parameter [" + resourceName + "] Status: \n" + resourceStatus);

		// Only a present status is stored; otherwise the job parameter is not written at all.
		if (StringUtils.isNotBlank(outputParameter) && resourceStatus != null) {
			getLog().info("Output " + outputParameter);
			getJobParams().put(outputParameter, resourceStatus);
		}
	}

	/**
	 * outputParameter is listed here because its value serves as the job parameter key at the put
	 * above.
	 */
	@Override
	public List<String> getParamsIgnoredInReplacement() {
		return Arrays.asList("outputParameter");
	}
}
