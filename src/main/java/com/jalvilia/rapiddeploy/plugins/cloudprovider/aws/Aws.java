/*
 * Maps EC2 operations onto the plugin's cloud-provider contract. Most operations read credentials
 * and a region from a string key/value map, or from the configured AwsDomain, decrypt the secret
 * key, reject blank credentials, and hand the remote call to AWSUtils, usually wrapping runtime
 * failures in CloudProviderException. Listings of instances, key pairs, subnets, security groups
 * and rules are cached in pluginDynamicDataMap. synchronizeData, createInstance and
 * viewSecurityRules fill that cache, and getDynamicDataByKey reads it. The deployment-time methods
 * read everything from awsDomain, so one of the init overloads must run before them.
 */
package com.jalvilia.rapiddeploy.plugins.cloudprovider.aws;

import com.jalvilia.rapiddeploy.domain.deploy.Server;
import com.jalvilia.rapiddeploy.domain.plugin.IPluginCloudProvider;
import com.jalvilia.rapiddeploy.domain.plugin.PluginType;
import com.jalvilia.rapiddeploy.domain.xml.resource.Resource;
import com.jalvilia.rapiddeploy.exceptions.CloudProviderException;
import com.jalvilia.rapiddeploy.plugins.cloudprovider.aws.utils.AWSUtils;
import com.jalvilia.rapiddeploy.plugins.cloudprovider.aws.utils.dao.Ec2Instance;
import com.jalvilia.rapiddeploy.service.plugin.PluginServiceHelper;
import com.jalvilia.rapiddeploy.service.plugin.provide.AbstractCloudProviderHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Every capability flag returns true unconditionally except canStartInstanceOnDeployment and
 * canCreateNewInstanceOnDeployment, which read flags from the configured AwsDomain.
 */
