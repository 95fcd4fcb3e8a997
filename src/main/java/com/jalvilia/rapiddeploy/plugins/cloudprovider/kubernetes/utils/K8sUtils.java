/*
 * Wraps the Kubernetes Java client so callers can create, fetch, list and delete Deployments,
 * Services, Pods and Namespaces. Callers first obtain an ApiClient from getApiClient and then pass
 * it to each call. Typed public methods parse YAML into model objects and pick a
 * GenericKubernetesApi for the resource kind. They then hand off to four private generic helpers,
 * which use namespaced calls when a namespace is given and cluster-scoped calls when it is blank.
 * Failed responses surface as ApiException, and the readiness checks and service summary read
 * fields off fetched objects.
 */
package com.jalvilia.rapiddeploy.plugins.cloudprovider.kubernetes.utils;

import com.jalvilia.rapiddeploy.utilities.os.OsUtils;

import io.kubernetes.client.common.KubernetesListObject;
import io.kubernetes.client.common.KubernetesObject;
import io.kubernetes.client.openapi.ApiClient;
import io.kubernetes.client.openapi.ApiException;
import io.kubernetes.client.openapi.models.V1ContainerStatus;
import io.kubernetes.client.openapi.models.V1Deployment;
import io.kubernetes.client.openapi.models.V1DeploymentList;
import io.kubernetes.client.openapi.models.V1DeploymentStatus;
import io.kubernetes.client.openapi.models.V1Namespace;
import io.kubernetes.client.openapi.models.V1NamespaceList;
import io.kubernetes.client.openapi.models.V1ObjectMeta;
import io.kubernetes.client.openapi.models.V1Pod;
import io.kubernetes.client.openapi.models.V1PodList;
import io.kubernetes.client.openapi.models.V1PodStatus;
import io.kubernetes.client.openapi.models.V1Service;
import io.kubernetes.client.openapi.models.V1ServiceList;
import io.kubernetes.client.openapi.models.V1ServicePort;
import io.kubernetes.client.openapi.models.V1ServiceSpec;
import io.kubernetes.client.openapi.models.V1ServiceStatus;
import io.kubernetes.client.openapi.models.V1Status;
import io.kubernetes.client.util.ClientBuilder;
import io.kubernetes.client.util.Config;
import io.kubernetes.client.util.KubeConfig;
import io.kubernetes.client.util.ModelMapper;
import io.kubernetes.client.util.Yaml;
import io.kubernetes.client.util.generic.GenericKubernetesApi;
import io.kubernetes.client.util.generic.KubernetesApiResponse;
import io.kubernetes.client.util.generic.options.CreateOptions;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Every member is static, so the class holds no per-call state and each method builds its resource
 * client anew from the ApiClient argument.
 */
public class K8sUtils {

	/**
	 * Built from the value of OsUtils.getUserHome() plus ".kube/config", with separators converted
	 * to the running platform's form.
	 */
	public static final String DEFAULT_K8S_CONFIG_PATH = OsUtils.getUserHome() + FilenameUtils.separatorsToSystem("/.kube/config");
	public static final String DEFAULT_NAMESPACE = "default";

	protected static final ModelMapper MODEL_MAPPER = new ModelMapper();

	/**
	 * A null or empty path falls through to the client library's default configuration lookup
	 * instead of reading a file.
	 */
	public static ApiClient getApiClient(String kubeConfigPath) throws IOException {
		if (StringUtils.isNotEmpty(kubeConfigPath)) {
			// The whole kubeconfig is parsed and its current context is used to build the client;
			// a missing file throws before any API call.
			return ClientBuilder.kubeconfig(KubeConfig.loadKubeConfig(new FileReader(kubeConfigPath))).build();
		} else {
			return getDefaultApiClient();
		}
	}

	/**
	 * Config.defaultClient resolves the configuration the library's standard way, for example from
	 * the KUBECONFIG variable, the home kubeconfig or an in-cluster service account.
	 */
	public static ApiClient getDefaultApiClient() throws IOException {
		return Config.defaultClient();
	}

	/*
	 * Deployment Methods
	 */

	public static V1Deployment createDeployment(String namespace, File yamlFile, ApiClient client) throws ApiException, IOException {

		// The YAML must describe a single Deployment, otherwise the cast throws ClassCastException
		// before anything reaches the cluster.
		V1Deployment body = (V1Deployment) Yaml.load(yamlFile);
		return createDeployment(namespace, body, client);
	}

