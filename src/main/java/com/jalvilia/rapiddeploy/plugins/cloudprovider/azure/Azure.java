/*
 * Implements the Azure cloud-provider plugin, which turns key/value maps from callers into Azure
 * compute calls through AzureUtils. Credentials come either from the per-call map or, when the map
 * is null, from the AzureDomain loaded by init. Each operation builds a fresh ComputeManager,
 * looks up the instance by name, acts on it, and rewraps any failure as a CloudProviderException.
 * synchronizeData and the deployment-time create path fill a shared dynamic-data map that
 * getDynamicDataByKey reads back. The deployment hooks depend on init having run, and they use
 * domain state rather than their instanceName argument.
 */
package com.jalvilia.rapiddeploy.plugins.cloudprovider.azure;

import com.azure.resourcemanager.compute.ComputeManager;
import com.jalvilia.rapiddeploy.domain.deploy.Server;
import com.jalvilia.rapiddeploy.domain.plugin.IPluginCloudProvider;
import com.jalvilia.rapiddeploy.domain.plugin.PluginType;
import com.jalvilia.rapiddeploy.domain.xml.resource.Resource;
import com.jalvilia.rapiddeploy.exceptions.CloudProviderException;
import com.jalvilia.rapiddeploy.plugins.cloudprovider.azure.utils.AzureGalleryDao;
import com.jalvilia.rapiddeploy.plugins.cloudprovider.azure.utils.AzureGalleryImageDao;
import com.jalvilia.rapiddeploy.plugins.cloudprovider.azure.utils.AzureGalleryImageVersionDao;
import com.jalvilia.rapiddeploy.plugins.cloudprovider.azure.utils.AzureImageDao;
import com.jalvilia.rapiddeploy.plugins.cloudprovider.azure.utils.AzureInstanceDao;
import com.jalvilia.rapiddeploy.plugins.cloudprovider.azure.utils.AzureResourceGroupDao;
import com.jalvilia.rapiddeploy.plugins.cloudprovider.azure.utils.AzureSecurityGroupDao;
import com.jalvilia.rapiddeploy.plugins.cloudprovider.azure.utils.AzureSecurityType;
import com.jalvilia.rapiddeploy.plugins.cloudprovider.azure.utils.AzureSizeDao;
import com.jalvilia.rapiddeploy.plugins.cloudprovider.azure.utils.AzureStorageAccountDao;
import com.jalvilia.rapiddeploy.plugins.cloudprovider.azure.utils.AzureUtils;
import com.jalvilia.rapiddeploy.plugins.cloudprovider.azure.utils.AzureVMImageDao;
import com.jalvilia.rapiddeploy.service.plugin.PluginServiceHelper;
import com.jalvilia.rapiddeploy.service.plugin.provide.AbstractCloudProviderHandler;
import com.jalvilia.rapiddeploy.utilities.crypto.CertificateHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SignatureException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.operator.OperatorCreationException;

public class Azure extends AbstractCloudProviderHandler<AzureDomain> implements IPluginCloudProvider {
	private static final long serialVersionUID = -5633260069679288749L;
	private static final Log log = LogFactory.getLog(Azure.class);

	/**
	 * These keys are used both to read the keyValues maps passed into operations and to index
	 * pluginDynamicDataMap, so a key like newInstanceSize names the input field and also the list
	 * of choices offered for it.
	 */
	public static final String PLUGINDATAFIELD_AZURE_PROFILE = "azureProfile";
	public static final String PLUGINDATAFIELD_SUBSCRIPTION_ID = "subscriptionId";
	public static final String PLUGINDATAFIELD_APPLICATION_ID = "applicationId";
	public static final String PLUGINDATAFIELD_DIRECTORY_ID = "directoryId";
	public static final String PLUGINDATAFIELD_SECRET_KEY = "secretKey";
	public static final String PLUGINDATAFIELD_INSTANCE_NAME = "instanceName";
	public static final String PLUGINDATAFIELD_INSTANCE_NAME_SELECTED = "instanceName_selected";
	public static final String PLUGINDATAFIELD_NEW_NAME = "newInstanceName";
	public static final String PLUGINDATAFIELD_NEW_LOCATION = "newInstanceLocation";
	public static final String PLUGINDATAFIELD_NEW_SIZE = "newInstanceSize";
	public static final String PLUGINDATAFIELD_NEW_STORAGE = "newInstanceStorage";
	public static final String PLUGINDATAFIELD_NEW_RESOURCE_GROUP = "newInstanceResourceGroup";
	public static final String PLUGINDATAFIELD_NEW_SECURITY_GROUP = "newInstanceSecurityGroup";
	public static final String PLUGINDATAFIELD_NEW_SECURITY_TYPE = "newInstanceSecurityType";
	public static final String PLUGINDATAFIELD_NEW_PUBLISHER = "newInstancePublisher";
	public static final String PLUGINDATAFIELD_NEW_OFFER = "newInstanceOffer";
	public static final String PLUGINDATAFIELD_NEW_SKU = "newInstanceSKU";
	public static final String PLUGINDATAFIELD_NEW_GALLERY_NAME = "newInstanceGalleryName";
	public static final String PLUGINDATAFIELD_NEW_GALLERY_IMAGE = "newInstanceGalleryImage";
	public static final String PLUGINDATAFIELD_NEW_IMAGE_VERSION = "newInstanceImageVersion";
	public static final String PLUGINDATAFIELD_NEW_CUSTOM_IMAGE = "newInstanceCustomImageVersion";
	public static final String PLUGINDATAFIELD_NEW_USER = "newInstanceUser";
	public static final String PLUGINDATAFIELD_NEW_PASSWORD = "newInstancePassword";
	public static final String PLUGINDATAFIELD_NEW_SSH_PUBLIC_KEY_NAME = "newInstanceSshPublicKeyName";

