/*
 * Implements a Kubernetes cloud-provider plugin that reads its connection settings (kube config
 * path, namespace, service name and service/pod YAML paths) either from a caller-supplied
 * key/value map or from the K8sDomain loaded by one of the init methods. The supported actions all
 * go through createClient and then K8sUtils: creating a pod and service from YAML files, listing
 * namespaces and services into a dynamic-data map, reading one service's data and resolving a
 * service's host name. Actions it does not support report false from their can* method and throw
 * CloudProviderException when called. Two pieces of state are shared: k8sDomain, which init must
 * set before the domain-based methods run, and pluginDynamicDataMap, which synchronizeData and
 * createNewInstance fill and getDynamicDataByKey reads.
 */
package com.jalvilia.rapiddeploy.plugins.cloudprovider.kubernetes;

import com.jalvilia.rapiddeploy.domain.deploy.Server;
import com.jalvilia.rapiddeploy.domain.plugin.IPluginCloudProvider;
import com.jalvilia.rapiddeploy.domain.plugin.PluginType;
import com.jalvilia.rapiddeploy.domain.xml.resource.Resource;
import com.jalvilia.rapiddeploy.exceptions.CloudProviderException;
import com.jalvilia.rapiddeploy.plugins.cloudprovider.kubernetes.utils.K8sUtils;
import com.jalvilia.rapiddeploy.service.plugin.provide.AbstractCloudProviderHandler;
import com.jalvilia.rapiddeploy.utilities.os.OsUtils;