	public static V1Deployment createDeployment(String namespace, String yamlContent, ApiClient client) throws ApiException, IOException {

		// Same rule as the file overload: content of another kind fails at the cast.
		V1Deployment body = (V1Deployment) Yaml.load(yamlContent);
		return createDeployment(namespace, body, client);
	}

	public static V1Deployment createDeployment(String namespace, V1Deployment body, ApiClient client) throws ApiException, IOException {

		// Deployments go through the "apps" group client; an existing Deployment with the same
		// name is returned unchanged rather than updated.
		return createResource(namespace, body, getDeploymentsClient(client));
	}

	public static V1Status deleteDeployment(String namespace, String deploymentName, ApiClient client) throws ApiException, IOException {

		// Deletion failures, including a missing Deployment, are rethrown as ApiException by
		// deleteResource.
		return deleteResource(namespace, deploymentName, getDeploymentsClient(client));
	}

	public static V1Deployment getDeployment(String namespace, String deploymentName, ApiClient client) throws ApiException, IOException {

		// A missing Deployment raises ApiException rather than returning null, because getResource
		// throws on any unsuccessful response.
		return getResource(namespace, deploymentName, getDeploymentsClient(client));
	}

	public static V1DeploymentStatus getDeploymentStatus(String namespace, String deploymentName, ApiClient client) throws ApiException, IOException {

		final V1Deployment deployment = getResource(namespace, deploymentName, getDeploymentsClient(client));
		// Returns the live status block, such as replica counts, only when the fetch produced an
		// object.
		return deployment != null ? deployment.getStatus() : null;
	}

	/*
	 * Service Methods
	 */

	public static V1Service createService(String namespace, File yamlFile, ApiClient client) throws ApiException, IOException {

		// The YAML must describe a Service, or the cast fails with ClassCastException.
		V1Service body = (V1Service) Yaml.load(yamlFile);
		return createService(namespace, body, client);
	}

	public static V1Service createService(String namespace, String yamlContent, ApiClient client) throws ApiException, IOException {

		V1Service body = (V1Service) Yaml.load(yamlContent);
		return createService(namespace, body, client);
	}

	public static V1Service createService(String namespace, V1Service body, ApiClient client) throws ApiException, IOException {

		// If a Service of that name already exists in the namespace, that existing object is
		// returned and the given body is ignored.
		return createResource(namespace, body, getServicesClient(client));
	}

	public static boolean checkServiceReady(String namespace, String svcName, ApiClient client) throws ApiException, IOException {

		// Readiness here means only that the Service resolves to some address, not that any pod
		// behind it is serving.
		V1Service svc = getService(namespace, svcName, client);
		if (svc != null && svc.getStatus() != null) {
			// Because a cluster IP also counts, a plain ClusterIP Service is reported ready as
			// soon as it has one; a headless Service (cluster IP "None") with no other address
			// stays false.
			return StringUtils.isNotBlank(getServiceHostnameOrIP(svc));
		}

		return false;
	}

	public static V1Status deleteService(String namespace, String svcName, ApiClient client) throws ApiException, IOException {

		return deleteResource(namespace, svcName, getServicesClient(client));
	}

	public static V1Service getService(String namespace, String serviceName, ApiClient client) throws ApiException, IOException {

		return getResource(namespace, serviceName, getServicesClient(client));
	}

	public static V1ServiceStatus getServiceStatus(String namespace, String serviceName, ApiClient client) throws ApiException, IOException {

		final V1Service service = getResource(namespace, serviceName, getServicesClient(client));
		return service != null ? service.getStatus() : null;
	}

