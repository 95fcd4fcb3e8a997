/*
 * Reads the status of a named Deployment, Service or Pod and renders it as YAML text. It always
 * logs that text, and can store it in the job parameters. The kubeconfig and namespace come from
 * the base class. The resource type picks which K8sUtils status call runs.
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

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Strings;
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
		super.initConfiguration();

		String resourceType = getValueFromScope("resourceType", "", false);
		String resourceName = getValueFromScope("resourceName", "", false);
		// Read from the raw task parameter rather than the scope.
		String outputParameter = String.valueOf(getTaskParameterAsString("outputParameter"));
		String resourceStatus = null;

		getLog().info("Getting K8s parameter status with parameters:");
		getLog().info("Parameter Namespace: " + this.namespace);
		getLog().info("Parameter Type: " + resourceType);
		getLog().info("Parameter Name: " + resourceName);

		getLog().info("Preparing K8s API Client.");
		ApiClient c = K8sUtils.getApiClient(this.kubeConfigPath);
		getLog().info("API client is ready.");
		// Each branch keeps resourceStatus null when the lookup returns null, so later code can
		// tell "no status" apart from an empty dump.
		if(Strings.CS.equals(resourceType, RESOURCE_TYPE_DEPLOYMENT)) {
			V1DeploymentStatus status = K8sUtils.getDeploymentStatus(namespace, resourceName, c);
			if(status != null) {
				resourceStatus = Yaml.dump(status);
			}

		}else if (Strings.CS.equals(resourceType, RESOURCE_TYPE_SERVICE)) {
			V1ServiceStatus status = K8sUtils.getServiceStatus(namespace, resourceName, c);
			if(status != null) {
				resourceStatus = Yaml.dump(status);
			}
		}else if (Strings.CS.equals(resourceType, RESOURCE_TYPE_POD)) {
			V1PodStatus status = K8sUtils.getPodStatus(namespace, resourceName, c);
			if(status != null) {
				resourceStatus = Yaml.dump(status);
			}
		}else {
			// Case-sensitive matching means types like "pod" end here, after the client has
			// already been built.
			throw new Exception("Type [" + resourceType + "] not supported.");
		}

		// When no status was returned, the log shows the literal text "null" after the newline.
		getLog().info("K8s " + resourceType + " Parameter [" + resourceName + "] Status: " + "\n" + resourceStatus);

		// Stores the YAML string itself, not the status object, so later tasks read plain text.
		// Nothing is stored when the status was null.
		if (StringUtils.isNotBlank(outputParameter) && resourceStatus != null) {
			getLog().info("Output " + outputParameter);
			getJobParams().put(outputParameter, resourceStatus);
		}

	}
	
	/**
	 * Returns a fixed-size, single-entry list; adding to it throws UnsupportedOperationException.
	 */
	public List<String> getParamsIgnoredInReplacement() {

		return Arrays.asList("outputParameter");
	}

}