public class Aws extends AbstractCloudProviderHandler<AwsDomain> implements
		IPluginCloudProvider {

	private static final long serialVersionUID = -6375784035203187181L;

	private static final Log log = LogFactory.getLog(Aws.class);

	/**
	 * The PLUGINDATAFIELD keys name entries both in the keyValues maps passed to operations and in
	 * pluginDynamicDataMap. The meaning can differ between the two: instanceId holds the selected
	 * display name in keyValues but the list of all instance display names in the cache.
	 */
	public static final String PLUGINDATAFIELD_ACCESSKEY = "accessKey";

	public static final String PLUGINDATAFIELD_SECRETKEY = "secretKey";

	public static final String PLUGINDATAFIELD_CLIENTENDPOINT = "clientEndpoint";

	public static final String PLUGINDATAFIELD_INSTANCES = "instanceId";

	/**
	 * Cache key holding the display name of the instances most recently created by createInstance.
	 */
	public static final String PLUGINDATAFIELD_INSTANCES_SELECTED = "instanceId_selected";

	public static final String PLUGINDATAFIELD_AMIID = "amiId";

	public static final String PLUGINDATAFIELD_INSTANCETYPE = "instanceType";

	public static final String PLUGINDATAFIELD_KEYNAME = "keyName";

	public static final String PLUGINDATAFIELD_SUBNET_LABEL = "subnet";

	public static final String PLUGINDATAFIELD_SECGROUPS = "securityGroup";

	public static final String PLUGINDATAFIELD_INSTANCENAME = "instanceName";

	/**
	 * Cache key only, not a keyValues field. Its value is a Map from security group name to that
	 * group's list of rule strings, written by loadSecurityGroupsDataMap.
	 */
	public static final String PLUGINDATA_SECGROUPRULES = "securityGroupRules";

	/**
	 * Read as a decimal string. createInstance parses it with Integer.valueOf, so a missing or
	 * non-numeric value throws NumberFormatException before any instance is created.
	 */
	public static final String PLUGINDATAFIELD_NUMBEROFSERVERS = "numberOfServers";

	/**
	 * Several instance ids may be packed in one string; "x;y" splits into x and y. String.split
	 * treats this as a regular expression, in which a semicolon has no special meaning.
	 */
	public static final String INSTANCE_MULTI_ID_SEPARATOR = ";";

	/**
	 * Null until an init overload runs. synchronizeData with a null map, the deployment methods,
	 * getCloudHostName and getCloudInstanceNames all dereference it, so init must come first.
	 */
	private AwsDomain awsDomain;

	/**
	 * Keyed by the constants above plus "singleIdInstances". Entries are only ever put, never
	 * removed, so each key keeps its last loaded value until the next load of that key.
	 */
	private final Map<String, Object> pluginDynamicDataMap = new HashMap<String, Object>();

	@Override
	public String getPluginName() {
		return "Amazon Web Services (AWS) (v" + getPluginVersion() + ")";
	}

	@Override
	public PluginType getPluginType() {

		return PluginType.cloudProvider;
	}

	@Override
	public String getPluginVersion() {
		return "5.2.0";
	}

	public void init(Server server) {
		// Replaces any previous domain with one the base class builds from this server.
		awsDomain = super.init(server, AwsDomain.class);
	};

	public void init(Resource resource) {
		// Same as the Server overload but built from a Resource; whichever init runs last
		// determines awsDomain.
		this.awsDomain = super.init(resource, AwsDomain.class);
	};

	@Override
	public String getIconResourceName() {
		return "image/cloud/aws_64.png";
	}

	@Override
	public String getThumbnailResourceName() {
		return "image/cloud/aws_24.png";
	}

	@Override
	public boolean hasDynamicData() {
		return true;
	};

	@Override
	public Object getDynamicDataByKey(String fieldKey) {
		// Returns null for any key not loaded yet, for example before the first synchronizeData.
		// The returned object is the one held in the map, which createInstance later appends to in
		// place.
		return pluginDynamicDataMap.get(fieldKey);
	}

	@Override
	public boolean canStartInstance() {
		return true;
	}

	@Override
	public void startInstance(Map<String, String> keyValues) throws CloudProviderException {
		String accessKey = keyValues.get(PLUGINDATAFIELD_ACCESSKEY);
		// The secret key arrives encrypted and is decrypted under its field name. The blank check
		// runs after decryption, so an empty decrypted value is rejected too.
		String secretKey = PluginServiceHelper.decryptValue(PLUGINDATAFIELD_SECRETKEY,
				keyValues.get(PLUGINDATAFIELD_SECRETKEY));

		if (StringUtils.isBlank(accessKey) || StringUtils.isBlank(secretKey)) {
			throw new CloudProviderException("AWS account's Access Key and Secret Key are required to perform this action!");
		}

		String endpoint = keyValues.get(PLUGINDATAFIELD_CLIENTENDPOINT);
		// The endpoint field holds a region name; AWSUtils maps it to the region id that the
		// remote calls expect.
		String region = AWSUtils.getRegionIdByName(endpoint);
		String instanceSelected = keyValues.get(PLUGINDATAFIELD_INSTANCES);
		// The selection is a display name. The id string extracted from it may hold several ids
		// joined by INSTANCE_MULTI_ID_SEPARATOR.
		String instanceId = AWSUtils.getIdFromDisplayName(instanceSelected);
		// Ids are started one at a time, in order. The first RuntimeException aborts the loop, so
		// earlier instances stay started and later ones are never attempted.
		for (String targetInstance : instanceId.split(INSTANCE_MULTI_ID_SEPARATOR)) {
			try {
				log.debug("Starting EC2 instance [" + targetInstance + "]");
				AWSUtils.startInstance(accessKey, secretKey, region, targetInstance);
			} catch (RuntimeException e) {
				throw new CloudProviderException(e);
			}
		}
	}

	@Override
	public boolean canStopInstance() {
		return true;
	}

	@Override
	public void stopInstance(Map<String, String> keyValues) throws CloudProviderException {
		String accessKey = keyValues.get(PLUGINDATAFIELD_ACCESSKEY);
		String secretKey = PluginServiceHelper.decryptValue(PLUGINDATAFIELD_SECRETKEY,
				keyValues.get(PLUGINDATAFIELD_SECRETKEY));

		if (StringUtils.isBlank(accessKey) || StringUtils.isBlank(secretKey)) {
			throw new CloudProviderException("AWS account's Access Key and Secret Key are required to perform this action!");
		}

		String endpoint = keyValues.get(PLUGINDATAFIELD_CLIENTENDPOINT);
		String region = AWSUtils.getRegionIdByName(endpoint);
		String instanceSelected = keyValues.get(PLUGINDATAFIELD_INSTANCES);
		String instanceId = AWSUtils.getIdFromDisplayName(instanceSelected);
		// Stops each id in turn. A failure leaves already-stopped instances stopped and skips the
		// rest.
		for (String targetInstance : instanceId.split(INSTANCE_MULTI_ID_SEPARATOR)) {
			try {
				log.debug("Stopping EC2 instance [" + targetInstance + "]");
				AWSUtils.stopInstance(accessKey, secretKey, region,
						targetInstance);
			} catch (RuntimeException e) {
				throw new CloudProviderException(e);
			}

		}
	}

	@Override
	public boolean canRestartInstance() {
		return true;
	}

	@Override
	public void restartInstance(Map<String, String> keyValues) throws CloudProviderException {
		String accessKey = keyValues.get(PLUGINDATAFIELD_ACCESSKEY);
		String secretKey = PluginServiceHelper.decryptValue(PLUGINDATAFIELD_SECRETKEY,
				keyValues.get(PLUGINDATAFIELD_SECRETKEY));

		if (StringUtils.isBlank(accessKey) || StringUtils.isBlank(secretKey)) {
			throw new CloudProviderException("AWS account's Access Key and Secret Key are required to perform this action!");
		}

		String endpoint = keyValues.get(PLUGINDATAFIELD_CLIENTENDPOINT);
		String region = AWSUtils.getRegionIdByName(endpoint);
		String instanceSelected = keyValues.get(PLUGINDATAFIELD_INSTANCES);
		String instanceId = AWSUtils.getIdFromDisplayName(instanceSelected);
		// Reboot requests go out per id; as with start and stop, a failure ends the loop partway
		// through the list.
		for (String targetInstance : instanceId.split(INSTANCE_MULTI_ID_SEPARATOR)) {
			try {
				log.debug("Rebooting EC2 instance [" + targetInstance + "]");
				AWSUtils.rebootInstance(accessKey, secretKey, region,
						targetInstance);
			} catch (RuntimeException e) {
				throw new CloudProviderException(e);
			}
		}
	}

	@Override
	public boolean canTerminateInstance() {
		return true;
	}

	@Override
	public void terminateInstance(Map<String, String> keyValues) throws CloudProviderException {
		String accessKey = keyValues.get(PLUGINDATAFIELD_ACCESSKEY);
		String secretKey = PluginServiceHelper.decryptValue(PLUGINDATAFIELD_SECRETKEY,
				keyValues.get(PLUGINDATAFIELD_SECRETKEY));

		if (StringUtils.isBlank(accessKey) || StringUtils.isBlank(secretKey)) {
			throw new CloudProviderException("AWS account's Access Key and Secret Key are required to perform this action!");
		}

		String endpoint = keyValues.get(PLUGINDATAFIELD_CLIENTENDPOINT);
		String region = AWSUtils.getRegionIdByName(endpoint);
		String instanceSelected = keyValues.get(PLUGINDATAFIELD_INSTANCES);
		String instanceId = AWSUtils.getIdFromDisplayName(instanceSelected);

		// Termination is per id and stops at the first failure. Instances terminated before the
		// failure stay terminated.
		for (String targetInstance : instanceId.split(INSTANCE_MULTI_ID_SEPARATOR)) {
			try {
				log.debug("Terminating EC2 instance [" + targetInstance + "]");
				AWSUtils.terminateInstance(accessKey, secretKey, region, targetInstance);
			} catch (RuntimeException e) {
				throw new CloudProviderException(e);
			}
		}
	}

	@Override
	public boolean canSynchronizeData() {
		return true;
	}

	@Override
	public void synchronizeData(Map<String, String> keyValues) throws CloudProviderException {
		String accessKey = null;
		String secretKey = null;
		String endpoint = null;
		String vpcId = null;
		// Credentials come from keyValues when a map is given, and from awsDomain otherwise.
		if (keyValues != null) {
			log.debug("Getting credentials to synchronize from the data map.");
			accessKey = keyValues.get(PLUGINDATAFIELD_ACCESSKEY);
			secretKey = PluginServiceHelper.decryptValue(PLUGINDATAFIELD_SECRETKEY,
					keyValues.get(PLUGINDATAFIELD_SECRETKEY));

			if (StringUtils.isBlank(accessKey) || StringUtils.isBlank(secretKey)) {
				throw new CloudProviderException("AWS account's Access Key and Secret Key are required to perform this action!");
			}

			// Here endpoint already holds the region id, not the region name.
			endpoint = AWSUtils.getRegionIdByName(keyValues.get(PLUGINDATAFIELD_CLIENTENDPOINT));
			// The subnet label carries its VPC. That VPC id narrows the security group listing,
			// and a blank one means groups from every VPC.
			vpcId = AWSUtils.extractVpcIdFromSubnetLabel(keyValues.get(PLUGINDATAFIELD_SUBNET_LABEL));

		} else {
			log.debug("Getting credentials to synchronize the plugin domain.");
			accessKey = awsDomain.getAccessKey();
			secretKey = PluginServiceHelper.decryptValue(PLUGINDATAFIELD_SECRETKEY,
					awsDomain.getSecretKey());

			if (StringUtils.isBlank(accessKey) || StringUtils.isBlank(secretKey)) {
				throw new CloudProviderException("AWS account's Access Key and Secret Key are required to perform this action!");
			}

			endpoint = AWSUtils.getRegionIdByName(awsDomain.getClientEndpoint());
			vpcId = AWSUtils.extractVpcIdFromSubnetLabel(awsDomain.getSubnet());
		}

		// A blank region leaves the cache untouched and raises no error.
		if (StringUtils.isNotBlank(accessKey) && StringUtils.isNotBlank(secretKey) && StringUtils.isNotBlank(endpoint)) {

			// The mere presence of singleIdInstancesFilter, whatever its value, selects the
			// single-id listing and skips the full resource listing and the VPC. With a null map,
			// the full listing always runs.
			if (keyValues != null && keyValues.get("singleIdInstancesFilter") != null) {
				loadSingleIdInstancesDataMap(accessKey, secretKey, endpoint);
			} else {
				loadResourcesDataMap(accessKey, secretKey, endpoint, vpcId);
			}
		}

	}

	private void loadSingleIdInstancesDataMap(String accessKey, String secretKey, String endpoint) throws CloudProviderException {
		List<String> singleIdInstances = AWSUtils.listEc2InstancesSingleIdDisplayNames(accessKey, secretKey, endpoint);
		// Stored under its own key, separate from the full instance listing, so both can sit in
		// the cache at once.
		this.pluginDynamicDataMap.put("singleIdInstances", singleIdInstances);
	}

	private void loadResourcesDataMap(String accessKey, String secretKey, String endpoint, String vpcId) throws CloudProviderException {
		// Security groups are filtered by VPC when one is given.
		List<String> instances = null;
		List<String> keyNames = null;
		List<String> subnetLabels = null;
		List<String> securityGroupNames = null;
		// All four listings are fetched before any cache write. A failure in any of them, checked
		// or unchecked, is wrapped in CloudProviderException and leaves the previously cached
		// lists as they were.
		try {
			instances = AWSUtils.listEc2InstancesDisplayNames(accessKey, secretKey, endpoint);
			keyNames = AWSUtils.listKeyPairs(accessKey, secretKey, endpoint);
			subnetLabels = AWSUtils.listSubnetsLabels(accessKey, secretKey, endpoint);

			if (StringUtils.isNotBlank(vpcId)) {
				securityGroupNames = AWSUtils.listSecurityGroupsNamesByVPC(accessKey, secretKey, endpoint, vpcId);
			} else {
				securityGroupNames = AWSUtils.listSecurityGroupsNames(accessKey,secretKey, endpoint);
			}
		} catch (Exception e) {
			throw new CloudProviderException(e);
		}

		// Each put replaces the old list for its key with the fresh one.
		this.pluginDynamicDataMap.put(PLUGINDATAFIELD_INSTANCES, instances);
		this.pluginDynamicDataMap.put(PLUGINDATAFIELD_KEYNAME, keyNames);
		this.pluginDynamicDataMap.put(PLUGINDATAFIELD_SUBNET_LABEL, subnetLabels);
		this.pluginDynamicDataMap.put(PLUGINDATAFIELD_SECGROUPS, securityGroupNames);
	}

	@Override
	public boolean canCreateInstance() {
		return true;
	}

	@Override
	public void createInstance(Map<String, String> keyValues) throws CloudProviderException {
		String accessKey = keyValues.get(PLUGINDATAFIELD_ACCESSKEY);
		String secretKey = PluginServiceHelper.decryptValue(PLUGINDATAFIELD_SECRETKEY,
				keyValues.get(PLUGINDATAFIELD_SECRETKEY));

		if (StringUtils.isBlank(accessKey) || StringUtils.isBlank(secretKey)) {
			throw new CloudProviderException("AWS account's Access Key and Secret Key are required to perform this action!");
		}

		String endpoint = AWSUtils.getRegionIdByName(keyValues.get(PLUGINDATAFIELD_CLIENTENDPOINT));
		String imageId = keyValues.get(PLUGINDATAFIELD_AMIID);
		String instanceType = keyValues.get(PLUGINDATAFIELD_INSTANCETYPE);
		String keyPair = keyValues.get(PLUGINDATAFIELD_KEYNAME);
		// Both ids come from one subnet label. The VPC id scopes the lookup of security group
		// names to ids, and the subnet id places the instance.
		String vpcId = AWSUtils.extractVpcIdFromSubnetLabel(keyValues.get(PLUGINDATAFIELD_SUBNET_LABEL));
		String subnetId = AWSUtils.extractSubnetIdFromSubnetLabel(keyValues.get(PLUGINDATAFIELD_SUBNET_LABEL));
		String securityGroups = keyValues.get(PLUGINDATAFIELD_SECGROUPS);
		// A blank name becomes "-", so the first instance is named "--1". A name web with two
		// servers yields web-1 and web-2.
		String instanceName = StringUtils.isNotBlank(keyValues.get(PLUGINDATAFIELD_INSTANCENAME)) ? keyValues.get(PLUGINDATAFIELD_INSTANCENAME) : "-";
		Integer instanceCount = Integer.valueOf(keyValues.get(PLUGINDATAFIELD_NUMBEROFSERVERS));

		List<String> instanceIds = new ArrayList<String>();
		// Counting starts at 1, the same name-index pattern getCloudInstanceNames builds, and a
		// count of zero or less creates nothing. Group ids are resolved again on every pass. A
		// failure on pass i throws after instances 1 to i-1 were already requested, and their ids
		// are not returned.
		for (int i = 1; i <= instanceCount; i++) {
			try {
				List<String> securityGroupIds = AWSUtils.listSecurityGroupIdsByNames(accessKey, secretKey, endpoint, vpcId, securityGroups);
				String instanceId = AWSUtils.createInstance(accessKey, secretKey, endpoint, imageId, instanceType, keyPair, securityGroupIds, subnetId, instanceName + "-" + i);

				log.info("EC2 instance count [" + i + "] creation requested: " + instanceId);
				instanceIds.add(instanceId);
			} catch (RuntimeException e) {
				throw new CloudProviderException(e);
			}
		}

		// One display name covers all created ids, combined by AWSUtils with the instance name.
		String instanceDisplayName = AWSUtils.getInstanceDisplayName(instanceIds, instanceName);

		log.debug("Updating instances information with instace [" + instanceDisplayName + "]");

		// The cache is reloaded from AWS before the new display name is appended and selected. If
		// the reload throws, the created instances still exist but the cache is not updated.
		this.loadResourcesDataMap(accessKey, secretKey, endpoint, vpcId);
		this.pluginDynamicDataMap.put(PLUGINDATAFIELD_INSTANCES_SELECTED, instanceDisplayName);
		// Unchecked cast of the list written by loadResourcesDataMap. It is null here only if the
		// instance listing itself returned null.
		List<String> instances = (List<String>) this.pluginDynamicDataMap.get(Aws.PLUGINDATAFIELD_INSTANCES);
		if (instances != null) {
			instances.add(instanceDisplayName);
		} else {
			throw new CloudProviderException("The instance has been created, but there was an error updating the plugin data. Please perform a Synchronize.");
		}
	}

	@Override
	public boolean canRetrieveInstance() {
		return true;
	}

	@Override
	public Map<String, String> retrieveInstanceData(Map<String, String> keyValues) throws CloudProviderException {
		Map<String, String> instancesData = new HashMap<String, String>();
		// With no map, or no selected instance, the result is an empty map rather than an error.
		if (keyValues != null && keyValues.get(PLUGINDATAFIELD_INSTANCES) != null) {
			String accessKey = keyValues.get(PLUGINDATAFIELD_ACCESSKEY);
			String secretKey = PluginServiceHelper.decryptValue(PLUGINDATAFIELD_SECRETKEY,
					keyValues.get(PLUGINDATAFIELD_SECRETKEY));

			if (StringUtils.isBlank(accessKey) || StringUtils.isBlank(secretKey)) {
				throw new CloudProviderException("AWS account's Access Key and Secret Key are required to perform this action!");
			}

			String endpoint = AWSUtils.getRegionIdByName(keyValues.get(PLUGINDATAFIELD_CLIENTENDPOINT));
			String instanceSelected = keyValues.get(PLUGINDATAFIELD_INSTANCES);
			String instanceId = AWSUtils.getIdFromDisplayName(instanceSelected);

			if (StringUtils.isNotBlank(instanceId)) {
				Ec2Instance instance = null;
				for (String targetInstance : instanceId.split(INSTANCE_MULTI_ID_SEPARATOR)) {
					log.debug("Retrieving EC2 instance data with ID [" + targetInstance + "]");
					try {
						instance = AWSUtils.getEc2InstanceExtendedData(accessKey, secretKey, endpoint, targetInstance);
					} catch (RuntimeException e) {
						throw new CloudProviderException(e);
					}

					// Ids that resolve to no instance, or to one without an id, are skipped.
					if (instance != null && StringUtils.isNotBlank(instance.getInstanceId())) {
						for (Map.Entry<String, String> entry : instance.getDataMap().entrySet()) {
							// Values for the same key from several instances are joined with ";"
							// in id order. A key seen as x on the first instance and y on the
							// second ends as "x;y". A key present on only some instances holds
							// only their values, so positions across keys need not line up.
							if (instancesData.containsKey(entry.getKey())) {
								instancesData.put(entry.getKey(), instancesData.get(entry.getKey()) + ";" + entry.getValue());
							} else {
								instancesData.put(entry.getKey(), entry.getValue());
							}
						}
					}
				}
			}
		}
		return instancesData;
	}

	@Override
	public boolean canCreateImage() {
		return true;
	}

	@Override
	public void createImage(Map<String, String> keyValues) throws CloudProviderException {

		String accessKey = keyValues.get(PLUGINDATAFIELD_ACCESSKEY);
		String secretKey = PluginServiceHelper.decryptValue(PLUGINDATAFIELD_SECRETKEY,
				keyValues.get(PLUGINDATAFIELD_SECRETKEY));

		if (StringUtils.isBlank(accessKey) || StringUtils.isBlank(secretKey)) {
			throw new CloudProviderException("AWS account's Access Key and Secret Key are required to perform this action!");
		}

		String endpoint = AWSUtils.getRegionIdByName(keyValues.get(PLUGINDATAFIELD_CLIENTENDPOINT));
		String instanceSelected = keyValues.get(PLUGINDATAFIELD_INSTANCES);
		String instanceId = AWSUtils.getIdFromDisplayName(instanceSelected);
		// An image is made from one instance only: from the selection "x;y" just x is used.
		if (instanceId.contains(INSTANCE_MULTI_ID_SEPARATOR)) {
			instanceId = instanceId.split(INSTANCE_MULTI_ID_SEPARATOR)[0];
		}
		String imageName = keyValues.get("imageName");
		String imageDescription = keyValues.get("imageDescription");
		// Runtime exceptions from this call reach the caller as they are, without wrapping.
		AWSUtils.createImage(accessKey, secretKey, endpoint, instanceId, imageName, imageDescription);
		log.debug("EC2 AMI created [" + imageName + "]");
	}

	@Override
	public boolean canViewSecurityRules() {
		return true;
	}

	@Override
	public Map<String, List<String>> viewSecurityRules(Map<String, String> keyValues) throws CloudProviderException {
		Map<String, List<String>> retVal = new HashMap<String, List<String>>();
		String selectedSecurityGroups = keyValues.get(Aws.PLUGINDATAFIELD_SECGROUPS);
		// A blank selection returns an empty map without checking credentials or contacting AWS.
		if (StringUtils.isNotBlank(selectedSecurityGroups)) {
			String accessKey = keyValues.get(PLUGINDATAFIELD_ACCESSKEY);
			String secretKey = PluginServiceHelper.decryptValue(PLUGINDATAFIELD_SECRETKEY,
					keyValues.get(PLUGINDATAFIELD_SECRETKEY));

			if (StringUtils.isBlank(accessKey) || StringUtils.isBlank(secretKey)) {
				throw new CloudProviderException("AWS account's Access Key and Secret Key are required to perform this action!");
			}

			String endpoint = AWSUtils.getRegionIdByName(keyValues.get(PLUGINDATAFIELD_CLIENTENDPOINT));
			// Rules for every group in the region are reloaded into the cache on each call, then
			// read back through getDynamicDataByKey.
			loadSecurityGroupsDataMap(accessKey, secretKey, endpoint);
			Map<String, List<String>> securityGroupRules = (Map<String, List<String>>) getDynamicDataByKey(PLUGINDATA_SECGROUPRULES);
			if (securityGroupRules != null) {
				// Selected names are comma-separated and used exactly as split, without trimming.
				// For "a,b" the result has keys a and b, and a name missing from the loaded rules
				// maps to null.
				for (String securityGroup : selectedSecurityGroups.split(",")) {
					retVal.put(securityGroup, securityGroupRules.get(securityGroup));
				}
			}
		}

		return retVal;
	}

	private void loadSecurityGroupsDataMap(String accessKey, String secretKey, String endpoint) throws CloudProviderException {
		Map<String, List<String>> securityGroupRules = null;

		try {
			securityGroupRules = AWSUtils.listSecurityGroupsData(accessKey, secretKey, endpoint);
		} catch (RuntimeException e) {
			throw new CloudProviderException(e);
		}

		// Replaces the whole rules map, so a group no longer returned by AWS also disappears from
		// the cache.
		this.pluginDynamicDataMap.put(PLUGINDATA_SECGROUPRULES, securityGroupRules);
	}

	@Override
	public boolean canSwitchVolume() {
		return true;
	}

	@Override
	public void switchVolume(Map<String, String> keyValues) throws CloudProviderException {
		String accessKey = keyValues.get(PLUGINDATAFIELD_ACCESSKEY);
		String secretKey = PluginServiceHelper.decryptValue(PLUGINDATAFIELD_SECRETKEY,
				keyValues.get(PLUGINDATAFIELD_SECRETKEY));

		if (StringUtils.isBlank(accessKey) || StringUtils.isBlank(secretKey)) {
			throw new CloudProviderException("AWS account's Access Key and Secret Key are required to perform this action!");
		}
		String endpoint = AWSUtils.getRegionIdByName(keyValues.get(PLUGINDATAFIELD_CLIENTENDPOINT));
		String instanceSelected = keyValues.get(PLUGINDATAFIELD_INSTANCES);
		String instanceId = AWSUtils.getIdFromDisplayName(instanceSelected);

		for (String targetInstance : instanceId.split(INSTANCE_MULTI_ID_SEPARATOR)) {
			// Each instance's volume id comes from its extended data. Missing data or a blank
			// volume id throws CloudProviderException, after earlier instances in the list were
			// already resized.
			Ec2Instance ec2InstanceDao = AWSUtils.getEc2InstanceExtendedData(accessKey, secretKey, endpoint, targetInstance);
			if (ec2InstanceDao == null || !StringUtils.isNotBlank(ec2InstanceDao.getVolumeId())) {
				throw new CloudProviderException("EBS information for EC2 instance [" + targetInstance + "] could not be retrieved.");
			}

			String volumeId = ec2InstanceDao.getVolumeId();
			// The same volumeSize applies to every selected instance. It is parsed on each pass,
			// so a missing or non-numeric value throws NumberFormatException before the first
			// resize.
			Integer size = Integer.parseInt(keyValues.get("volumeSize"));
			log.info("Increasing EBS Volume size for EC2 instance [" + targetInstance + "] to [" + size + "]");
			AWSUtils.increaseEbsVolumeSize(accessKey, secretKey, endpoint, volumeId, size);
		}
	}

	@Override
	public boolean canListImages() {
		return true;
	}

	@Override
	public Map<String, List<String>> listImages(Map<String, String> keyValues) throws CloudProviderException {
		String accessKey = keyValues.get(PLUGINDATAFIELD_ACCESSKEY);
		String secretKey = PluginServiceHelper.decryptValue(PLUGINDATAFIELD_SECRETKEY,
				keyValues.get(PLUGINDATAFIELD_SECRETKEY));

		if (StringUtils.isBlank(accessKey) || StringUtils.isBlank(secretKey)) {
			throw new CloudProviderException("AWS account's Access Key and Secret Key are required to perform this action!");
		}

		String endpoint = AWSUtils.getRegionIdByName(keyValues.get(PLUGINDATAFIELD_CLIENTENDPOINT));
		return AWSUtils.listImagesData(accessKey, secretKey, endpoint);
	}

	@Override
	public boolean canManageAddresses() {
		return true;
	}

	@Override
	public List<String> listAddresses(Map<String, String> keyValues) throws CloudProviderException {
		String accessKey = keyValues.get(PLUGINDATAFIELD_ACCESSKEY);
		String secretKey = PluginServiceHelper.decryptValue(PLUGINDATAFIELD_SECRETKEY,
				keyValues.get(PLUGINDATAFIELD_SECRETKEY));

		if (StringUtils.isBlank(accessKey) || StringUtils.isBlank(secretKey)) {
			throw new CloudProviderException("AWS account's Access Key and Secret Key are required to perform this action!");
		}

		String endpoint = AWSUtils.getRegionIdByName(keyValues.get(PLUGINDATAFIELD_CLIENTENDPOINT));
		return AWSUtils.listElasticIps(accessKey, secretKey, endpoint);
	}

	@Override
	public boolean canStartInstanceOnDeployment() {
		// Reads the configured flag, so init must have run; the answer reflects configuration
		// rather than what the plugin can do.
		return awsDomain.isStartInstance();
	}

	@Override
	public boolean startInstanceOnDeployment(String instanceName) throws CloudProviderException {
		// Returns false without contacting AWS when the flag is off.
		if (canStartInstanceOnDeployment()) {
			String accessKey = awsDomain.getAccessKey();
			String secretKey = PluginServiceHelper.decryptValue(PLUGINDATAFIELD_SECRETKEY, awsDomain.getSecretKey());

			if (StringUtils.isBlank(accessKey) || StringUtils.isBlank(secretKey)) {
				throw new CloudProviderException("AWS account's Access Key and Secret Key are required to perform this action!");
			}

			String endpoint = AWSUtils.getRegionIdByName(awsDomain.getClientEndpoint());
			// The instance is found by name, not id, and a missing match raises an error instead
			// of returning false.
			Ec2Instance instanceData = AWSUtils.getEc2InstanceDataByName(accessKey, secretKey, endpoint, instanceName);
			if (instanceData != null && !StringUtils.isBlank(instanceData.getInstanceId())) {
				// Waits out a stopping state and starts a stopped instance before asking AWS
				// whether the instance is ready. That readiness check is the return value.
				startInstanceCheckingStopped(accessKey, secretKey, endpoint, instanceData);

				return AWSUtils.isInstanceReady(accessKey, secretKey, endpoint, instanceData.getInstanceId());
			} else {
				throw new CloudProviderException("There is no EC2 instance with name [" + instanceName + "]");
			}
		} else {
			return false;
		}
	}

	@Override
	public boolean canCreateNewInstanceOnDeployment() {
		return awsDomain.isCreateInstance();
	}

	@Override
	public boolean createNewInstanceOnDeployment(String newInstanceName) throws CloudProviderException {
		if (canCreateNewInstanceOnDeployment()) {
			String accessKey = awsDomain.getAccessKey();
			String secretKey = PluginServiceHelper.decryptValue(PLUGINDATAFIELD_SECRETKEY, awsDomain.getSecretKey());

			if (StringUtils.isBlank(accessKey) || StringUtils.isBlank(secretKey)) {
				throw new CloudProviderException("AWS account's Access Key and Secret Key are required to perform this action!");
			}

			String endpoint = AWSUtils.getRegionIdByName(awsDomain.getClientEndpoint());

			// Check if instance already exists by name
			log.debug("Checking if the instance already exists.");
			Ec2Instance instanceData = AWSUtils.getEc2InstanceDataByName(accessKey, secretKey, endpoint, newInstanceName);

			boolean result;
			// An instance that already carries the name is reused and started instead of a new one
			// being created.
			if (instanceData != null && StringUtils.isNotBlank(instanceData.getInstanceId())) {
				String instanceId = instanceData.getInstanceId();
				log.info("Instance with ID [" + instanceId + "] already exists, starting it up.");
				startInstanceCheckingStopped(accessKey, secretKey, endpoint, instanceData);
				result = AWSUtils.isInstanceReady(accessKey, secretKey, endpoint, instanceId);
			} else {
				String imageId = awsDomain.getAmiId();
				String instanceType = awsDomain.getInstanceType();
				String subnetLabel = awsDomain.getSubnet();
				String securityGroups = awsDomain.getSecurityGroup();
				String keyPair = awsDomain.getKeyName();
				// The VPC and subnet ids both come from the configured subnet label, as in
				// createInstance.
				String vpcId = AWSUtils.extractVpcIdFromSubnetLabel(subnetLabel);
				String subnetLabelFormatted = AWSUtils.extractSubnetIdFromSubnetLabel(subnetLabel);

				log.info("Creating new EC2 instance for deployment target with parameters:");
				log.info("  Instance name: " + newInstanceName);
				log.info("  AMI ID: " + imageId);
				log.info("  Instance type: " + instanceType);
				log.info("  Key Pair: " + keyPair);
				log.info("  VPC ID: " + vpcId);
				log.info("  Subnet ID: " + subnetLabelFormatted);
				log.info("  Security Groups: " + securityGroups);

				List<String> securityGroupIds = AWSUtils.listSecurityGroupIdsByNames(accessKey, secretKey, endpoint, vpcId, securityGroups);
				// Unlike createInstance, the name is used as given, with no index suffix.
				String instanceId = AWSUtils.createInstance(accessKey, secretKey, endpoint, imageId, instanceType, keyPair, securityGroupIds, subnetLabelFormatted, newInstanceName);

				log.info("Instance successfully created with ID [" + instanceId + "]. Waiting for instance to start up.");
				// Only the creation path records the id on the domain; the reuse path leaves the
				// configured instance id as it was.
				awsDomain.setInstanceId(instanceId);
				result = AWSUtils.isInstanceReady(accessKey, secretKey, endpoint, instanceId);
			}
			return result;
		} else {
			return false;
		}
	}

	private void startInstanceCheckingStopped(String accessKey, String secretKey, String endpoint, Ec2Instance instanceData) throws CloudProviderException {
		// An instance that is stopping cannot be started yet, so it is polled every
		// CLOUD_STARTUP_CHECK_PERIOD milliseconds for at most CLOUD_STARTUP_TIMEOUT_ITERATIONS
		// rounds. Both constants come from the base class.
		if (instanceData.isStopping()) {
			for (int i = 0; i < CLOUD_STARTUP_TIMEOUT_ITERATIONS; i++) {
				try {
					// Check instance status
					Thread.sleep(CLOUD_STARTUP_CHECK_PERIOD);
					// instanceData is replaced with fresh state each round, so the later checks
					// see the latest status.
					instanceData = AWSUtils.getEc2InstanceDataById(accessKey, secretKey, endpoint, instanceData.getInstanceId());

					if (!instanceData.isStopping()) {
						break;
					}

					// Elapsed time uses integer division. With a 5000 ms period, round i=3 logs 15
					// seconds, and the first round logs 0.
					log.info("The instance has been stopping for " + i * CLOUD_STARTUP_CHECK_PERIOD / 1000 + " seconds...");
				} catch (InterruptedException e) {
					// An interrupt only cuts the current wait short; it is logged and polling
					// carries on with the next round.
					log.error(e.getMessage(), e);
				}
			}
		}

		// Uses the original data if the instance was not stopping, otherwise the last polled data.
		// Only a stopped instance is started; any other state, running included, is left alone.
		if (instanceData.isStopped()) {
			log.info("EC2 instance not running, starting instance...");
			String instanceId = AWSUtils.startInstance(accessKey, secretKey, endpoint, instanceData.getInstanceId());
			log.info("Instance with ID [" + instanceId + "] successfully started. Waiting for instance to start up.");
		}
	}

	@Override
	public String getCloudHostName(String instanceName) throws CloudProviderException {
		String accessKey = awsDomain.getAccessKey();
		String secretKey = PluginServiceHelper.decryptValue(PLUGINDATAFIELD_SECRETKEY, awsDomain.getSecretKey());

		if (StringUtils.isBlank(accessKey) || StringUtils.isBlank(secretKey)) {
			throw new CloudProviderException("AWS account's Access Key and Secret Key are required to perform this action!");
		}

		String endpoint = AWSUtils.getRegionIdByName(awsDomain.getClientEndpoint());
		Ec2Instance instanceData = AWSUtils.getEc2InstanceDataByName(accessKey, secretKey, endpoint, instanceName);

		if (instanceData != null && !StringUtils.isBlank(instanceData.getInstanceId())) {
			String cloudHostName = null;

			// Public DNS is preferred over public IP. An instance with neither raises an error
			// that includes its reported state.
			if (StringUtils.isNotBlank(instanceData.getPublicDns())) {
				cloudHostName = instanceData.getPublicDns();
			} else if (StringUtils.isNotBlank(instanceData.getPublicIp())) {
				cloudHostName = instanceData.getPublicIp();
			} else {
				throw new CloudProviderException("Could not get instance [" + instanceName + "] hostname, instance is in state: " + instanceData.getInstanceState());
			}

			return cloudHostName;
		} else {
			throw new CloudProviderException("There is no EC2 instance with name [" + instanceName + "]");
		}
	}

	@Override
	public List<String> getCloudInstanceNames() throws CloudProviderException {
		List<String> instanceNames = new ArrayList<String>();

		if (canCreateNewInstanceOnDeployment()) {
			// In create mode, names are derived from configuration without calling AWS.
			// instanceName app with numberOfServers 3 gives app-1, app-2 and app-3, and an unset
			// count gives only app-1.
			Integer instanceCount = awsDomain.getNumberOfServers() != null ? Integer.valueOf(awsDomain.getNumberOfServers()) : 1;

			for (int i = 1; i <= instanceCount; i++) {
				instanceNames.add(awsDomain.getInstanceName() + "-" + i);
			}
		} else {
			log.info("Target EC2 instance/s: " + awsDomain.getInstanceId());
			String accessKey = awsDomain.getAccessKey();
			String secretKey = PluginServiceHelper.decryptValue(PLUGINDATAFIELD_SECRETKEY, awsDomain.getSecretKey());

			if (StringUtils.isBlank(accessKey) || StringUtils.isBlank(secretKey)) {
				throw new CloudProviderException("AWS account's Access Key and Secret Key are required to perform this action!");
			}

			String endpoint = AWSUtils.getRegionIdByName(awsDomain.getClientEndpoint());
			// The configured instance id is treated as a display name and may hold several ids
			// separated by ";".
			String instanceId = AWSUtils.getIdFromDisplayName(awsDomain.getInstanceId());

			for (String targetInstance : instanceId.split(INSTANCE_MULTI_ID_SEPARATOR)) {
				log.info("Instance ID: " + targetInstance);
				Ec2Instance instanceData = AWSUtils.getEc2InstanceDataById(accessKey, secretKey, endpoint, targetInstance);
				// Ids with no matching instance are skipped, so the returned list can be shorter
				// than the id list.
				if (instanceData != null) {
					instanceNames.add(instanceData.getInstanceName());
				}
			}
		}

		return instanceNames;
	}

	@Override
	public String allocateAddress(Map<String, String> keyValues) throws CloudProviderException {
		String accessKey = keyValues.get(PLUGINDATAFIELD_ACCESSKEY);
		String secretKey = PluginServiceHelper.decryptValue(PLUGINDATAFIELD_SECRETKEY,
				keyValues.get(PLUGINDATAFIELD_SECRETKEY));

		if (StringUtils.isBlank(accessKey) || StringUtils.isBlank(secretKey)) {
			throw new CloudProviderException("AWS account's Access Key and Secret Key are required to perform this action!");
		}

		String endpoint = AWSUtils.getRegionIdByName(keyValues.get(PLUGINDATAFIELD_CLIENTENDPOINT));
		// The allocated public IP is the only handle returned. releaseAddress, associateAddress
		// and disassociateAddress take it back through the publicIp key.
		String publicIp = AWSUtils.allocateElasticIp(accessKey, secretKey, endpoint);
		log.debug("New Elastic IP allocated [" + publicIp + "]");
		return publicIp;
	}

	@Override
	public void releaseAddress(Map<String, String> keyValues) throws CloudProviderException {
		String accessKey = keyValues.get(PLUGINDATAFIELD_ACCESSKEY);
		String secretKey = PluginServiceHelper.decryptValue(PLUGINDATAFIELD_SECRETKEY,
				keyValues.get(PLUGINDATAFIELD_SECRETKEY));

		if (StringUtils.isBlank(accessKey) || StringUtils.isBlank(secretKey)) {
			throw new CloudProviderException("AWS account's Access Key and Secret Key are required to perform this action!");
		}

		String endpoint = AWSUtils.getRegionIdByName(keyValues.get(PLUGINDATAFIELD_CLIENTENDPOINT));
		// The address to release is identified only by its public IP.
		String publicIp = keyValues.get("publicIp");
		AWSUtils.releaseElasticIp(accessKey, secretKey, endpoint, publicIp);
		log.debug("Elastic IP released [" + publicIp + "]");
	}

	@Override
	public void associateAddress(Map<String, String> keyValues) throws CloudProviderException {
		String accessKey = keyValues.get(PLUGINDATAFIELD_ACCESSKEY);
		String secretKey = PluginServiceHelper.decryptValue(PLUGINDATAFIELD_SECRETKEY,
				keyValues.get(PLUGINDATAFIELD_SECRETKEY));

		if (StringUtils.isBlank(accessKey) || StringUtils.isBlank(secretKey)) {
			throw new CloudProviderException("AWS account's Access Key and Secret Key are required to perform this action!");
		}

		String endpoint = AWSUtils.getRegionIdByName(keyValues.get(PLUGINDATAFIELD_CLIENTENDPOINT));
		String publicIp = keyValues.get("publicIp");
		String instanceSelected = keyValues.get(PLUGINDATAFIELD_INSTANCES);
		String instanceId = AWSUtils.getIdFromDisplayName(instanceSelected);
		// Only the first id of a multi-id selection receives the address.
		if (instanceId.contains(INSTANCE_MULTI_ID_SEPARATOR)) {
			instanceId = instanceId.split(INSTANCE_MULTI_ID_SEPARATOR)[0];
		}
		AWSUtils.associateIp(accessKey, secretKey, endpoint, instanceId, publicIp);
		log.debug("Associated Elastic IP [" + publicIp + "] to EC2 instance [" + instanceId + "]");
	}

	@Override
	public void disassociateAddress(Map<String, String> keyValues) throws CloudProviderException {
		String accessKey = keyValues.get(PLUGINDATAFIELD_ACCESSKEY);
		String secretKey = PluginServiceHelper.decryptValue(PLUGINDATAFIELD_SECRETKEY,
				keyValues.get(PLUGINDATAFIELD_SECRETKEY));

		if (StringUtils.isBlank(accessKey) || StringUtils.isBlank(secretKey)) {
			throw new CloudProviderException("AWS account's Access Key and Secret Key are required to perform this action!");
		}

		String endpoint = AWSUtils.getRegionIdByName(keyValues.get(PLUGINDATAFIELD_CLIENTENDPOINT));
		String publicIp = keyValues.get("publicIp");
		// Only the IP is sent; the instance it was attached to is not looked up.
		AWSUtils.disassociateIp(accessKey, secretKey, endpoint, publicIp);
		log.debug("Disassociated Elastic IP [" + publicIp + "]");
	}

}