	public static Map<String, String> getServiceDataMap(String namespace, String serviceName, ApiClient client) throws ApiException, IOException {

		// Builds a display map whose keys are human-readable labels; an empty map comes back when
		// the Service has neither metadata nor spec.
		final V1Service service = getService(namespace, serviceName, client);
		final Map<String, String> serviceDataMap = new HashMap<>();

		if (service != null) {
			if (service.getMetadata() != null) {
				final V1ObjectMeta metadata = service.getMetadata();
				serviceDataMap.put("Namespace: ", metadata.getNamespace());
				serviceDataMap.put("Service Name: ", metadata.getName());
			}
			if (service.getSpec() != null) {
				final V1ServiceSpec spec = service.getSpec();
				serviceDataMap.put("Service Type: ", spec.getType());
				// ExternalName Services report their DNS name; LoadBalancer Services report their
				// load balancer IP only when one is set in the spec, and other types skip this
				// block.
				if( StringUtils.equals(spec.getType(),"ExternalName") && StringUtils.isNotBlank(spec.getExternalName()) ) {
					serviceDataMap.put("Public DNS: ", spec.getExternalName());
					if( CollectionUtils.isNotEmpty(spec.getExternalIPs()) ) {
						for( String externalIp : spec.getExternalIPs() ) {
							serviceDataMap.put("Public IP", externalIp);
						}
					}
				} else if( StringUtils.equals(spec.getType(),"LoadBalancer") && StringUtils.isNotBlank(spec.getLoadBalancerIP()) ) {
					serviceDataMap.put("LoadBalancer IP", spec.getLoadBalancerIP());
					if( CollectionUtils.isNotEmpty(spec.getLoadBalancerSourceRanges()) ) {
						for( String sourceRange : spec.getLoadBalancerSourceRanges() ) {
							serviceDataMap.put("Source Range", sourceRange);
						}
					}
				}
				// The cluster IP is added for every Service type, so it may be the literal "None"
				// for headless Services or null if unset.
				serviceDataMap.put("Cluster IP", spec.getClusterIP());
				if( CollectionUtils.isNotEmpty(spec.getPorts()) ) {
					for(final V1ServicePort port : spec.getPorts() ) {
						// Each entry is formatted as port then protocol, for example 80 and "TCP"
						// give "80 (TCP)".
						serviceDataMap.put("Public Port", port.getPort() + " (" + port.getProtocol() + ")");
					}
				}
			}
		}

		return serviceDataMap;
	}

	public static String getServiceHostnameOrIP(String namespace, String serviceName, ApiClient client) throws ApiException, IOException {

		// A missing Service throws ApiException from getResource; the private overload only sees a
		// fetched object.
		final V1Service service = getService(namespace, serviceName, client);
		return getServiceHostnameOrIP(service);
	}

	private static String getServiceHostnameOrIP(V1Service service) {

		String ipOrHostname = null;
		if( service != null && service.getSpec() != null ) {
			V1ServiceSpec spec = service.getSpec();
			if( StringUtils.equals(spec.getType(),"ExternalName") && StringUtils.isNotBlank(spec.getExternalName()) ) {
				ipOrHostname = spec.getExternalName();
			} else if( StringUtils.equals(spec.getType(),"LoadBalancer") && StringUtils.isNotBlank(spec.getLoadBalancerIP()) ) {
				ipOrHostname = spec.getLoadBalancerIP();
			} else if( !StringUtils.equals(spec.getClusterIP(),"None") && StringUtils.isNotBlank(spec.getClusterIP()) ) {
				ipOrHostname = spec.getClusterIP();
			}
		}
		// Null when the spec is absent or no branch matched, such as a headless Service of any
		// type without an external name or load balancer IP.
		return ipOrHostname;
	}

	public static List<V1Service> listServices(String namespace, ApiClient client) throws ApiException, IOException {

		// A blank namespace lists Services across all namespaces through the cluster-scoped list
		// call.
		return listResources(namespace, getServicesClient(client));
	}

	public static List<String> listServiceNames(String namespace, ApiClient client) throws ApiException, IOException {

		List<String> serviceNames = new ArrayList<>();
		List<V1Service> services = listServices(namespace, client);
		// Entries without metadata or with a blank name are dropped, so the result can be shorter
		// than the list of Services.
		for( V1Service service : services ) {
			if( service.getMetadata() != null && StringUtils.isNotBlank(service.getMetadata().getName())) {
				serviceNames.add(service.getMetadata().getName());
			}
		}

		return serviceNames;
	}

	/*
	 * Pods Methods
	 */

	public static V1Pod createPod(String namespace, File yamlFile, ApiClient client) throws ApiException, IOException {

		// The YAML must describe a single Pod, otherwise the cast throws ClassCastException.
		V1Pod body = (V1Pod) Yaml.load(yamlFile);
		return createPod(namespace, body, client);
	}

	public static V1Pod createPod(String namespace, String yamlContent, ApiClient client) throws ApiException, IOException {

		V1Pod body = (V1Pod) Yaml.load(yamlContent);
		return createPod(namespace, body, client);
	}