	/**
	 * Set by either init overload; null until then, so every path that calls
	 * createComputeManager(null) or reads deployment flags needs init to have run first.
	 * createNewInstanceOnDeployment changes its instance name after a successful creation.
	 */
	private AzureDomain azureDomain;
	/**
	 * Holds lists of names keyed by field constant, plus the selected instance name. Entries
	 * persist across calls and are only replaced when synchronizeData or
	 * createNewInstanceOnDeployment writes the same key again.
	 */
	private final Map<String, Object> pluginDynamicDataMap = new HashMap<>();

	/**
	 * Builds the display name from getPluginVersion, giving "Microsoft Azure (v5.2.0)".
	 */
	@Override
    public String getPluginName() {
		return "Microsoft Azure (v" + getPluginVersion() + ")";
    }

	@Override
	public PluginType getPluginType() {
		return PluginType.cloudProvider;
	}
	
	@Override
    public String getPluginVersion() {
	    return "5.2.0";
    }

	/**
	 * Both init overloads delegate to the superclass to build the AzureDomain from a Server or a
	 * Resource and keep the result for later null-map calls.
	 */
	@Override
	public void init(Server server) {
		azureDomain = super.init(server, AzureDomain.class);
    }

	@Override
    public void init(Resource resource) {
    	azureDomain = super.init(resource, AzureDomain.class);
    }

	
    @Override
    public boolean hasDynamicData() {
	    return true;
    }

    /**
     * Returns whatever the last synchronize or create-on-deployment stored under the key, or null
     * if nothing has been stored yet; for most keys the value is a List of names.
     */
    @Override
    public Object getDynamicDataByKey(String fieldKey) {
	    return pluginDynamicDataMap.get(fieldKey);
    }

	
	@Override
	public boolean canCreateInstance() {
		return true;
	}

	/**
	 * Every field is read from the map without validation here; missing values reach AzureUtils as
	 * null and any resulting error is wrapped below.
	 */
	@Override
	public void createInstance(Map<String, String> keyValues) throws CloudProviderException {
		try {
			ComputeManager manager = createComputeManager(keyValues);
			String newInstanceName = keyValues.get(PLUGINDATAFIELD_NEW_NAME);
			String newInstanceLocation = keyValues.get(PLUGINDATAFIELD_NEW_LOCATION);
			String newInstanceSize = keyValues.get(PLUGINDATAFIELD_NEW_SIZE);
			String newInstanceResourceGroup = keyValues.get(PLUGINDATAFIELD_NEW_RESOURCE_GROUP);
			String newInstanceSecurityGroup = keyValues.get(PLUGINDATAFIELD_NEW_SECURITY_GROUP);
			String newInstanceSecurityType = keyValues.get(PLUGINDATAFIELD_NEW_SECURITY_TYPE);
			String newInstanceStorage = keyValues.get(PLUGINDATAFIELD_NEW_STORAGE);
			String newInstancePublisher = keyValues.get(PLUGINDATAFIELD_NEW_PUBLISHER);
			String newInstanceOffer = keyValues.get(PLUGINDATAFIELD_NEW_OFFER);
			String newInstanceSKU = keyValues.get(PLUGINDATAFIELD_NEW_SKU);
			String newInstanceGalleryName = keyValues.get(PLUGINDATAFIELD_NEW_GALLERY_NAME);
			String newInstanceGalleryImage = keyValues.get(PLUGINDATAFIELD_NEW_GALLERY_IMAGE);
			String newInstanceImageVersion = keyValues.get(PLUGINDATAFIELD_NEW_IMAGE_VERSION);
			String newInstanceCustomImageVersion = keyValues.get(PLUGINDATAFIELD_NEW_CUSTOM_IMAGE);
			String newInstanceUser = keyValues.get(PLUGINDATAFIELD_NEW_USER);
			String newInstancePassword = keyValues.get(PLUGINDATAFIELD_NEW_PASSWORD);
			String newInstanceSshPublicKeyName = keyValues.get(PLUGINDATAFIELD_NEW_SSH_PUBLIC_KEY_NAME);
			// Image-source selection happens inside createNewInstance: a non-blank publisher wins,
			// then a gallery name, otherwise the custom image name is used.
			createNewInstance(manager, newInstanceName, newInstanceLocation, newInstanceSize, newInstanceResourceGroup, newInstanceSecurityGroup, newInstanceSecurityType,
					newInstanceStorage, newInstancePublisher, newInstanceOffer, newInstanceSKU, newInstanceGalleryName, newInstanceGalleryImage, newInstanceImageVersion,
					newInstanceCustomImageVersion, newInstanceUser, newInstancePassword, newInstanceSshPublicKeyName);
		} catch (Exception e) {
			// Catching Exception here also catches the CloudProviderException that
			// createComputeManager throws, so callers get a new CloudProviderException with the
			// same message and the original as its cause.
			throw new CloudProviderException(e.getMessage(), e);
		}
	}
	
