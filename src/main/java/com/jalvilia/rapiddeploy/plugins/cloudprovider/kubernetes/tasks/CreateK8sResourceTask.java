/*
 * Creates a Deployment, Service or Pod from YAML given inline or through a file path, using a
 * client built from the configured kubeconfig. The resource type picks the K8sUtils create call.
 * The name of the created object can be written back into the job parameters for later tasks.
 */
package com.jalvilia.rapiddeploy.plugins.cloudprovider.kubernetes.tasks;

import com.jalvilia.rapiddeploy.plugins.cloudprovider.kubernetes.utils.K8sUtils;

import io.kubernetes.client.openapi.ApiClient;
import io.kubernetes.client.openapi.models.V1Deployment;
import io.kubernetes.client.openapi.models.V1Pod;
import io.kubernetes.client.openapi.models.V1Service;
import io.kubernetes.client.util.Yaml;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Strings;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class CreateK8sResourceTask extends AbstractK8sTask {

	private static final Log log = LogFactory.getLog(CreateK8sResourceTask.class);

	@Override
	protected Log getLog() {
		return log;
	}

	@Override
	public void runTask(Map<String, Object> jobParameters) throws Throwable {
		super.initConfiguration();

		String resourceType = getValueFromScope("resourceType", "", false);
		String yamlBody = getValueFromScope("YAMLBody", "", true);
		String yamlFilePath = getValueFromScope("YAMLFilePath", "", true);
		// The raw task parameter is read here, not the scope value.
		String outputParameter = String.valueOf(getTaskParameterAsString("outputParameter"));

		// Inline YAML wins over the file path. If both are blank, the task fails here, before any
		// client is built.
		if (StringUtils.isNotBlank(yamlBody)) {
			if (StringUtils.isNotBlank(yamlFilePath)) {
				log.info("YAML Body parameter is set, IGNORING YAML File Path parameter.");
			}

		} else if (StringUtils.isBlank(yamlFilePath)) {
			throw new Exception("YAML Body or YAML File Path parameter is required.");
		}
		
		String resourceName = null;
		Object resourceObject = null;

		getLog().info("Creating K8s parameter with parameters:");
		getLog().info("Parameter Namespace: " + this.namespace);
		getLog().info("Parameter Type: " + resourceType);

		if(StringUtils.isNotBlank(yamlBody)) {
			getLog().info("YAML Body: " + yamlBody);
		}else {
			getLog().info("YAML File Path: " + yamlFilePath);
		}

		getLog().info("Preparing K8s API Client.");
		// The client is built before the type is checked, so an unsupported type still needs a
		// usable kubeconfig.
		ApiClient c = K8sUtils.getApiClient(this.kubeConfigPath);
		getLog().info("API client is ready.");

		
		// Matching is case-sensitive: "deployment" falls through to the unsupported-type
		// exception.
		if(Strings.CS.equals(resourceType, RESOURCE_TYPE_DEPLOYMENT)) {
			// With a blank body the file path is used. It is known to be non-blank, because the
			// earlier check throws otherwise.
			resourceObject = StringUtils.isNotBlank(yamlBody)? K8sUtils.createDeployment(namespace, yamlBody, c):K8sUtils.createDeployment(namespace, new File(yamlFilePath), c);
			// instanceof is false for null, so a null result leaves resourceName null instead of
			// failing.
			if(resourceObject instanceof V1Deployment) {
				if(((V1Deployment)resourceObject).getMetadata() != null) {
					resourceName = ((V1Deployment)resourceObject).getMetadata().getName();
				}
			}
		}else if (Strings.CS.equals(resourceType, RESOURCE_TYPE_SERVICE)) {
			resourceObject = StringUtils.isNotBlank(yamlBody)? K8sUtils.createService(namespace, yamlBody, c):K8sUtils.createService(namespace, new File(yamlFilePath), c);
			if(resourceObject instanceof V1Service) {
				if(((V1Service)resourceObject).getMetadata() != null) {
					resourceName = ((V1Service)resourceObject).getMetadata().getName();
				}
			}
		}else if (Strings.CS.equals(resourceType, RESOURCE_TYPE_POD)) {
			resourceObject = StringUtils.isNotBlank(yamlBody)? K8sUtils.createPod(namespace, yamlBody, c):K8sUtils.createPod(namespace, new File(yamlFilePath), c);
			if(resourceObject instanceof V1Pod) {
				if(((V1Pod)resourceObject).getMetadata() != null) {
					resourceName = ((V1Pod)resourceObject).getMetadata().getName();
				}
			}
		}else {
			throw new Exception("Type [" + resourceType + "] not supported.");
		}
		
		// Full YAML of the created object is dumped only at debug level, which avoids serialising
		// it otherwise.
		if(resourceObject != null) {
			getLog().info("New K8s " + resourceType + " Parameter [" + resourceName + "] was created: ");
			if(getLog().isDebugEnabled()) {
				getLog().debug(Yaml.dump(resourceObject));
			}
		}

		// Both conditions must hold. For example, with outputParameter "podName" and a created pod
		// named "web-1", the job parameters get podName=web-1.
		if (StringUtils.isNotBlank(outputParameter) && resourceName != null) {
			getLog().info("Output " + outputParameter + ": " + resourceName);
			getJobParams().put(outputParameter, resourceName);
		}

	}

	/**
	 * Arrays.asList gives a fixed-size list, so callers cannot add entries to it.
	 */
	public List<String> getParamsIgnoredInReplacement() {

		return Arrays.asList("outputParameter");
	}

}