	public static V1Pod createPod(String namespace, V1Pod body, ApiClient client) throws ApiException, IOException {

		// Like the other create methods, an existing Pod of that name is returned as is instead of
		// creating a new one.
		return createResource(namespace, body, getPodsClient(client));
	}

	public static boolean checkPodReady(String namespace, String podName, ApiClient client) throws ApiException, IOException {

		V1Pod pod = getPod(namespace, podName, client);
		// A Pod whose container statuses are not yet reported, for example while it is still being
		// scheduled, counts as not ready.
		if (pod != null && pod.getStatus() != null && CollectionUtils.isNotEmpty(pod.getStatus().getContainerStatuses())) {
			boolean ready = true;
			for( V1ContainerStatus status : pod.getStatus().getContainerStatuses()) {
				// isNotTrue treats a null ready flag the same as false, so one unreported
				// container makes the whole Pod not ready.
				if( BooleanUtils.isNotTrue(status.getReady()) ) {
					ready = false;
					break;
				}
			}
			return ready;
		}

		return false;
	}

	public static V1Status deletePod(String namespace, String podName, ApiClient client) throws ApiException, IOException {

		return deleteResource(namespace, podName, getPodsClient(client));
	}

	public static V1Pod getPod(String namespace, String podName, ApiClient client) throws ApiException, IOException {

		return getResource(namespace, podName, getPodsClient(client));
	}

	public static V1PodStatus getPodStatus(String namespace, String podName, ApiClient client) throws ApiException, IOException {

		final V1Pod pod = getResource(namespace, podName, getPodsClient(client));
		return pod != null ? pod.getStatus() : null;
	}

	public static List<V1Pod> listPods(String namespace, ApiClient client) throws ApiException, IOException {

		// A blank namespace lists Pods from every namespace.
		return listResources(namespace, getPodsClient(client));
	}

	public static List<String> listPodNames(String namespace, ApiClient client) throws ApiException, IOException {

		List<String> podNames = new ArrayList<>();
		// Only Pods with a non-blank metadata name are included.
		for( V1Pod pod : listPods(namespace, client) ) {
			if( pod.getMetadata() != null && StringUtils.isNotBlank(pod.getMetadata().getName())) {
				podNames.add(pod.getMetadata().getName());
			}
		}

		return podNames;
	}

	public static List<V1Namespace> listNamespaces(ApiClient client) throws IOException, ApiException {

		// Namespaces are cluster-scoped, so a null namespace makes the helper use the
		// un-namespaced list call.
		return listResources(null, getNamespacesClient(client));
	}

	public static V1Namespace getNamespace(String namespaceName, ApiClient client) throws IOException, ApiException {

		// Passing null routes to the cluster-scoped get; an unknown name throws ApiException.
		return getResource(null, namespaceName, getNamespacesClient(client));
	}

	public static List<String> listNamespaceNames(ApiClient client) throws IOException, ApiException {

		// This returns the names of all namespaces in the cluster
		List<String> namespaces = new ArrayList<>();
		for( V1Namespace namespace : listNamespaces(client) ) {
			if( namespace.getMetadata() != null && StringUtils.isNotBlank(namespace.getMetadata().getName())) {
				namespaces.add(namespace.getMetadata().getName());
			}
		}

		return namespaces;
	}

	/*
	 * These are the generic k8s Object resource methods
	 */

	private static <ApiType extends KubernetesObject, ApiListType extends KubernetesListObject> ApiType createResource(String namespace, ApiType object, GenericKubernetesApi<ApiType, ApiListType> client)
			throws ApiException {

		KubernetesApiResponse<ApiType> response = null;
		// The object must carry metadata with a name, because the existence check looks it up by
		// that name.
		String name = object.getMetadata().getName();

		// Try to get the object, and if it exists, return it.
		response = StringUtils.isNotBlank(namespace) ? client.get(namespace, name) : client.get(name);
		// Any successful get short-circuits creation, which makes repeated calls with the same
		// name idempotent but never applies changed specs.
		if (response.isSuccess()) {
			return response.getObject();
		}

		// Otherwise create it
		response = StringUtils.isNotBlank(namespace) ?  client.create(namespace, object, new CreateOptions()) : client.create(object);
		// Reached after any unsuccessful get, not only not-found; a create failure, such as a name
		// conflict from a concurrent creator, is rethrown.
		if (!response.isSuccess()) {
			response.throwsApiException();
		}

		return response.getObject();
	}