	@Override
	public boolean canTerminateInstance() {
		return true;
	}

	/**
	 * The stop, start, restart and terminate operations share one shape: require a non-blank
	 * instance name, build a manager from the map's credentials, resolve the instance, then call
	 * the matching AzureUtils action.
	 */
	@Override
	public void terminateInstance(Map<String, String> keyValues) throws CloudProviderException {
		try {
			String instanceName = keyValues.get(PLUGINDATAFIELD_INSTANCE_NAME);
			// Checked before any credentials are read, so a missing name is reported even when the
			// credentials are also missing.
			if (StringUtils.isBlank(instanceName)) {
				throw new CloudProviderException("Azure Instnace Name is required to perform this action!");
			}
			ComputeManager manager = createComputeManager(keyValues);
			AzureInstanceDao instance = AzureUtils.getCloudInstance(manager, instanceName);
			// The two true flags are passed straight to AzureUtils.deleteInstance.
			AzureUtils.deleteInstance(manager, instance, true, true);
			// Runs after the delete on the same instance object, so this method returns only once
			// that call has returned.
			AzureUtils.waitForUnavailability(manager, instance);
		} catch (Exception e) {
			throw new CloudProviderException(e.getMessage(), e);
		}
	}

	@Override
	public boolean canStartInstance() {
		return true;
	}

	@Override
	public void startInstance(Map<String, String> keyValues) throws CloudProviderException {
		try {
			String instanceName = keyValues.get(PLUGINDATAFIELD_INSTANCE_NAME);
			if (StringUtils.isBlank(instanceName)) {
				throw new CloudProviderException("Azure Instnace Name is required to perform this action!");
			}
			ComputeManager manager = createComputeManager(keyValues);
			AzureInstanceDao instance = AzureUtils.getCloudInstance(manager, instanceName);
			AzureUtils.startInstance(instance);
		} catch (Exception e) {
			throw new CloudProviderException(e.getMessage(), e);
		}
	}

	@Override
	public boolean canRestartInstance() {
		return true;
	}

	@Override
	public void restartInstance(Map<String, String> keyValues) throws CloudProviderException {
		try {
			String instanceName = keyValues.get(PLUGINDATAFIELD_INSTANCE_NAME);
			if (StringUtils.isBlank(instanceName)) {
				throw new CloudProviderException("Azure Instnace Name is required to perform this action!");
			}
			ComputeManager manager = createComputeManager(keyValues);
			AzureInstanceDao instance = AzureUtils.getCloudInstance(manager, instanceName);
			AzureUtils.restartInstance(instance);
		} catch (Exception e) {
			throw new CloudProviderException(e.getMessage(), e);
		}
	}

	@Override
	public boolean canStopInstance() {
		return true;
	}

	@Override
	public void stopInstance(Map<String, String> keyValues) throws CloudProviderException {
		try {
			String instanceName = keyValues.get(PLUGINDATAFIELD_INSTANCE_NAME);
			if (StringUtils.isBlank(instanceName)) {
				throw new CloudProviderException("Azure Instnace Name is required to perform this action!");
			}
			ComputeManager manager = createComputeManager(keyValues);
			AzureInstanceDao instance = AzureUtils.getCloudInstance(manager, instanceName);
			AzureUtils.shutdownInstance(instance);
		} catch (Exception e) {
			throw new CloudProviderException(e.getMessage(), e);
		}
	}

	@Override
	public boolean canSynchronizeData() {
		return true;
	}