import io.kubernetes.client.openapi.ApiClient;
import io.kubernetes.client.openapi.ApiException;
import io.kubernetes.client.openapi.models.V1Pod;
import io.kubernetes.client.openapi.models.V1Service;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Strings;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class K8s extends AbstractCloudProviderHandler<K8sDomain> implements IPluginCloudProvider {

    private static final long serialVersionUID = 4522090910528779891L;

    private static final Log log = LogFactory.getLog(K8s.class);

    /**
     * Keys used both in the incoming key/value maps and in pluginDynamicDataMap, so the same name
     * serves as an input setting and as the key of its list of selectable values.
     */
    public static final String PLUGINDATAFIELD_SERVICE_NAME = "serviceName";
    /**
     * Derived key, "serviceName_selected", under which the name of the service just created is
     * stored as a single String rather than a list.
     */
    public static final String PLUGINDATAFIELD_SERVICE_NAME_SELECTED = PLUGINDATAFIELD_SERVICE_NAME + "_selected";
    public static final String PLUGINDATAFIELD_CONFIG_PATH = "kubeConfigPath";
    public static final String PLUGINDATAFIELD_NAMESPACE = "namespace";
    public static final String PLUGINDATAFIELD_NEW_SVC_YAML_PATH = "newServiceYamlPath";
    public static final String PLUGINDATAFIELD_NEW_POD_YAML_PATH = "newPodYamlPath";

    /**
     * Set by either init method; getCloudHostName, getCloudInstanceNames,
     * createNewInstanceOnDeployment and createClient(null) read it, so they throw
     * NullPointerException if called before init.
     */
    private K8sDomain k8sDomain;

    /**
     * Holds lists of namespace names under "namespace", service names under "serviceName" or
     * "runningInstances", and the selected service name; entries are only replaced or added, never
     * removed.
     */
    private final Map<String, Object> pluginDynamicDataMap = new HashMap<>();

    @Override
    public String getPluginName() {
        // Yields "Kubernetes (v5.1.0)" from the version string below.
        return "Kubernetes (v" + getPluginVersion() + ")";
    }

    @Override
    public PluginType getPluginType() {
        return PluginType.cloudProvider;
    }

    @Override
    public String getPluginVersion() {
        return "5.1.0";
    }

    @Override
    public String getIconResourceName() {
        return "image/cloud/kubernetes_64.png";
    }

    @Override
    public String getThumbnailResourceName() {
        return "image/cloud/kubernetes_24.png";
    }

    @Override
    public void init(Server server) {
        k8sDomain = super.init(server, K8sDomain.class);
    }

    @Override
    protected Map<String, String> getDefaultValuesToOverride() {
        // Gives the user's home directory as the replacement value for the kube config path field;
        // getRegexForDefaultValueByFieldKey returns the matching "USER_HOME" pattern for that same
        // key.
        Map<String, String> defaultValuesToOverride = new HashMap<>();
        defaultValuesToOverride.put(PLUGINDATAFIELD_CONFIG_PATH, OsUtils.getUserHome());
        return defaultValuesToOverride;
    }

    @Override
    protected String getRegexForDefaultValueByFieldKey(String fieldKey) {
        // Case-sensitive, null-safe comparison; every other field key falls back to the base class
        // pattern.
        if (Strings.CS.equals(fieldKey, PLUGINDATAFIELD_CONFIG_PATH)) {
            return "USER_HOME";
        }
        return super.getRegexForDefaultValueByFieldKey(fieldKey);
    }

    @Override
    public void init(Resource resource) {
        k8sDomain = super.init(resource, K8sDomain.class);
    }

    @Override
    public boolean hasDynamicData() {
        return true;
    }

    @Override
    public Object getDynamicDataByKey(String fieldKey) {
        // Returns null for any key that synchronizeData or createNewInstance has not stored yet.
        return pluginDynamicDataMap.get(fieldKey);
    }

    @Override
    public boolean canCreateInstance() {
        return true;
    }

    @Override
    public void createInstance(Map<String, String> keyValues) throws CloudProviderException {
        // Returns silently, creating nothing, when the config path, namespace or service YAML path
        // is blank; the pod YAML path is optional and may be blank.
        if (StringUtils.isBlank(keyValues.get(PLUGINDATAFIELD_CONFIG_PATH)))
            return;
        if (StringUtils.isBlank(keyValues.get(PLUGINDATAFIELD_NAMESPACE)))
            return;
        if (StringUtils.isBlank(keyValues.get(PLUGINDATAFIELD_NEW_SVC_YAML_PATH)))
            return;
        try {
            final ApiClient client = createClient(keyValues);
            // Passes wait=false, so this returns as soon as the API has accepted the pod and
            // service, without polling for readiness.
            createNewInstance(client, keyValues.get(PLUGINDATAFIELD_NAMESPACE), keyValues.get(PLUGINDATAFIELD_NEW_SVC_YAML_PATH), keyValues.get(PLUGINDATAFIELD_NEW_POD_YAML_PATH), false);
        } catch (CloudProviderException e) {
            throw e;
        } catch (Exception e) {
            throw new CloudProviderException(e.getMessage(), e);
        }
    }

    /**
     * Each unsupported action pairs a can* method returning false with a method that throws
     * CloudProviderException, so callers are expected to check the can* method first.
     */
    @Override
    public boolean canTerminateInstance() {
        return false;
    }

    @Override
    public void terminateInstance(Map<String, String> keyValues) throws CloudProviderException {
        throw new CloudProviderException("Terminate Instance operation is not implemented.");
    }

    @Override
    public boolean canStartInstance() {
        return false;
    }

    @Override
    public void startInstance(Map<String, String> keyValues) throws CloudProviderException {
        throw new CloudProviderException("Start Instance operation is not implemented.");
    }

    @Override
    public boolean canRestartInstance() {
        return false;
    }

    @Override
    public void restartInstance(Map<String, String> keyValues) throws CloudProviderException {
        throw new CloudProviderException("Restart Instance operation is not implemented.");
    }

    @Override
    public boolean canStopInstance() {
        return false;
    }

    @Override
    public void stopInstance(Map<String, String> keyValues) throws CloudProviderException {
        throw new CloudProviderException("Stop Instance operation is not implemented.");
    }

    @Override
    public boolean canSynchronizeData() {
        return true;
    }

    @Override
    public void synchronizeData(Map<String, String> keyValues) throws CloudProviderException {
        // The config path is checked before anything else, so a blank path fails even when only
        // the namespace list is wanted.
        String kubeConfigPath = keyValues.get(PLUGINDATAFIELD_CONFIG_PATH);
        if (StringUtils.isBlank(kubeConfigPath)) {
            throw new CloudProviderException("Kubernetes config path is required to perform this action!");
        }
        try {
            ApiClient client = createClient(keyValues);
            // Without a "runningInstancesFilter" entry this refreshes the namespace list and, only
            // when a namespace is given, the service list for it; a blank namespace leaves any
            // earlier service list in place.
            if (keyValues == null || keyValues.get("runningInstancesFilter") == null) {
                pluginDynamicDataMap.put(PLUGINDATAFIELD_NAMESPACE, K8sUtils.listNamespaceNames(client));
                String namespace = keyValues.get(PLUGINDATAFIELD_NAMESPACE);
                if (StringUtils.isNotBlank(namespace)) {
                    pluginDynamicDataMap.put(PLUGINDATAFIELD_SERVICE_NAME, K8sUtils.listServiceNames(namespace, client));
                }
            } else {
                String namespace = keyValues.get(PLUGINDATAFIELD_NAMESPACE);
                if (StringUtils.isBlank(namespace)) {
                    throw new CloudProviderException("Kubernetes namespace is required to perform this action!");
                }
                // With the filter present, the service names go under "runningInstances" instead,
                // and a namespace becomes mandatory.
                pluginDynamicDataMap.put("runningInstances", K8sUtils.listServiceNames(namespace, client));
            }
        } catch (CloudProviderException e) {
            throw e;
        } catch (Exception e) {
            throw new CloudProviderException(e.getMessage(), e);
        }
    }

    @Override
    public boolean canRetrieveInstance() {
        return true;
    }

    @Override
    public Map<String, String> retrieveInstanceData(Map<String, String> keyValues) throws CloudProviderException {
        try {
            // The three settings are checked in order and the first blank one throws, so the
            // cluster is contacted only when all three are present.
            String kubeConfigPath = keyValues.get(PLUGINDATAFIELD_CONFIG_PATH);
            if (StringUtils.isBlank(kubeConfigPath)) {
                throw new CloudProviderException("Kubernetes config path is required to perform this action!");
            }
            String namespace = keyValues.get(PLUGINDATAFIELD_NAMESPACE);
            if (StringUtils.isBlank(namespace)) {
                throw new CloudProviderException("Kubernetes namespace is required to perform this action!");
            }
            String svcName = keyValues.get(PLUGINDATAFIELD_SERVICE_NAME);
            if (StringUtils.isBlank(svcName)) {
                throw new CloudProviderException("Kubernetes service name is required to perform this action!");
            }
            // The resulting map comes straight from K8sUtils for the named service in the given
            // namespace.
            return K8sUtils.getServiceDataMap(namespace, svcName, createClient(keyValues));
        } catch (CloudProviderException e) {
            throw e;
        } catch (Exception e) {
            throw new CloudProviderException(e.getMessage(), e);
        }
    }

    @Override
    public String getCloudHostName(String serviceName) throws CloudProviderException {
        try {
            // Reads every setting from k8sDomain rather than from a key map, and
            // createClient(null) likewise uses the domain's config path.
            if (StringUtils.isBlank(k8sDomain.getKubeConfigPath())) {
                throw new CloudProviderException("Kubernetes config path is required to perform this action!");
            }
            if (StringUtils.isBlank(k8sDomain.getNamespace())) {
                throw new CloudProviderException("Kubernetes namespace is required to perform this action!");
            }
            if (StringUtils.isBlank(k8sDomain.getServiceName())) {
                throw new CloudProviderException("Kubernetes service name is required to perform this action!");
            }
            return K8sUtils.getServiceHostnameOrIP(k8sDomain.getNamespace(), k8sDomain.getServiceName(), createClient(null));
        } catch (CloudProviderException e) {
            throw e;
        } catch (Exception e) {
            throw new CloudProviderException(e.getMessage(), e);
        }
    }

    @Override
    public List<String> getCloudInstanceNames() throws CloudProviderException {
        // Returns a fixed-size single-element list; the element is null if no service name has
        // been set on the domain.
        return Arrays.asList(k8sDomain.getServiceName());
    }

    @Override
    public boolean canStartInstanceOnDeployment() {
        return false;
    }

    @Override
    public boolean startInstanceOnDeployment(String instanceName) throws CloudProviderException {
        // Reports false without contacting the cluster, matching canStartInstanceOnDeployment.
        return false;
    }

    @Override
    public boolean canCreateNewInstanceOnDeployment() {
        return true;
    }

    @Override
    public boolean createNewInstanceOnDeployment(String instanceName) throws CloudProviderException {
        // Returns false without error when any of the three required domain settings is blank;
        // otherwise waits for readiness, and the result is true only when a service object came
        // back.
        if (StringUtils.isNotBlank(k8sDomain.getKubeConfigPath()) && StringUtils.isNotBlank(k8sDomain.getNamespace()) && StringUtils.isNotBlank(k8sDomain.getNewServiceYamlPath())) {
            try {
                ApiClient client = createClient(null);
                V1Service newService = createNewInstance(client, k8sDomain.getNamespace(), k8sDomain.getNewServiceYamlPath(), k8sDomain.getNewPodYamlPath(), true);
                return newService != null;
            } catch (CloudProviderException e) {
                throw e;
            } catch (Exception e) {
                throw new CloudProviderException(e.getMessage(), e);
            }
        } else
            return false;
    }

    /**
     * All file checks run before any API call, so an unreadable YAML file throws before anything
     * is created in the cluster.
     */
    private V1Service createNewInstance(ApiClient client, String namespace, String svcYamlFilePath, String podYamlFilePath, boolean wait) throws ApiException, IOException, CloudProviderException {
        if (StringUtils.isBlank(svcYamlFilePath)) {
            throw new CloudProviderException("Service YAML file path is EMPTY!");
        }
        File svcYamlFile = new File(svcYamlFilePath);
        if (!svcYamlFile.canRead()) {
            throw new CloudProviderException("Service YAML file [" + svcYamlFile + "] could not be read");
        }
        File podYamlFile = null;
        if (StringUtils.isNotBlank(podYamlFilePath)) {
            podYamlFile = new File(podYamlFilePath);
            if (!podYamlFile.canRead()) {
                throw new CloudProviderException("Pod YAML file [" + podYamlFile + "] could not be read");
            }
        }
        // Pod creation and the readiness wait happen inside the try below, so a failure in either
        // step also removes what was created so far.
        V1Pod newPod = null;
        V1Service newSvc = null;
        try {
            if (podYamlFile != null) {
                // The pod is created and, when waiting, made ready before the service is created,
                // so the service only appears once its pod exists.
                newPod = K8sUtils.createPod(namespace, podYamlFile, client);
                if (newPod != null && wait) {
                    waitForPodInitialization(newPod, client);
                }
            }
            newSvc = K8sUtils.createService(namespace, svcYamlFile, client);
            if (newSvc != null && wait) {
                waitForServiceInitialization(newSvc, client);
            }
            // A service without metadata yields null, which createNewInstanceOnDeployment turns
            // into false.
            if (newSvc == null || newSvc.getMetadata() == null) {
                return null;
            }
            String svcName = newSvc.getMetadata().getName();
            // Recording the name on k8sDomain makes later getCloudHostName and
            // getCloudInstanceNames calls use the new service.
            k8sDomain.setServiceName(svcName);
            pluginDynamicDataMap.put(PLUGINDATAFIELD_SERVICE_NAME_SELECTED, svcName);
            @SuppressWarnings("unchecked")
            List<String> services = (List<String>) pluginDynamicDataMap.get(PLUGINDATAFIELD_SERVICE_NAME);
            // If no service list has been loaded yet, it is fetched from the cluster; the contains
            // check then keeps the new name from being added twice when the fetched list already
            // includes it.
            if (CollectionUtils.isEmpty(services)) {
                services = K8sUtils.listServiceNames(namespace, client);
                pluginDynamicDataMap.put(PLUGINDATAFIELD_SERVICE_NAME, services);
            }
            if (!services.contains(svcName)) {
                services.add(svcName);
            }
            return newSvc;
        } catch (ApiException | IOException | CloudProviderException | RuntimeException e) {
            // Remove the pod and the service created above when the instance could not be set up
            if (newPod != null && newPod.getMetadata() != null) {
                // Cleanup failures are only logged, so they cannot replace the original exception
                // rethrown below.
                try {
                    K8sUtils.deletePod(namespace, newPod.getMetadata().getName(), client);
                } catch (Exception e2) {
                    log.error(e2.getMessage(), e2);
                }
            }
            if (newSvc != null && newSvc.getMetadata() != null) {
                try {
                    K8sUtils.deleteService(namespace, newSvc.getMetadata().getName(), client);
                } catch (Exception e2) {
                    log.error(e2.getMessage(), e2);
                }
            }
            // Rethrows the original exception after cleanup, keeping its precise type for the
            // callers' catch blocks.
            throw e;
        }
    }

    /**
     * Polls checkPodReady up to CLOUD_STARTUP_TIMEOUT_ITERATIONS times, sleeping
     * CLOUD_STARTUP_CHECK_PERIOD milliseconds after each failed check; if the pod has no name or
     * namespace, the loop is skipped and the timeout exception is thrown at once.
     */
    public void waitForPodInitialization(V1Pod newPod, ApiClient client) throws CloudProviderException, ApiException, IOException {
        if (newPod != null && newPod.getMetadata() != null && StringUtils.isNotBlank(newPod.getMetadata().getName()) && StringUtils.isNotBlank(newPod.getMetadata().getNamespace())) {
            for (int i = 0; i < CLOUD_STARTUP_TIMEOUT_ITERATIONS; i++) {
                log.info("Checking Pod Instance to be ready...");
                if (K8sUtils.checkPodReady(newPod.getMetadata().getNamespace(), newPod.getMetadata().getName(), client)) {
                    return;
                } else {
                    try {
                        Thread.sleep(CLOUD_STARTUP_CHECK_PERIOD);
                        // Elapsed time uses integer division by the loop index: with a 2000 ms
                        // period, the log after the third failed check (i = 2) reports 4 seconds,
                        // which is one period less than has actually passed.
                        log.info("Pod Instance has been starting up for " + ((i * CLOUD_STARTUP_CHECK_PERIOD) / 1000) + " seconds...");
                    } catch (InterruptedException ignored) {
                    }
                }
            }
        }
        // Reached only when every check failed or the pod lacked a name or namespace; the message
        // reports the total wait, period times iterations, in whole seconds.
        throw new CloudProviderException("Pod instance couldn't startup in " + ((CLOUD_STARTUP_CHECK_PERIOD * CLOUD_STARTUP_TIMEOUT_ITERATIONS) / 1000) + " seconds.");
    }

    /**
     * Polls checkServiceReady with the same iteration count and sleep period as the pod wait.
     */
    public void waitForServiceInitialization(V1Service newSvc, ApiClient client) throws CloudProviderException, ApiException, IOException {
        if (newSvc != null && newSvc.getMetadata() != null && StringUtils.isNotBlank(newSvc.getMetadata().getName()) && StringUtils.isNotBlank(newSvc.getMetadata().getNamespace())) {
        }
        for (int i = 0; i < CLOUD_STARTUP_TIMEOUT_ITERATIONS; i++) {
            log.info("Checking Service Instance to be ready...");
            if (K8sUtils.checkServiceReady(newSvc.getMetadata().getNamespace(), newSvc.getMetadata().getName(), client)) {
                return;
            } else {
                try {
                    Thread.sleep(CLOUD_STARTUP_CHECK_PERIOD);
                    log.info("Pod Instance has been starting up for " + ((i * CLOUD_STARTUP_CHECK_PERIOD) / 1000) + " seconds...");
                } catch (InterruptedException ignored) {
                }
            }
        }
        // Thrown after all iterations fail; the message gives the same period-times-iterations
        // total in whole seconds.
        throw new CloudProviderException("Service Instance couldn't startup in " + ((CLOUD_STARTUP_CHECK_PERIOD * CLOUD_STARTUP_TIMEOUT_ITERATIONS) / 1000) + " seconds.");
    }

    @Override
    public boolean canViewSecurityRules() {
        return false;
    }

    @Override
    public Map<String, List<String>> viewSecurityRules(Map<String, String> keyValues) throws CloudProviderException {
        throw new CloudProviderException("View Security Rules operation is not implemented.");
    }

    @Override
    public boolean canSwitchVolume() {
        return false;
    }

    @Override
    public void switchVolume(Map<String, String> keyValues) throws CloudProviderException {
        throw new CloudProviderException("Switch Volume operation is not implemented.");
    }

    @Override
    public boolean canCreateImage() {
        return false;
    }

    @Override
    public void createImage(Map<String, String> keyValues) throws CloudProviderException {
        throw new CloudProviderException("Create Image operation is not implemented.");
    }

    @Override
    public boolean canListImages() {
        return false;
    }

    @Override
    public Map<String, List<String>> listImages(Map<String, String> keyValues) throws CloudProviderException {
        throw new CloudProviderException("List Images operation is not implemented.");
    }

    @Override
    public boolean canManageAddresses() {
        return false;
    }

    @Override
    public String allocateAddress(Map<String, String> keyValues) throws CloudProviderException {
        throw new CloudProviderException("Allocate Address operation is not implemented.");
    }

    @Override
    public void releaseAddress(Map<String, String> keyValues) throws CloudProviderException {
        throw new CloudProviderException("Release Address operation is not implemented.");
    }

    @Override
    public void associateAddress(Map<String, String> keyValues) throws CloudProviderException {
        throw new CloudProviderException("Associate Address operation is not implemented.");
    }

    @Override
    public void disassociateAddress(Map<String, String> keyValues) throws CloudProviderException {
        throw new CloudProviderException("Disassociate Address operation is not implemented.");
    }

    @Override
    public List<String> listAddresses(Map<String, String> keyValues) throws CloudProviderException {
        throw new CloudProviderException("List Addresses operation is not implemented.");
    }

    /**
     * A null map selects the config path stored on k8sDomain; otherwise the map's value is used as
     * given, so callers check it for blankness first.
     */
    private ApiClient createClient(Map<String, String> keyValues) throws IOException {
        String kubeConfigPath = keyValues != null ? keyValues.get(PLUGINDATAFIELD_CONFIG_PATH) : k8sDomain.getKubeConfigPath();
        return K8sUtils.getApiClient(kubeConfigPath);
    }

}