	private static <ApiType extends KubernetesObject, ApiListType extends KubernetesListObject> V1Status deleteResource(String namespace, String name, GenericKubernetesApi<ApiType, ApiListType> client)
			throws ApiException {

		// A blank namespace means a cluster-scoped delete, which suits Namespaces but not
		// namespaced kinds.
		KubernetesApiResponse<ApiType> response = StringUtils.isNotBlank(namespace) ? client.delete(namespace, name) : client.delete(name);
		if (!response.isSuccess()) {
			response.throwsApiException();
		}

		// Returns the Status object from the API response rather than the deleted resource.
		return response.getStatus();
	}

	private static <ApiType extends KubernetesObject, ApiListType extends KubernetesListObject> ApiType getResource(String namespace, String name, GenericKubernetesApi<ApiType, ApiListType> client)
			throws ApiException {

		// Every unsuccessful response becomes an exception, so callers only see a null result if
		// the library returns a successful response with no object.
		KubernetesApiResponse<ApiType> response = StringUtils.isNotBlank(namespace) ? client.get(namespace, name) : client.get(name);
		if (!response.isSuccess()) {
			response.throwsApiException();
		}

		return response.getObject();
	}

	private static <ApiType extends KubernetesObject, ApiListType extends KubernetesListObject> List<ApiType> listResources(String namespace, GenericKubernetesApi<ApiType, ApiListType> client)
			throws ApiException {

		// A blank namespace lists across the whole cluster; a non-blank one restricts the list to
		// that namespace.
		KubernetesApiResponse<ApiListType> response = StringUtils.isNotBlank(namespace) ? client.list(namespace) : client.list();
		if (!response.isSuccess()) {
			response.throwsApiException();
		}

		ApiListType list = response.getObject();
		List<ApiType> items = new ArrayList<>();

		// A null list or empty items yields an empty list, never null, so callers can iterate
		// without checks.
		if (list != null && CollectionUtils.isNotEmpty(list.getItems())) {
			for (KubernetesObject item : list.getItems()) {
				// The cast is unchecked; it relies on the list type's items being of the element
				// type the caller's client was built for.
				items.add((ApiType) item);
			}
		}

		return items;
	}

	/*
	 * User client classes, one per Resource (version v1)
	 */

	private static GenericKubernetesApi<V1Namespace, V1NamespaceList> getNamespacesClient(ApiClient client) {

		// Namespaces live in the core group, so the generic builder gives them an empty group at
		// version v1.
		return getGenericApiClient(V1Namespace.class, V1NamespaceList.class, "namespaces", client);
	}

	private static GenericKubernetesApi<V1Pod, V1PodList> getPodsClient(ApiClient client) {

		// Pods use the core v1 group with the "pods" path segment.
		return getGenericApiClient(V1Pod.class, V1PodList.class, "pods", client);
	}

	private static GenericKubernetesApi<V1Service, V1ServiceList> getServicesClient(ApiClient client) {

		// Services use the core v1 group with the "services" path segment.
		return getGenericApiClient(V1Service.class, V1ServiceList.class, "services", client);
	}

	private static GenericKubernetesApi<V1Deployment, V1DeploymentList> getDeploymentsClient(ApiClient client) {

		// The "deployments" plural is the one value that makes getGenericApiClient choose the
		// "apps" group.
		return getGenericApiClient(V1Deployment.class, V1DeploymentList.class, "deployments", client);
	}

	/*
	 * Generic Kubernetes API client for the given resource.
	 */

	private static <ApiListType extends KubernetesListObject, ApiType extends KubernetesObject> GenericKubernetesApi<ApiType, ApiListType> getGenericApiClient(
			Class<ApiType> apiTypeClass, Class<ApiListType> apiListTypeClass, String resourcePlural, ApiClient client) {

		// Deployments are in the "apps" API group, the other resources in the core group (empty),
		// all at version v1; the plural name picks the REST path segment.
		return new GenericKubernetesApi<ApiType, ApiListType>(apiTypeClass, apiListTypeClass, "deployments".equals(resourcePlural) ? "apps" : "", "v1", resourcePlural, client);
	}
}