	/**
	 * Credentials are validated outside the try, so a missing credential throws its
	 * CloudProviderException directly instead of rewrapping it.
	 */
	@Override
	public void synchronizeData(Map<String, String> keyValues) throws CloudProviderException {
		ComputeManager manager = createComputeManager(keyValues);
		try {
			// The filter key only needs to be present with a non-null value, whatever that value
			// is; in that mode only the running-instance list is refreshed and the other cached
			// lists keep their previous contents.
			if (keyValues.get("runningInstancesFilter") != null) {
				List<String> runningInstanceNames = new ArrayList<>();
				for (AzureInstanceDao azureInstance : AzureUtils.listCloudInstances(manager)) {
					if (azureInstance.isRunning()) {
						runningInstanceNames.add(azureInstance.getInstanceName());
					}
				}
				// This mode stores under the literal key "runningInstances" rather than one of the
				// field constants.
				pluginDynamicDataMap.put("runningInstances", runningInstanceNames);

			} else {
				List<String> instanceNames = new ArrayList<>();
				for (AzureInstanceDao azureInstance : AzureUtils.listCloudInstances(manager)) {
					instanceNames.add(azureInstance.getInstanceName());
				}
				// In full mode five lists are rebuilt, each stored under the field key it supplies
				// choices for, so getDynamicDataByKey(PLUGINDATAFIELD_NEW_SIZE) returns the size
				// names gathered just below.
				pluginDynamicDataMap.put(PLUGINDATAFIELD_INSTANCE_NAME, instanceNames);

				List<String> sizeNames = new ArrayList<>();
				for (AzureSizeDao size : AzureUtils.listDefaultCloudInstanceSizes(manager)) {
					sizeNames.add(size.getName());
				}
				pluginDynamicDataMap.put(PLUGINDATAFIELD_NEW_SIZE, sizeNames);

				List<String> storagesNames = new ArrayList<>();
				for (AzureStorageAccountDao storage : AzureUtils.listStorageAccounts(manager)) {
					storagesNames.add(storage.getName());
				}
				pluginDynamicDataMap.put(PLUGINDATAFIELD_NEW_STORAGE, storagesNames);

				List<String> resourceGroupNames = new ArrayList<>();
				for (AzureResourceGroupDao resourceGroup : AzureUtils.listResourceGroups(manager)) {
					resourceGroupNames.add(resourceGroup.getName());
				}
				pluginDynamicDataMap.put(PLUGINDATAFIELD_NEW_RESOURCE_GROUP, resourceGroupNames);

				List<String> securityGroupNames = new ArrayList<>();
				for (AzureSecurityGroupDao securityGroup : AzureUtils.listSecurityGroups(manager)) {
					securityGroupNames.add(securityGroup.getName());
				}
				pluginDynamicDataMap.put(PLUGINDATAFIELD_NEW_SECURITY_GROUP, securityGroupNames);
			}

		} catch (Exception e) {
			throw new CloudProviderException(e.getMessage(), e);
		}
	}

	/**
	 * The instance name is taken from the map as given and passed straight to the lookup; the
	 * result is the instance DAO's own data map.
	 */
	@Override
	public Map<String, String> retrieveInstanceData(Map<String, String> keyValues) throws CloudProviderException {
		ComputeManager manager = createComputeManager(keyValues);
		try {
			String instanceName = keyValues.get(PLUGINDATAFIELD_INSTANCE_NAME);
			AzureInstanceDao instance = AzureUtils.getCloudInstance(manager, instanceName);
			return instance.getDataMap();
		} catch (Exception e) {
			throw new CloudProviderException(e.getMessage(), e);
		}
	}


    @Override
    public String getIconResourceName() {
    	return "image/cloud/azure_64.png";
    }
    
    @Override
    public String getThumbnailResourceName() {
    	return "image/cloud/azure_24.png";
    }

	@Override
	public boolean canRetrieveInstance() {
		return true;
	}

    /**
     * Works only from the domain set by init, resolving the instance the domain currently names.
     */
    private String getCloudHostName() throws CloudProviderException {
		ComputeManager manager = createComputeManager(null);
		try {
			AzureInstanceDao instance = AzureUtils.getCloudInstance(manager, azureDomain.getInstanceName());
			// A public DNS name is preferred; the public IP is used only when the DNS name is
			// blank. If both are blank the error reports the instance status.
			if (StringUtils.isNotBlank(instance.getPublicDNS())) {
				return instance.getPublicDNS();
			}
			if (StringUtils.isNotBlank(instance.getPublicIP())) {
				return instance.getPublicIP();
			}
			throw new CloudProviderException("Could not get instance " + instance.getInstanceName() + " hostname, instance is in state: " + instance.getStatus());
		} catch (CloudProviderException e) {
			// Rethrown unchanged so the hostname error above is not wrapped a second time by the
			// general catch.
			throw e;
		} catch (Exception e) {
			throw new CloudProviderException(e.getMessage(), e);
		}
    }

	/**
	 * Reads the create flag from the domain, so calling it before init fails.
	 */
	@Override
	public boolean canCreateNewInstanceOnDeployment() {
		return azureDomain.getCreateInstance();
	}

