/*
 * Creates a Kubernetes Deployment, Service or Pod in the task's namespace from a YAML manifest,
 * given either inline or as a file path, and can publish the new resource's name as a job
 * parameter. runTask reads the scope values and checks that at least one YAML source is present.
 * It then builds an API client from kubeConfigPath and dispatches on the type string to the
 * matching K8sUtils create call. Finally it logs the result and writes the output. Inline YAML
 * takes precedence whenever both sources are set.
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

import org.apache.commons.lang.StringUtils;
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
		// initConfiguration must run first, before the inherited namespace and kubeConfigPath
		// fields are read further down.
		super.initConfiguration();
		String resourceType = getValueFromScope("resourceType", "", false);
		String yamlBody = getValueFromScope("YAMLBody", "", true);
		String yamlFilePath = getValueFromScope("YAMLFilePath", "", true);
		String outputParameter = String.valueOf(getTaskParameterAsString("outputParameter"));
		
		// Inline body wins, a file path alone is accepted, and neither aborts before any client is
		// built. For example, with a body and "/tmp/p.yaml" both set, only the body is used and
		// the path is logged as ignored.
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
		getLog().info("Parameter Namespace: " + namespace);
		getLog().info("Parameter Type: " + resourceType);

		if (StringUtils.isNotBlank(yamlBody)) {
			getLog().info("YAML Body: " + yamlBody);
		} else {
			getLog().info("YAML File Path: " + yamlFilePath);
		}
		
		getLog().info("Preparing K8s API Client.");
		ApiClient client = K8sUtils.getApiClient(kubeConfigPath);
		getLog().info("API client is ready.");

		// Type matching is exact and case-sensitive, so "deployment" falls through to the
		// unsupported branch. Each branch repeats the same body-versus-file choice.
		if (StringUtils.equals(resourceType, "Deployment")) {
			resourceObject = StringUtils.isNotBlank(yamlBody) 
								? K8sUtils.createDeployment(namespace, yamlBody, client)
								: K8sUtils.createDeployment(namespace, new File(yamlFilePath), client);
							
			// The instanceof test also fails on null, so resourceName stays null when nothing came
			// back or metadata is absent.
			if (resourceObject instanceof V1Deployment 
					&& ((V1Deployment) resourceObject).getMetadata() != null) {
				resourceName = ((V1Deployment) resourceObject).getMetadata().getName();
			}
		} else if (StringUtils.equals(resourceType, "Service")) {
			resourceObject = StringUtils.isNotBlank(yamlBody) 
								? K8sUtils.createService(namespace, yamlBody, client)
								: K8sUtils.createService(namespace, new File(yamlFilePath), client);
			if (resourceObject instanceof V1Service 
					&& ((V1Service) resourceObject).getMetadata() != null) {
				resourceName = ((V1Service) resourceObject).getMetadata().getName();
			}
		} else if (StringUtils.equals(resourceType, "Pod")) {
			resourceObject = StringUtils.isNotBlank(yamlBody) 
								? K8sUtils.createPod(namespace, yamlBody, client)
								: K8sUtils.createPod(namespace, new File(yamlFilePath), client);
			if (resourceObject instanceof V1Pod
					&& ((V1Pod) resourceObject).getMetadata() != null) {
				resourceName = ((V1Pod) resourceObject).getMetadata().getName();
			}
		} else {
			throw new Exception("Type [" + resourceType + "] not supported.");
		}

		if (resourceObject != null) {
			getLog().info("New K8s " + resourceType + " Parameter [" + resourceName + "] was created: ");
			// The level check avoids serialising the whole object to YAML when debug output is
			// off.
			if (getLog().isDebugEnabled()) {
				getLog().debug(Yaml.dump(resourceObject));
			}
		}

		// Output is written only when both an output key and a resource name exist; otherwise the
		// job parameters are left untouched.
		if (StringUtils.isNotBlank(outputParameter) && resourceName != null) {
			getLog().info("Output " + outputParameter + ": " + resourceName);
			getJobParams().put(outputParameter, resourceName);
		}
	}
	
	/**
	 * outputParameter is listed here because its value is used as a job parameter key at the put
	 * above.
	 */
	@Override
	public List<String> getParamsIgnoredInReplacement() {
		return Arrays.asList("outputParameter");
	}
}