	/**
	 * Returns true only when a new instance was created and became ready. It returns false when
	 * the create flag is off, the new name is blank, or an instance with that name already exists.
	 */
	private boolean createNewInstanceOnDeployment() throws CloudProviderException {
		if (canCreateNewInstanceOnDeployment() && StringUtils.isNotBlank(azureDomain.getNewInstanceName())) {
			ComputeManager manager = createComputeManager(null);
			String newInstanceName = azureDomain.getNewInstanceName();
			try {
				boolean available = false;
				// An instance counts as existing only when the lookup returns normally; any
				// exception, including credential or network errors, is treated as absent, and
				// creation goes ahead.
				try {
					AzureUtils.getCloudInstance(manager, newInstanceName);
					available = true;
				} catch (Exception e) {
					available = false;
				}
				if (available) {
					return false;
				}

				// Logs every creation parameter except the password.
				log.info("Creating new instance for deployment target with parameters:");
				log.info("Instance Name: " + azureDomain.getNewInstanceName());
				log.info("Location: " + azureDomain.getNewInstanceLocation());
				log.info("Size: " + azureDomain.getNewInstanceSize());
				log.info("Resource Group: " + azureDomain.getNewInstanceResourceGroup());
				log.info("Security Group: " + azureDomain.getNewInstanceSecurityGroup());
				log.info("Security Type: " + azureDomain.getNewInstanceSecurityType());
				log.info("Storage: " + azureDomain.getNewInstanceStorage());
				log.info("Marketplace Publisher: " + azureDomain.getNewInstancePublisher());
				log.info("Marketplace Offer: " + azureDomain.getNewInstanceOffer());
				log.info("Marketplace SKU: " + azureDomain.getNewInstanceSKU());
				log.info("Gallery Name: " + azureDomain.getNewInstanceGalleryName());
				log.info("Gallery Image: " + azureDomain.getNewInstanceGalleryImage());
				log.info("Image Version: " + azureDomain.getNewInstanceImageVersion());
				log.info("Custom Image: " + azureDomain.getNewInstanceCustomImageVersion());
				log.info("User: " + azureDomain.getNewInstanceUser());
				log.info("SSH Public Key: " + azureDomain.getNewInstanceSshPublicKeyName());
				createNewInstance(manager, azureDomain.getNewInstanceName(), azureDomain.getNewInstanceLocation(), azureDomain.getNewInstanceSize(),
						azureDomain.getNewInstanceResourceGroup(), azureDomain.getNewInstanceSecurityGroup(), azureDomain.getNewInstanceSecurityType(),
						azureDomain.getNewInstanceStorage(), azureDomain.getNewInstancePublisher(), azureDomain.getNewInstanceOffer(), azureDomain.getNewInstanceSKU(),
						azureDomain.getNewInstanceGalleryName(), azureDomain.getNewInstanceGalleryImage(), azureDomain.getNewInstanceImageVersion(),
						azureDomain.getNewInstanceCustomImageVersion(), azureDomain.getNewInstanceUser(), azureDomain.getNewInstancePassword(),
						azureDomain.getNewInstanceSshPublicKeyName());
				log.info("Instance successfully created.");
				// Switching the domain's instance name makes later hostname and start calls on
				// this plugin target the newly created instance.
				azureDomain.setInstanceName(newInstanceName);

				pluginDynamicDataMap.put(PLUGINDATAFIELD_INSTANCE_NAME_SELECTED, newInstanceName);
				// Unchecked cast: this key is expected to hold the List stored by synchronizeData
				// or by this method.
				List<String> instances = (List<String>) pluginDynamicDataMap.get(PLUGINDATAFIELD_INSTANCE_NAME);
				// When no cached list exists, it is rebuilt from the cloud and stored. The new
				// name is then appended only if absent, so the list never holds it twice; for
				// example, a rebuilt list that already contains the new instance stays unchanged.
				if (CollectionUtils.isEmpty(instances)) {
					instances = new ArrayList<>();
					for (AzureInstanceDao azureInstance : AzureUtils.listCloudInstances(manager)) {
						instances.add(azureInstance.getInstanceName());
					}
					pluginDynamicDataMap.put(PLUGINDATAFIELD_INSTANCE_NAME, instances);
				}
				if (!instances.contains(newInstanceName)) {
					instances.add(newInstanceName);
				}

				// Blocks until the new instance reports a public DNS name and running state, or
				// throws on timeout.
				return waitForInitialization(manager, azureDomain.getNewInstanceName());
			} catch (Exception e) {
				throw new CloudProviderException(e.getMessage(), e);
			}
		}
		return false;
	}

	/**
	 * Like the create flag, this comes from the domain and needs init first.
	 */
	@Override
	public boolean canStartInstanceOnDeployment() {
		return azureDomain.getStartInstance();
	}

	/**
	 * Starts the domain's instance only when its status is stopped. Any other status returns false
	 * without acting; a start returns the result of waitForInitialization.
	 */
	private boolean startInstanceOnDeployment() throws CloudProviderException {
		if (canStartInstanceOnDeployment()) {
			ComputeManager manager = createComputeManager(null);
			try {
				AzureInstanceDao instance = AzureUtils.getCloudInstance(manager, azureDomain.getInstanceName());
				String instanceName = instance.getInstanceName();
				// Return false if instance is already running
				if (!instance.isStopped()) {
					return false;
				}
				// The wait is keyed by the name the lookup returned, not the domain field, and
				// polls until the instance is ready.
				AzureUtils.startInstance(instance);
				return waitForInitialization(manager, instanceName);
			} catch (CloudProviderException e) {
				// Passes its own failures, such as a timeout from the wait, through unchanged;
				// only other exceptions are wrapped.
				throw e;
			} catch (Exception e) {
				throw new CloudProviderException(e.getMessage(), e);
			}
		}
		return false;
	}

	/**
	 * Polls up to CLOUD_STARTUP_TIMEOUT_ITERATIONS times. Each pass re-reads the instance, and
	 * readiness needs both a non-blank public DNS name and a running state, so an instance that
	 * has only a public IP never counts as ready here.
	 */
	private boolean waitForInitialization(ComputeManager manager, String instanceName) throws CloudProviderException, InterruptedException {
		for (int i = 0; i < CLOUD_STARTUP_TIMEOUT_ITERATIONS; i++) {
			log.info("Trying to retrieve instance hostname...");
			AzureInstanceDao instance = AzureUtils.getCloudInstance(manager, instanceName);
			if (StringUtils.isNotBlank(instance.getPublicDNS()) && instance.isRunning()) {
				log.info("Instance has returned it's hostname, waiting two more minutes for initialisation...");
				try {
					// Once ready, it sleeps CLOUD_STARTUP_INIT_PERIOD more before returning. An
					// interrupt during this sleep is logged and ignored and true is still
					// returned, while an interrupt during a polling sleep propagates as
					// InterruptedException.
					Thread.sleep(CLOUD_STARTUP_INIT_PERIOD);
					log.info("Instance has been starting up for " + (i * CLOUD_STARTUP_CHECK_PERIOD + CLOUD_STARTUP_INIT_PERIOD) / 1000 + " seconds...");
				} catch (InterruptedException e) {
					log.warn(e.getMessage(), e);
				}
				log.info("Instance has started, hostname is: " + instance.getPublicDNS());
				return true;
			} else {
				Thread.sleep(CLOUD_STARTUP_CHECK_PERIOD);
				// The elapsed time uses the loop index before increment. With a check period of
				// 10000 ms, the first pass (i = 0) logs 0 seconds after its first sleep.
				log.info("Instance has been starting up for " + (i * CLOUD_STARTUP_CHECK_PERIOD / 1000) + " seconds...");
			}
		}
		// Reached only after every poll fails. The total is period times iterations in seconds;
		// for example 10000 ms and 30 iterations would report 300 seconds.
		throw new CloudProviderException("Instance couldn't startup in " + (CLOUD_STARTUP_CHECK_PERIOD * CLOUD_STARTUP_TIMEOUT_ITERATIONS / 1000) + " seconds.");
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
	public boolean canListImages() {
		return true;
	}

	/**
	 * The keyValues argument is not read; credentials always come from the domain via
	 * createComputeManager(null).
	 */
	@Override
	public Map<String, List<String>> listImages(Map<String, String> keyValues) throws CloudProviderException {
		try {
			Map<String, List<String>> imagesMap = new HashMap<>();
			List<AzureImageDao> images = AzureUtils.listVMCustomImages(createComputeManager(null));
			for (AzureImageDao image : images) {
				// Keyed by image name, so if two custom images share a name the later one in the
				// list replaces the earlier entry.
				imagesMap.put(image.getName(), image.getImageData());
			}
			return imagesMap;
		} catch (Exception e) {
			throw new CloudProviderException(e.getMessage(), e);
		}
	}

	/**
	 * A non-null map is the only credential source, even for fields it lacks, and a null map means
	 * the init domain is the only source; the two are never mixed. Subscription, application,
	 * directory and secret key must be non-blank, checked in that order, so the first missing one
	 * is reported.
	 */
	private ComputeManager createComputeManager(Map<String, String> keyValues) throws CloudProviderException {

		// The profile is read but not checked for blank; it is passed to buildComputeManager as
		// is.
		String azureProfile = keyValues != null ? keyValues.get(PLUGINDATAFIELD_AZURE_PROFILE) : azureDomain.getAzureProfile();
		String subscriptionId = keyValues != null ? keyValues.get(PLUGINDATAFIELD_SUBSCRIPTION_ID) : azureDomain.getSubscriptionId();
		if (StringUtils.isBlank(subscriptionId)) {
			throw new CloudProviderException("Azure Subscription ID is required to perform this action!");
		}
		String applicationId = keyValues != null ? keyValues.get(PLUGINDATAFIELD_APPLICATION_ID) : azureDomain.getApplicationId();
		if (StringUtils.isBlank(applicationId)) {
			throw new CloudProviderException("Azure Application ID is required to perform this action!");
		}
		String directoryId = keyValues != null ? keyValues.get(PLUGINDATAFIELD_DIRECTORY_ID) : azureDomain.getDirectoryId();
		if (StringUtils.isBlank(directoryId)) {
			throw new CloudProviderException("Azure Directory ID is required to perform this action!");
		}
		String secretKey = keyValues != null ? keyValues.get(PLUGINDATAFIELD_SECRET_KEY) : azureDomain.getSecretKey();
		if (StringUtils.isBlank(secretKey)) {
			throw new CloudProviderException("Azure Secret Key is required to perform this action!");
		}
		try {
			// The secret is stored encrypted in both sources and is decrypted only here, just
			// before the manager is built.
			secretKey = PluginServiceHelper.decryptValue(PLUGINDATAFIELD_SECRET_KEY, secretKey);
			return AzureUtils.buildComputeManager(azureProfile, subscriptionId, applicationId, directoryId, secretKey);
		} catch (Exception e) {
			throw new CloudProviderException(e.getMessage(), e);
		}
	}

	/**
	 * Resolves the shared pieces before choosing an image source. The size is looked up within the
	 * resolved resource group, so the group must resolve first.
	 */
	private void createNewInstance(ComputeManager manager, String instanceName, String locationName, String sizeName,
	                               String resourceGroupName, String securityGroupName, String securityType,
	                               String storageAccountName,
	                               String publisher, String offer, String sku,
	                               String galleryName, String galleryImage, String imageVersion,
	                               String customImageName,
	                               String username, String encPassword, String sshPublicKeyName) {

		// The password arrives encrypted and is decrypted once here; the branch methods below
		// receive plain text.
		String password = PluginServiceHelper.decryptValue(PLUGINDATAFIELD_NEW_PASSWORD, encPassword);
		AzureStorageAccountDao storageAccount = AzureUtils.getStorageAccount(manager, storageAccountName);
		AzureResourceGroupDao resourceGroup = AzureUtils.getResourceGroup(manager, resourceGroupName);
		AzureSizeDao size = AzureUtils.getCloudSize(manager, resourceGroup, sizeName);
		AzureSecurityGroupDao securityGroup = AzureUtils.getSecurityGroup(manager, securityGroupName);

		// Priority order: with publisher "p" and gallery "g" both set the marketplace path is
		// taken; with publisher blank and gallery "g" set the gallery path is taken and the custom
		// image name is ignored.
		if (StringUtils.isNotBlank(publisher)) {
			createNewInstanceFromOffer(manager, storageAccount, resourceGroup, size, securityGroup, instanceName,
					securityType, publisher, offer, sku, username, password, sshPublicKeyName);

		} else if (StringUtils.isNotBlank(galleryName)) {
			// The gallery path needs gallery, image and version names; each lookup uses the result
			// of the previous one.
			createNewInstanceFromGallery(manager, storageAccount, resourceGroup, size, securityGroup, instanceName,
					galleryName, galleryImage, imageVersion, username, password, sshPublicKeyName);

		} else {
			// Fallback when both publisher and gallery name are blank; the custom image name is
			// then the only image source.
			createNewInstanceFromCustomImage(manager, storageAccount, resourceGroup, size, securityGroup, instanceName,
					customImageName, username, password, sshPublicKeyName);
		}
	}

	private void createNewInstanceFromCustomImage(ComputeManager manager, AzureStorageAccountDao storageAccount, AzureResourceGroupDao resourceGroup,
				AzureSizeDao size, AzureSecurityGroupDao securityGroup, String instanceName,
				String imageName, String username, String password, String sshPublicKeyName) {

		AzureImageDao image = AzureUtils.getCustomImage(manager, imageName);
		AzureUtils.createInstance(manager, instanceName, size, resourceGroup, securityGroup, storageAccount, image, username, password, sshPublicKeyName, "", "");
	}

	private void createNewInstanceFromGallery(ComputeManager manager, AzureStorageAccountDao storageAccount, AzureResourceGroupDao resourceGroup,
											  AzureSizeDao size, AzureSecurityGroupDao securityGroup, String instanceName,
											  String galleryName, String imageName, String versionName,
											  String username, String password, String sshPublicKeyName) {

		AzureGalleryDao gallery = AzureUtils.getGallery(manager, galleryName);
		AzureGalleryImageDao image = AzureUtils.getGalleryImage(manager, gallery, imageName);
		AzureGalleryImageVersionDao version = AzureUtils.getGalleryImageVersion(manager, gallery, image, versionName);
		AzureUtils.createInstance(manager, instanceName, size, resourceGroup, securityGroup, storageAccount, gallery, image, version, username, password, sshPublicKeyName, "", "");
	}

	/**
	 * Only this path uses the security type, converting it with AzureSecurityType.fromString; the
	 * gallery and custom-image paths never read it.
	 */
	private void createNewInstanceFromOffer(ComputeManager manager, AzureStorageAccountDao storageAccount, AzureResourceGroupDao resourceGroup,
											AzureSizeDao size, AzureSecurityGroupDao securityGroup, String instanceName,
											String securityType, String publisher, String offer, String sku,
											String username, String password, String sshPublicKeyName) {

		// The marketplace image is always requested at version "latest", so the same publisher,
		// offer and SKU can give different images over time.
		AzureVMImageDao image = AzureUtils.getVMImage(manager, resourceGroup, publisher, offer, sku, "latest");
		AzureUtils.createInstance(manager, instanceName, size, resourceGroup, securityGroup, storageAccount, image, username, password, sshPublicKeyName, AzureSecurityType.fromString(securityType), "", "");
	}

	/**
	 * Creates a new keystore file that holds a fresh self-signed certificate and its private key,
	 * and returns the certificate. The same password protects both the key entry and the keystore
	 * file.
	 */
	private Certificate saveKeyStore(File keyStoreFile, String keyStoreType, String password, String hostname) throws NoSuchAlgorithmException, InvalidKeyException, CertificateException, IllegalStateException, SignatureException, IOException, KeyStoreException, OperatorCreationException {
        Calendar calendar = Calendar.getInstance();
        Date notBeforeDate = calendar.getTime();
        // The certificate is valid from the moment of creation until ten calendar years later.
        calendar.add(Calendar.YEAR, 10);
        Date notAfterDate = calendar.getTime();
        
        // A new 2048-bit RSA key pair is generated on every call, so repeated calls never reuse a
        // key.
        KeyPair keyPair = CertificateHelper.createRSAKeyPair(2048);
        
        // The principal's last field ends with the local machine's host name; getLocalHost can
        // throw UnknownHostException, which surfaces through the declared IOException.
        X500Name name = CertificateHelper.createDefaultPrincipal("UK", "Sampletown", "AB1 2CD", "Example House\\, 1 Sample Street", "ExampleCorp", "RapidDeploy", "RapidDeploy-" + InetAddress.getLocalHost().getHostName());
        Certificate cert = CertificateHelper.createSelfSignedCertificate(keyPair, name, notBeforeDate, notAfterDate);
        
        KeyStore ks = KeyStore.getInstance(keyStoreType);
        // A KeyStore must be loaded before entries can be added; loading from null creates an
        // empty store.
        ks.load(null, null);
        // The entry's alias is the hostname argument, and its certificate chain contains only the
        // self-signed certificate.
        ks.setKeyEntry(hostname, keyPair.getPrivate(), password.toCharArray(), new Certificate[]{cert});

        // Any existing file at this path is overwritten.
        FileOutputStream fos = new FileOutputStream(keyStoreFile);
        try {
        	ks.store(fos, password.toCharArray());
        } finally {
        	// Closing in finally releases the stream even if store fails; close errors are
        	// suppressed, while store errors still propagate.
        	IOUtils.closeQuietly(fos);
        }
        
        return cert;
    }

	@Override
    public boolean canCreateImage() {
		return false;
    }

	@Override
    public void createImage(Map<String, String> keyValues) throws CloudProviderException {
	    throw new CloudProviderException("Create Image operation is not allowed.");
    }

	@Override
	public boolean canManageAddresses() {
		return false;	
	}
	
	
	@Override
	public String allocateAddress(Map<String, String> keyValues) throws CloudProviderException {
		throw new CloudProviderException("Allocate Address operation is not allowed.");
	}

	@Override
	public void releaseAddress(Map<String, String> keyValues) throws CloudProviderException {
		throw new CloudProviderException("Release Address operation is not allowed.");
	}

	@Override
	public void associateAddress(Map<String, String> keyValues) throws CloudProviderException {
		throw new CloudProviderException("Associate Address operation is not allowed.");
	}

	@Override
	public void disassociateAddress(Map<String, String> keyValues) throws CloudProviderException {
		throw new CloudProviderException("Disassociate Address operation is not allowed.");
	}

	@Override
	public List<String> listAddresses(Map<String, String> keyValues) throws CloudProviderException {
		throw new CloudProviderException("List Addresses operation is not allowed.");
	}

	@Override
	public boolean canSwitchVolume() {
		return false;
	}

	@Override
	public void switchVolume(Map<String, String> keyValues) throws CloudProviderException {
		throw new CloudProviderException("Switch Volume operation is not allowed.");
	}

	/**
	 * Returns a single name: the planned new instance name when the create flag is set, otherwise
	 * the configured existing instance name. The list from Arrays.asList cannot be resized.
	 */
	@Override
	public List<String> getCloudInstanceNames() throws CloudProviderException {
		if (canCreateNewInstanceOnDeployment()) {
			return Arrays.asList(azureDomain.getNewInstanceName());
		}
		return Arrays.asList(azureDomain.getInstanceName());
	}

	/**
	 * The deployment hooks below ignore their instanceName argument and act on the instance named
	 * in the domain.
	 */
	@Override
	public String getCloudHostName(String instanceName) throws CloudProviderException {
		return getCloudHostName();
	}

	@Override
	public boolean startInstanceOnDeployment(String instanceName) throws CloudProviderException {
		return startInstanceOnDeployment();
	}

	/**
	 * Returns false without creating anything when an instance with the configured new name
	 * already exists.
	 */
	@Override
	public boolean createNewInstanceOnDeployment(String instanceName) throws CloudProviderException {
		return createNewInstanceOnDeployment();
	}

}
