package com.jalvilia.rapiddeploy.plugins.cloudprovider.aws.utils;

import com.jalvilia.rapiddeploy.exceptions.CloudProviderException;
import com.jalvilia.rapiddeploy.plugins.cloudprovider.aws.utils.dao.Ec2ElasticIp;
import com.jalvilia.rapiddeploy.plugins.cloudprovider.aws.utils.dao.Ec2Image;
import com.jalvilia.rapiddeploy.plugins.cloudprovider.aws.utils.dao.Ec2Instance;
import com.jalvilia.rapiddeploy.plugins.cloudprovider.aws.utils.dao.Ec2SecurityGroup;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import software.amazon.awssdk.auth.credentials.AwsBasicCredentials;
import software.amazon.awssdk.auth.credentials.StaticCredentialsProvider;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.ec2.Ec2AsyncClient;
import software.amazon.awssdk.services.ec2.Ec2Client;
import software.amazon.awssdk.services.ec2.model.Address;
import software.amazon.awssdk.services.ec2.model.AllocateAddressResponse;
import software.amazon.awssdk.services.ec2.model.AssociateAddressRequest;
import software.amazon.awssdk.services.ec2.model.AssociateAddressResponse;
import software.amazon.awssdk.services.ec2.model.AssociateIamInstanceProfileRequest;
import software.amazon.awssdk.services.ec2.model.CreateImageRequest;
import software.amazon.awssdk.services.ec2.model.CreateImageResponse;
import software.amazon.awssdk.services.ec2.model.CreateTagsRequest;
import software.amazon.awssdk.services.ec2.model.DescribeAddressesResponse;
import software.amazon.awssdk.services.ec2.model.DescribeIamInstanceProfileAssociationsRequest;
import software.amazon.awssdk.services.ec2.model.DescribeImagesRequest;
import software.amazon.awssdk.services.ec2.model.DescribeImagesResponse;
import software.amazon.awssdk.services.ec2.model.DescribeInstanceStatusRequest;
import software.amazon.awssdk.services.ec2.model.DescribeInstanceTypesRequest;
import software.amazon.awssdk.services.ec2.model.DescribeInstanceTypesResponse;
import software.amazon.awssdk.services.ec2.model.DescribeInstanceStatusResponse;
import software.amazon.awssdk.services.ec2.model.DescribeInstancesRequest;
import software.amazon.awssdk.services.ec2.model.DescribeInstancesResponse;
import software.amazon.awssdk.services.ec2.model.DescribeKeyPairsResponse;
import software.amazon.awssdk.services.ec2.model.DescribeSecurityGroupsRequest;
import software.amazon.awssdk.services.ec2.model.DescribeSecurityGroupsResponse;
import software.amazon.awssdk.services.ec2.model.DescribeSubnetsRequest;
import software.amazon.awssdk.services.ec2.model.DescribeSubnetsResponse;
import software.amazon.awssdk.services.ec2.model.DescribeVolumesRequest;
import software.amazon.awssdk.services.ec2.model.DescribeVolumesResponse;
import software.amazon.awssdk.services.ec2.model.DisassociateAddressRequest;
import software.amazon.awssdk.services.ec2.model.Filter;
import software.amazon.awssdk.services.ec2.model.IamInstanceProfileAssociation;
import software.amazon.awssdk.services.ec2.model.Image;
import software.amazon.awssdk.services.ec2.model.Instance;
import software.amazon.awssdk.services.ec2.model.InstanceStateChange;
import software.amazon.awssdk.services.ec2.model.InstanceStateName;
import software.amazon.awssdk.services.ec2.model.InstanceStatus;
import software.amazon.awssdk.services.ec2.model.InstanceStatusDetails;
import software.amazon.awssdk.services.ec2.model.InstanceType;
import software.amazon.awssdk.services.ec2.model.InstanceTypeInfo;
import software.amazon.awssdk.services.ec2.model.KeyPairInfo;
import software.amazon.awssdk.services.ec2.model.ModifyVolumeRequest;
import software.amazon.awssdk.services.ec2.model.RebootInstancesRequest;
import software.amazon.awssdk.services.ec2.model.ReleaseAddressRequest;
import software.amazon.awssdk.services.ec2.model.ReplaceIamInstanceProfileAssociationRequest;
import software.amazon.awssdk.services.ec2.model.Reservation;
import software.amazon.awssdk.services.ec2.model.RunInstancesRequest;
import software.amazon.awssdk.services.ec2.model.RunInstancesResponse;
import software.amazon.awssdk.services.ec2.model.SecurityGroup;
import software.amazon.awssdk.services.ec2.model.StartInstancesRequest;
import software.amazon.awssdk.services.ec2.model.StartInstancesResponse;
import software.amazon.awssdk.services.ec2.model.StatusName;
import software.amazon.awssdk.services.ec2.model.StatusType;
import software.amazon.awssdk.services.ec2.model.StopInstancesRequest;
import software.amazon.awssdk.services.ec2.model.StopInstancesResponse;
import software.amazon.awssdk.services.ec2.model.Subnet;
import software.amazon.awssdk.services.ec2.model.SummaryStatus;
import software.amazon.awssdk.services.ec2.model.Tag;
import software.amazon.awssdk.services.ec2.model.TerminateInstancesRequest;
import software.amazon.awssdk.services.ec2.model.TerminateInstancesResponse;
import software.amazon.awssdk.services.ec2.model.Volume;
import software.amazon.awssdk.services.iam.IamAsyncClient;
import software.amazon.awssdk.services.iam.model.InstanceProfile;
import software.amazon.awssdk.services.iam.model.ListInstanceProfilesResponse;

/**
 * Helper class with common AWS operations, using the AWS SDK v2.
 */
public class AWSUtils {

	// create an instance of the log object
	private static final Log log = LogFactory.getLog(AWSUtils.class);
	/**
	 * Polling allows at most 20 checks 30 seconds apart, about 600 seconds, plus one extra
	 * 120-second wait once a hostname appears.
	 */
	private static final Integer INSTANCE_STARTUP_TIMEOUT_ITERATIONS = 20;
	private static final Integer INSTANCE_STARTUP_CHECK_PERIOD = 30000; // checking every 30 seconds
	private static final Integer INSTANCE_STARTUP_INIT_PERIOD = 120000; // wait for 2 minutes until system checks are done
	// map of regions (mapping from label to region)
	private static HashMap<String, Region> awsEc2RegionsMap = new HashMap<String, Region>();
	// map of instance types (only old instance types)
	private static HashMap<String, String> awsEc2OldInstanceTypesMap = new HashMap<String, String>();
	
	// initialise the map of regions, render it available statically
	static {
		awsEc2RegionsMap.put("US East (N. Virginia)", Region.US_EAST_1);
		awsEc2RegionsMap.put("US East (Ohio)", Region.US_EAST_2);
		awsEc2RegionsMap.put("US West (N. California)", Region.US_WEST_1);
		awsEc2RegionsMap.put("US West (Oregon)", Region.US_WEST_2);
		awsEc2RegionsMap.put("Canada (Central)", Region.CA_CENTRAL_1);
		awsEc2RegionsMap.put("EU (Ireland)", Region.EU_WEST_1);
		awsEc2RegionsMap.put("EU (London)", Region.EU_WEST_2);
		awsEc2RegionsMap.put("EU (Paris)", Region.EU_WEST_3);
		awsEc2RegionsMap.put("EU (Frankfurt)", Region.EU_CENTRAL_1);
		awsEc2RegionsMap.put("EU (Milan)", Region.EU_SOUTH_1);
		awsEc2RegionsMap.put("EU (Stockholm)", Region.EU_NORTH_1);
		awsEc2RegionsMap.put("Asia Pacific (Hong Kong)", Region.AP_EAST_1);
		awsEc2RegionsMap.put("Asia Pacific (Mumbai)", Region.AP_SOUTH_1);
		awsEc2RegionsMap.put("Asia Pacific (Singapore)", Region.AP_SOUTHEAST_1);
		awsEc2RegionsMap.put("Asia Pacific (Sydney)", Region.AP_SOUTHEAST_2);
		awsEc2RegionsMap.put("Asia Pacific (Tokyo)", Region.AP_NORTHEAST_1);
		awsEc2RegionsMap.put("Asia Pacific (Seoul)", Region.AP_NORTHEAST_2);
		awsEc2RegionsMap.put("Asia Pacific (Osaka)", Region.AP_NORTHEAST_3);
		awsEc2RegionsMap.put("South America (Sao Paulo)", Region.SA_EAST_1);
		awsEc2RegionsMap.put("Africa (Cape Town)", Region.AF_SOUTH_1);
		awsEc2RegionsMap.put("Middle East (Bahrain)", Region.ME_SOUTH_1);
		awsEc2RegionsMap.put("AWS GovCloud (US-East)", Region.US_GOV_EAST_1);
		awsEc2RegionsMap.put("AWS GovCloud (US-West)", Region.US_GOV_WEST_1);
	
		awsEc2OldInstanceTypesMap.put("T1Micro",  "t1.micro");
		awsEc2OldInstanceTypesMap.put("M1Small",  "m1.small");
		awsEc2OldInstanceTypesMap.put("M1Medium", "m1.medium");
		awsEc2OldInstanceTypesMap.put("M1Large",  "m1.large");
		awsEc2OldInstanceTypesMap.put("M1Xlarge",  "m1.xlarge");
		awsEc2OldInstanceTypesMap.put("M3Medium",  "m3.medium");
		awsEc2OldInstanceTypesMap.put("M3Large",  "m3.large");
		awsEc2OldInstanceTypesMap.put("M3Xlarge",  "m3.xlarge");
		awsEc2OldInstanceTypesMap.put("M32xlarge",  "m3.2xlarge");
	
		awsEc2OldInstanceTypesMap.put("T2Micro", "t2.micro");
		awsEc2OldInstanceTypesMap.put("T2Small", "t2.small");
		awsEc2OldInstanceTypesMap.put("T2Medium", "t2.medium");
	
		awsEc2OldInstanceTypesMap.put("M2Xlarge",  "m2.xlarge");
		awsEc2OldInstanceTypesMap.put("M22xlarge", "m2.2xlarge");
		awsEc2OldInstanceTypesMap.put("M24xlarge", "m2.4xlarge");
		awsEc2OldInstanceTypesMap.put("Cr18xlarge", "cr1.8xlarge");
	
		awsEc2OldInstanceTypesMap.put("I2Xlarge",  "i2.xlarge");
		awsEc2OldInstanceTypesMap.put("I22xlarge",  "i2.2xlarge");
		awsEc2OldInstanceTypesMap.put("I24xlarge",  "i2.4xlarge");
		awsEc2OldInstanceTypesMap.put("I28xlarge",  "i2.8xlarge");
		awsEc2OldInstanceTypesMap.put("Hi14xlarge",  "hi1.4xlarge");
		awsEc2OldInstanceTypesMap.put("Hs18xlarge", "hs1.8xlarge");
	
		awsEc2OldInstanceTypesMap.put("C1Medium",  "c1.medium");
		awsEc2OldInstanceTypesMap.put("C1Xlarge",   "c1.xlarge");
		awsEc2OldInstanceTypesMap.put("C3Large",  "c3.large");
		awsEc2OldInstanceTypesMap.put("C3Xlarge",   "c3.xlarge");
		awsEc2OldInstanceTypesMap.put("C32xlarge", "c3.2xlarge");
		awsEc2OldInstanceTypesMap.put("C34xlarge", "c3.4xlarge");
		awsEc2OldInstanceTypesMap.put("C38xlarge", "c3.8xlarge");
		awsEc2OldInstanceTypesMap.put("Cc14xlarge", "cc1.4xlarge");
		awsEc2OldInstanceTypesMap.put("Cc28xlarge", "cc2.8xlarge");

		awsEc2OldInstanceTypesMap.put("G22xlarge", "g2.2xlarge");
		awsEc2OldInstanceTypesMap.put("Cg14xlarge", "cg1.4xlarge");

		awsEc2OldInstanceTypesMap.put("R3Large",  "r3.large");
		awsEc2OldInstanceTypesMap.put("R3Xlarge",  "r3.xlarge");
		awsEc2OldInstanceTypesMap.put("R32xlarge", "r3.2xlarge");
		awsEc2OldInstanceTypesMap.put("R34xlarge", "r3.4xlarge");
		awsEc2OldInstanceTypesMap.put("R38xlarge", "r3.8xlarge");
	}

	
	/**
	 * Convert a region name (displayed on the region picker UI) to
	 * its ID 
	 * 
	 * @param regionName
	 * @return regionId
	 */
	public static String getRegionIdByName(String regionName) {
		log.debug("Getting region ID by region name [" + regionName + "]");
		
		// replace the region label (long name) with the short label to make sure compatibility with the region URL
		if (regionName != null && regionName.contains("US East (Northern Virginia) Region")) {
			regionName = "US East (N. Virginia)";
		}
		if (regionName != null && regionName.contains("Region")) {
			// Turns a picker label such as "EU (Ireland) Region" into the map key "EU (Ireland)".
			regionName = regionName.substring(0, regionName.indexOf(" Region")).trim();
		}
		log.debug("AWS region name is [" + regionName + "]");
		// Values that are not labels, such as an ID like "us-east-1", are returned unchanged, so
		// callers may pass either a label or an ID.
		if (awsEc2RegionsMap.containsKey(regionName)) {
			return awsEc2RegionsMap.get(regionName).id();
		}
		return regionName;
	}
	
	
	/**
	 * Get the list of available regions to be displayed in UI
	 * 
	 * @return
	 */
	public static Collection<String> getRegions(){
		// Returns the map's live key view in HashMap order, so the order is unspecified.
		return awsEc2RegionsMap.keySet();
	}

	
	/**
	 * Get an old AWS instance type, in the UI instance types have a different name
	 * 
	 * @param oldInstanceTypeName
	 * @return
	 */
	public static String getInstanceTypeByOldName(String oldInstanceTypeName) {
		log.debug("Getting instance type by old instance type name [" + oldInstanceTypeName + "]");
		// Returns null for names not in the map.
		return awsEc2OldInstanceTypesMap.get(oldInstanceTypeName);
	}
	
	
	/**
	 * The instance types offered in the region, sorted by name
	 * 
	 * @param accessKey
	 * @param secretKey
	 * @param region
	 * @return
	 * @throws CloudProviderException
	 */
	public static List<String> listInstanceTypes(String accessKey, String secretKey, String region) throws CloudProviderException {
		log.info("Listing instance types in [" + region + "]");
		try (Ec2AsyncClient ec2 = getEc2AsyncClient(accessKey, secretKey, region)) {
			List<String> instanceTypes = new ArrayList<String>();
			String nextToken = null;
			do {
				DescribeInstanceTypesResponse response = ec2.describeInstanceTypes(DescribeInstanceTypesRequest.builder().nextToken(nextToken).build()).get();
				for (InstanceTypeInfo instanceType : response.instanceTypes()) {
					instanceTypes.add(instanceType.instanceTypeAsString());
				}
				nextToken = response.nextToken();
			} while (StringUtils.isNotBlank(nextToken));
			Collections.sort(instanceTypes);
			return instanceTypes;
		} catch (Exception e) {
			throw new CloudProviderException(e);
		}
	}
	
	
	/**
	 * Build an asynchronous AWS EC2 client, using the provided credentials and the specified region's endpoint
	 * 
	 * @param accessKey
	 * @param secretKey
	 * @param region
	 * @return
	 * @throws CloudProviderException
	 */
	private static Ec2AsyncClient getEc2AsyncClient(String accessKey, String secretKey, String region) throws CloudProviderException {
		if (StringUtils.isBlank(accessKey)) {
			throw new CloudProviderException("Unable to initialise the AWS EC2 client, missing the Access Key.");
		}
		if (StringUtils.isBlank(secretKey)) {
			throw new CloudProviderException("Unable to initialise the AWS EC2 client, missing the Secret Key.");
		}
		if (StringUtils.isBlank(region)) {
			throw new CloudProviderException("Unable to initialise the AWS EC2 client, missing the Region ID.");
		}

		String extractedRegionId = "";
		
		// An endpoint URL is reduced to its region ID. Anything else is treated as a label or an
		// ID and goes through the label lookup.
		if (region.contains("amazonaws.com")) { // assume it's an endpoint URL
			extractedRegionId = extractRegionIdFromRegionEnpoint(region);
		} else { // assume it's a region ID or one of the region labels
			extractedRegionId = getRegionIdByName(region);
		}
		
		// test the provided region ID -> if there is no metadata for the specified region, then the region is invalid
		if (Region.of(extractedRegionId).metadata() == null) {
			throw new CloudProviderException("Unable to initialise the AWS EC2 client, wrong Region ID provided [" + region + "]");
		}

		AwsBasicCredentials awsCreds = AwsBasicCredentials.create(accessKey, secretKey);
		
		Ec2AsyncClient ec2 = Ec2AsyncClient.builder()
				.credentialsProvider(StaticCredentialsProvider.create(awsCreds))
				.region(Region.of(extractedRegionId))
				.build();
		return ec2;
	}
	
	
	/**
	 * Build a synchronous AWS EC2 client, using the provided credentials and the specified region's endpoint
	 * 
	 * @param accessKey
	 * @param secretKey
	 * @param region
	 * @return
	 * @throws CloudProviderException
	 */
	private static Ec2Client getEc2SyncClient(String accessKey, String secretKey, String region) throws CloudProviderException {
		if (StringUtils.isBlank(accessKey)) {
			throw new CloudProviderException("Unable to initialise the AWS EC2 client, missing the Access Key.");
		}
		if (StringUtils.isBlank(secretKey)) {
			throw new CloudProviderException("Unable to initialise the AWS EC2 client, missing the Secret Key.");
		}
		if (StringUtils.isBlank(region)) {
			throw new CloudProviderException("Unable to initialise the AWS EC2 client, missing the Region ID.");
		}

		String extractedRegionId = "";
		if (region.contains("amazonaws.com")) { // assume it's an endpoint URL
			extractedRegionId = extractRegionIdFromRegionEnpoint(region);
		} else { // assume it's a region ID
			extractedRegionId = region;
		}
		
		if (Region.of(extractedRegionId).metadata() == null) {
			throw new CloudProviderException("Unable to initialise the AWS EC2 client, wrong Region ID provided [" + region + "]");
		}

		AwsBasicCredentials awsCreds = AwsBasicCredentials.create(accessKey, secretKey);
		
		Ec2Client ec2 = Ec2Client.builder()
				.credentialsProvider(StaticCredentialsProvider.create(awsCreds))
				.region(Region.of(extractedRegionId))
				.build();
		return ec2;
	}
	
	
	private static IamAsyncClient getIamAsyncClient(String accessKey, String secretKey) throws CloudProviderException {
		if (StringUtils.isBlank(accessKey)) {
			throw new CloudProviderException("Unable to initialise the AWS IAM client, missing the Access Key.");
		}
		if (StringUtils.isBlank(secretKey)) {
			throw new CloudProviderException("Unable to initialise the AWS IAM client, missing the Secret Key.");
		}

		AwsBasicCredentials awsCreds = AwsBasicCredentials.create(accessKey, secretKey);
		
		IamAsyncClient iam = IamAsyncClient.builder()
				.credentialsProvider(StaticCredentialsProvider.create(awsCreds))
				.region(Region.AWS_GLOBAL)
				.build();
		return iam;
	}
	

	/**
	 * Extract the instance with the provide ID
	 * 
	 * @param accessKey
	 * @param secretKey
	 * @param region
	 * @param instanceId
	 * @return
	 * @throws CloudProviderException
	 */
	public static Instance getEc2InstanceById(String accessKey, String secretKey, String region, String instanceId) throws CloudProviderException {
		log.info("Getting EC2 instance with ID [" + instanceId + "]");
		try (Ec2AsyncClient ec2 = getEc2AsyncClient(accessKey, secretKey, region)) {
			DescribeInstancesRequest instanceRequest = DescribeInstancesRequest.builder().instanceIds(instanceId).build();
			CompletableFuture<DescribeInstancesResponse> describeInstances = ec2.describeInstances(instanceRequest);
			// There is no existence check. An unknown ID makes the index access or the API call
			// throw, and the error is wrapped as a CloudProviderException below.
			return describeInstances.get().reservations().get(0).instances().get(0);
		} catch (Exception e) {
			throw new CloudProviderException(e);
		}
	}

	
	/**
	 * Get an instance's data based on its instance name tag, returning the objects corresponding to the first instance found 
	 * @param accessKey
	 * @param secretKey
	 * @param region
	 * @param instanceName
	 * @return
	 * @throws CloudProviderException
	 */
	public static Instance getEc2InstanceByName(String accessKey, String secretKey, String region, String instanceName) throws CloudProviderException {
		log.info("Getting EC2 instance with name [" + instanceName + "]");
		try (Ec2AsyncClient ec2 = getEc2AsyncClient(accessKey, secretKey, region)) {
			Filter nameFilter = Filter.builder().name("tag:Name").values(instanceName).build();
			// Only pending, running, stopping and stopped instances match. A shutting-down or
			// terminated instance with the same Name tag is ignored, so it does not stop
			// createInstance from launching a new one.
			Filter stateFilter = Filter.builder().name("instance-state-name").values(
					InstanceStateName.PENDING.toString(),
					InstanceStateName.RUNNING.toString(),
					InstanceStateName.STOPPING.toString(),
					InstanceStateName.STOPPED.toString()).build();
			
			DescribeInstancesRequest instanceRequest = DescribeInstancesRequest.builder().filters(nameFilter, stateFilter).build();
			CompletableFuture<DescribeInstancesResponse> describeInstances = ec2.describeInstances(instanceRequest);
			List<Reservation> reservations = describeInstances.get().reservations();
			
			// there is no guarantee regarding the instance name uniqueness inside a region, we are returning the first result if there are more than one 
			log.debug("Returning the first instance found...");
			// Returns the first instance of the first reservation. Null is returned only when the
			// filters match nothing.
			for (Reservation r : reservations) {
				for (Instance instance : r.instances()) {
					log.debug("Found instance with ID [" + instance.instanceId() + "]");
					return instance;
				}
			}
			log.warn("No instance found!");
		} catch (Exception e) {
			throw new CloudProviderException(e);
		}
		return null;
	}

	
	/**
	 * Get the instance data based on its instance ID
	 * 
	 * @param accessKey
	 * @param secretKey
	 * @param region
	 * @param instanceId
	 * @return
	 * @throws CloudProviderException
	 */
	public static Ec2Instance getEc2InstanceDataById(String accessKey, String secretKey, String region, String instanceId) throws CloudProviderException {
		log.info("Getting EC2 instance data with ID [" + instanceId + "]");
		return new Ec2Instance(getEc2InstanceById(accessKey, secretKey, region, instanceId));
	}
	
	
	/**
	 * Get the instance data based on the its name (first instance that matches the name, because there is no guarantee on the instance name uniqueness)
	 * 
	 * @param accessKey
	 * @param secretKey
	 * @param region
	 * @param instanceName
	 * @return
	 * @throws CloudProviderException
	 */
	public static Ec2Instance getEc2InstanceDataByName(String accessKey, String secretKey, String region, String instanceName) throws CloudProviderException {
		log.info("Getting EC2 instance data with name [" + instanceName + "]");
		return new Ec2Instance(getEc2InstanceByName(accessKey, secretKey, region, instanceName));
	}
	
	
	/**
	 * Get an instance's data by instance ID, and extend its information with info from the EBS volume attached 
	 * 
	 * @param accessKey
	 * @param secretKey
	 * @param region
	 * @param instanceId
	 * @return
	 * @throws CloudProviderException
	 */
	public static Ec2Instance getEc2InstanceExtendedData(String accessKey, String secretKey, String region, String instanceId) throws CloudProviderException {
		log.info("Getting EC2 instance extended data with ID [" + instanceId + "]");
		Ec2Instance ec2Instance = getEc2InstanceDataById(accessKey, secretKey, region, instanceId);
		
		// Volume size and availability zone are filled in only when a volume ID is present.
		// Otherwise they stay as the Ec2Instance constructor left them.
		if (StringUtils.isNotBlank(ec2Instance.getVolumeId())) { // there is an EBS volume attached, extend the information
			try (Ec2AsyncClient ec2 = getEc2AsyncClient(accessKey, secretKey, region)) {
				DescribeVolumesRequest volumesRequest = DescribeVolumesRequest.builder().volumeIds(ec2Instance.getVolumeId()).build();
				CompletableFuture<DescribeVolumesResponse> describeVolumes = ec2.describeVolumes(volumesRequest);
				// One volume ID is requested. If several volumes came back, the last one would set
				// the fields.
				for (Volume volume : describeVolumes.get().volumes()) {
					ec2Instance.setVolumeSize(volume.size());
					ec2Instance.setAvailabilityZone(volume.availabilityZone());
				}
			} catch (Exception e) {
				throw new CloudProviderException(e);
			}
		}
		return ec2Instance;
	}

	
	/**
	 * Get the list of not terminated instances in the specified region
	 * 
	 * @param accessKey
	 * @param secretKey
	 * @param region
	 * @return
	 * @throws CloudProviderException
	 */
	public static List<Instance> listEc2Instances(String accessKey, String secretKey, String region) throws CloudProviderException {
		// False lists instances in any state other than terminated.
		return listEc2Instances(accessKey, secretKey, region, false);
	}
	
	
	/**
	 * Get the list of instance objects from the specified region
	 * 
	 * @param accessKey
	 * @param secretKey
	 * @param region
	 * @param runningInstances
	 * @return
	 * @throws CloudProviderException
	 */
	public static List<Instance> listEc2Instances(String accessKey, String secretKey, String region, boolean runningInstances) throws CloudProviderException {
		if (runningInstances) {
			log.info("Listing running EC2 instances in [" + region + "]");
		} else {
			log.info("Listing all EC2 instances in [" + region + "]");
		}
		try (Ec2AsyncClient ec2 = getEc2AsyncClient(accessKey, secretKey, region)) {
			List<Instance> instances = new ArrayList<Instance>();
			CompletableFuture<DescribeInstancesResponse> describeInstances = ec2.describeInstances();
			List<Reservation> reservations = describeInstances.get().reservations();
			
			for (Reservation r : reservations) {
				for (Instance instance : r.instances()) {
					// With the flag set, only instances whose state is RUNNING are kept.
					if (runningInstances && InstanceStateName.RUNNING.equals(instance.state().name())) {
						instances.add(instance);
					} else if (!runningInstances && (!InstanceStateName.TERMINATED.equals(instance.state().name()) || InstanceStateName.SHUTTING_DOWN.equals(instance.state().name()))) {
						instances.add(instance);
					}
				}
			}
			return instances;
		} catch (Exception e) {
			throw new CloudProviderException(e);
		}
	}

	
	public static List<String> listEc2InstancesDisplayNames(String accessKey, String secretKey, String region) throws CloudProviderException {
		return listEc2InstancesDisplayNames(accessKey, secretKey, region, false);
	}

	
	/**
	 * Get the list of non-terminated instance names, but concating them to their ID in the following format:
	 * instance-id [instance-name]
	 * 
	 * @param accessKey
	 * @param secretKey
	 * @param region
	 * @return
	 * @throws CloudProviderException
	 */
	public static List<String> listEc2InstancesDisplayNames(String accessKey, String secretKey, String region, boolean runningInstances) throws CloudProviderException {
		if (runningInstances) {
			log.info("Listing running EC2 instances IDs in [" + region + "]");
		} else {
			log.info("Listing all EC2 instances IDs in [" + region + "]");
		}
		List<Instance> instances = listEc2Instances(accessKey, secretKey, region, runningInstances);
		Map<String, String> instanceMap = new HashMap<String, String>();
		for (Instance instance : instances) {
			Ec2Instance ec2Instance = new Ec2Instance(instance);
			// Keyed by instance name, so instances sharing the same name keep only the last ID
			// seen. Only the "-<digits>" naming lets several IDs reach the display list.
			instanceMap.put(ec2Instance.getInstanceName(), ec2Instance.getInstanceId());
		}
		return listInstancesDisplayNames(instanceMap);
	}
		
	
	/**
	 * Get the list of non-terminated instance names in the following format (only one ID per instance name):
	 * instance-id [instance-name]
	 * 
	 * @param accessKey
	 * @param secretKey
	 * @param region
	 * @return
	 * @throws CloudProviderException
	 */
	public static List<String> listEc2InstancesSingleIdDisplayNames(String accessKey, String secretKey, String region) throws CloudProviderException {
		return listEc2InstancesSingleIdDisplayNames(accessKey, secretKey, region, false);
	}
	
	
	/**
	 * Get the list of non-terminated instances names (a single ID per instance name), in the following format:
	 * instance-id [instance-name]
	 * 
	 * @param accessKey
	 * @param secretKey
	 * @param region
	 * @param runningInstances
	 * @return
	 * @throws CloudProviderException
	 */
	public static List<String> listEc2InstancesSingleIdDisplayNames(String accessKey, String secretKey, String region, boolean runningInstances) throws CloudProviderException {
		if (runningInstances) {
			log.info("Listing running EC2 single instances IDs in [" + region + "]");
		} else {
			log.info("Listing all EC2 single instances IDs in [" + region + "]");
		}
		List<Instance> instances = listEc2Instances(accessKey, secretKey, region, runningInstances);
		List<String> instanceDisplayNames = new ArrayList<>();
		for (Instance instance : instances) {
			Ec2Instance ec2Instance = new Ec2Instance(instance);
			// No grouping by name happens here: every instance gets its own "id [name]" entry,
			// even when names repeat.
			instanceDisplayNames.add(getInstanceDisplayName(Arrays.asList(ec2Instance.getInstanceId()), ec2Instance.getInstanceName()));
		}
		return instanceDisplayNames;
	}
	
	
	
	/**
	 * Get the data of the non-terminated instances in the specified region, keyed by instance ID
	 * 
	 * @param accessKey
	 * @param secretKey
	 * @param region
	 * @return key = instance ID; value = instance data
	 * @throws CloudProviderException
	 */
	public static Map<String, Ec2Instance> listEc2InstancesData(String accessKey, String secretKey, String region) throws CloudProviderException {
		log.info("Listing all EC2 instances data in [" + region + "]");
		List<Instance> instances = listEc2Instances(accessKey, secretKey, region);
		Map<String, Ec2Instance> instancesData = new HashMap<String, Ec2Instance>();
		for (Instance instance : instances) {
			String instanceId = instance.instanceId();
			Ec2Instance data = new Ec2Instance(instance);
			instancesData.put(instanceId, data);
		}
		return instancesData;
	}


	/**
	 * Get the list of IDs for the instances in the specified region, along with the instance data extended information
	 * that must be collected calling separate API methods (e.g. EBS volume details)
	 * 
	 * @param accessKey
	 * @param secretKey
	 * @param region
	 * @return
	 * @throws CloudProviderException
	 */
	public static Map<String, Ec2Instance> listEc2InstancesExtendedData(String accessKey, String secretKey, String region) throws CloudProviderException {
		log.info("Listing all EC2 instances extended data in [" + region + "]");
		List<Instance> instances = listEc2Instances(accessKey, secretKey, region);
		Map<String, Ec2Instance> instancesData = new HashMap<String, Ec2Instance>();
		for (Instance instance : instances) {
			String instanceId = instance.instanceId();
			Ec2Instance ec2Instance = new Ec2Instance(instance);
			
			if (StringUtils.isNotBlank(ec2Instance.getVolumeId())) { // there is an EBS volume attached, extend the information
				// A new client is built for each instance that has a volume.
				try (Ec2AsyncClient ec2 = getEc2AsyncClient(accessKey, secretKey, region)) {
					DescribeVolumesRequest volumesRequest = DescribeVolumesRequest.builder().volumeIds(ec2Instance.getVolumeId()).build();
					CompletableFuture<DescribeVolumesResponse> describeVolumes = ec2.describeVolumes(volumesRequest);
					for (Volume volume : describeVolumes.get().volumes()) {
						ec2Instance.setVolumeSize(volume.size());
						ec2Instance.setAvailabilityZone(volume.availabilityZone());
					}
				} catch (Exception e) {
					throw new CloudProviderException(e);
				}
			}
			instancesData.put(instanceId, ec2Instance);
		}
		return instancesData;
	}


	/**
	 * Checks the status checks report for the specified instance ID
	 * 
	 * @param instanceId
	 * @return
	 * @throws CloudProviderException
	 */
	public static boolean checkEc2InstanceReachability(String accessKey, String secretKey, String region, String instanceId) throws CloudProviderException {
		log.info("Checking reachavility of EC2 instance with ID [" + instanceId + "]");
		try (Ec2AsyncClient ec2 = getEc2AsyncClient(accessKey, secretKey, region)) {
			boolean systemStatusCheck = false;
			boolean instanceStatusCheck = false;
			DescribeInstanceStatusRequest instanceRequest = DescribeInstanceStatusRequest.builder().instanceIds(instanceId).build();
			CompletableFuture<DescribeInstanceStatusResponse> describeInstance = ec2.describeInstanceStatus(instanceRequest);
			List<InstanceStatus> instanceStatuses = describeInstance.get().instanceStatuses();
			
			for (InstanceStatus status : instanceStatuses) {
				// Details are inspected only when the summary is OK. Reachability must show PASSED
				// in both the system section and the instance section.
				if (SummaryStatus.OK.equals(status.systemStatus().status())) {
					for (InstanceStatusDetails detail: status.systemStatus().details()) {
						if (StatusName.REACHABILITY.equals(detail.name()) && StatusType.PASSED.equals(detail.status())) {
							log.info("System reachable!");
							systemStatusCheck = true;
						}
					}
				}
				if (SummaryStatus.OK.equals(status.instanceStatus().status())) {
					for (InstanceStatusDetails detail: status.instanceStatus().details()) {
						if (StatusName.REACHABILITY.equals(detail.name()) && StatusType.PASSED.equals(detail.status())) {
							log.info("Instance reachable!");
							instanceStatusCheck = true;
						}
					}
				}
			}
			// if any of the two status checks is not in the reported section -> the instance is not reachable
			if (!systemStatusCheck || !instanceStatusCheck) {
				log.warn("EC2 instance with ID [" + instanceId + "] is not reachable." );
			}
			return systemStatusCheck && instanceStatusCheck;
		} catch (Exception e) {
			throw new CloudProviderException(e);
		}
	}

	
	/**
	 * Attempt to start the instance with the provided ID
	 * 
	 * @param accessKey
	 * @param secretKey
	 * @param region
	 * @param instanceId
	 * @return
	 * @throws CloudProviderException
	 */
	public static String startInstance(String accessKey, String secretKey, String region, String instanceId) throws CloudProviderException {
		log.info("Starting asynchronously EC2 instance with ID [" + instanceId + "]");
		try (Ec2AsyncClient ec2 = getEc2AsyncClient(accessKey, secretKey, region)) {
			StartInstancesRequest startInstanceReq = StartInstancesRequest.builder().instanceIds(instanceId).build();
			CompletableFuture<StartInstancesResponse> startInstanceRes = ec2.startInstances(startInstanceReq);
			List<InstanceStateChange> started = startInstanceRes.get().startingInstances();
			log.info("Instance started.");
			// Exactly one ID is requested, so the first state change belongs to it.
			return started.get(0).instanceId();
		} catch (Exception e) {
			throw new CloudProviderException(e);
		}
	}
	

	/**
	 * Attempt to start the instance with the provided ID, using the synchronous API
	 * 
	 * @param accessKey
	 * @param secretKey
	 * @param region
	 * @param instanceId
	 * @return
	 * @throws CloudProviderException
	 */
	public static String startInstanceSynchronously(String accessKey, String secretKey, String region, String instanceId) throws CloudProviderException {
		log.info("Starting synchronously EC2 instance with ID [" + instanceId + "]");
		try (Ec2Client ec2 = getEc2SyncClient(accessKey, secretKey, region)) {
			StartInstancesRequest startInstanceReq = StartInstancesRequest.builder().instanceIds(instanceId).build();
			StartInstancesResponse startInstanceRes = ec2.startInstances(startInstanceReq);
			List<InstanceStateChange> started = startInstanceRes.startingInstances();
			log.info("Instance started.");
			// SDK exceptions from the synchronous client are not wrapped.
			return started.get(0).instanceId();
		}
	}

	
	/**
	 * Attempt to stop the instance with the provided ID
	 * 
	 * @param accessKey
	 * @param secretKey
	 * @param region
	 * @param instanceId
	 * @return
	 * @throws CloudProviderException
	 */
	public static String stopInstance(String accessKey, String secretKey, String region, String instanceId) throws CloudProviderException {
		log.info("Stopping EC2 instance with ID [" + instanceId + "]");
		try (Ec2AsyncClient ec2 = getEc2AsyncClient(accessKey, secretKey, region)) {
			StopInstancesRequest stopInstanceReq = StopInstancesRequest.builder().instanceIds(instanceId).build();
			CompletableFuture<StopInstancesResponse> stopInstanceRes = ec2.stopInstances(stopInstanceReq);
			List<InstanceStateChange> stopped = stopInstanceRes.get().stoppingInstances();
			log.info("Instance stopped.");
			// One ID is requested, so the first state change is the stopped instance.
			return stopped.get(0).instanceId();
		} catch (Exception e) {
			throw new CloudProviderException(e);
		}
	}
	
	
	/**
	 * Reboot the instance with the provided instance ID
	 * 
	 * @param accessKey
	 * @param secretKey
	 * @param region
	 * @param instanceId
	 * @throws CloudProviderException
	 */
	public static void rebootInstance(String accessKey, String secretKey, String region, String instanceId) throws CloudProviderException {
		log.info("Rebooting EC2 instance with ID [" + instanceId + "]");
		try (Ec2AsyncClient ec2 = getEc2AsyncClient(accessKey, secretKey, region)) {
			RebootInstancesRequest rebootInstancesRequest = RebootInstancesRequest.builder().instanceIds(instanceId).build();
			// get() blocks until EC2 accepts the reboot request.
			ec2.rebootInstances(rebootInstancesRequest).get();
			log.info("Instance rebooted.");
		} catch (Exception e) {
			throw new CloudProviderException(e);
		}
	}
	
	
	/**
	 * Attempt to terminate the instance with the provided ID
	 * 
	 * @param accessKey
	 * @param secretKey
	 * @param region
	 * @param instanceId
	 * @return
	 * @throws CloudProviderException
	 */
	public static String terminateInstance(String accessKey, String secretKey, String region, String instanceId) throws CloudProviderException {
		log.info("Terminating EC2 instance with ID [" + instanceId + "]");
		try (Ec2AsyncClient ec2 = getEc2AsyncClient(accessKey, secretKey, region)) {
			TerminateInstancesRequest terminateRequest = TerminateInstancesRequest.builder().instanceIds(instanceId).build();
			CompletableFuture<TerminateInstancesResponse> terminateInstanceRes = ec2.terminateInstances(terminateRequest);
			List<InstanceStateChange> terminated = terminateInstanceRes.get().terminatingInstances();
			log.info("Instance terminated.");
			// One ID is requested, so the first state change is the terminated instance.
			return terminated.get(0).instanceId();
		} catch (Exception e) {
			throw new CloudProviderException(e);
		}
	}
	

	/**
	 * Create a new EC2 instance using the asynchronous AWS client and return instance ID
	 * 
	 * @param accessKey
	 * @param secretKey
	 * @param region
	 * @param imageId
	 * @param instanceType
	 * @param keyName
	 * @param securityGroupIds
	 * @param subnetId
	 * @param instanceName
	 * @return
	 * @throws CloudProviderException
	 */
	public static String createInstance(String accessKey, String secretKey, String region, String imageId, String instanceType, String keyName,
			List<String> securityGroupIds, String subnetId, String instanceName) throws CloudProviderException {
		return createInstance(accessKey, secretKey, region, imageId, instanceType, keyName, securityGroupIds, subnetId, instanceName, null);
	}


	/**
	 * Create a new EC2 instance using the asynchronous AWS client, provide a User Data script that will be executed on startup
	 * 
	 * @param accessKey
	 * @param secretKey
	 * @param region
	 * @param imageId
	 * @param instanceType
	 * @param keyName
	 * @param securityGroupIds
	 * @param subnetId
	 * @param instanceName
	 * @param userData
	 * @return
	 * @throws CloudProviderException
	 */
	public static String createInstance(String accessKey, String secretKey, String region, String imageId, String instanceType, String keyName,
			List<String> securityGroupIds, String subnetId, String instanceName, String userData) throws CloudProviderException {
		log.info("Creating a new EC2 instance with name [" + instanceName + "] asynchronously.");
		try (Ec2AsyncClient ec2 = getEc2AsyncClient(accessKey, secretKey, region)) {
			// checking if the instance is already created, otherwise don't create it a second time
			Instance ec2Instance = getEc2InstanceByName(accessKey, secretKey, region, instanceName);
			if (ec2Instance != null) {
				log.info("Instance with ID [" + ec2Instance.instanceId() + "] already exists.");
				return new Ec2Instance(ec2Instance).getInstanceId();
			}

			// Maps old UI names to EC2 type values, for example "T2Micro" -> "t2.micro". Any other
			// value goes to InstanceType.fromValue as it is.
			if (awsEc2OldInstanceTypesMap.containsKey(instanceType)) {
				instanceType = awsEc2OldInstanceTypesMap.get(instanceType);
			}

			if (StringUtils.isNotBlank(userData)) {
				// load the user data script if any
				userData = Base64.getEncoder().encodeToString(userData.getBytes());
			}
			
			RunInstancesRequest instanceRequest = RunInstancesRequest.builder()
					.instanceType(InstanceType.fromValue(instanceType))
					.keyName(keyName)
					.securityGroupIds(securityGroupIds)
					.subnetId(subnetId)
					.imageId(imageId)
					.minCount(1)
					.maxCount(1)
					.userData(userData)
					.build();
			CompletableFuture<RunInstancesResponse> instanceResponse = ec2.runInstances(instanceRequest);

			Instance instance = instanceResponse.get().instances().get(0);
			// tag the instance with a Name tag
			Tag tag = Tag.builder().key("Name").value(instanceName).build();
			CreateTagsRequest tagRequest = CreateTagsRequest.builder().resources(instance.instanceId()).tags(tag).build();
			ec2.createTags(tagRequest).get();
			log.info("Instance with ID [" + instance.instanceId() + "] created.");
			return instance.instanceId();
		} catch (Exception e) {
			throw new CloudProviderException(e);
		}
	}


	/**
	 * Create a new EC2 instance using the synchronous AWS client and return instance ID
	 * 
	 * @param accessKey
	 * @param secretKey
	 * @param region
	 * @param imageId
	 * @param instanceType
	 * @param keyName
	 * @param securityGroupIds
	 * @param subnetId
	 * @param instanceName
	 * @return
	 * @throws CloudProviderException
	 */
	public static String createInstanceSynchronously(String accessKey, String secretKey, String region, String imageId, String instanceType, String keyName,
			List<String> securityGroupIds, String subnetId, String instanceName) throws CloudProviderException {
		return createInstanceSynchronously(accessKey, secretKey, region, imageId, instanceType, keyName, securityGroupIds, subnetId, instanceName, null);
	}


	/**
	 * Create a new EC2 instance using the synchronous AWS client, provide a User Data script that will be executed on startup
	 * 
	 * @param accessKey
	 * @param secretKey
	 * @param region
	 * @param imageId
	 * @param instanceType
	 * @param keyName
	 * @param securityGroupIds
	 * @param subnetId
	 * @param instanceName
	 * @param userData
	 * @return
	 * @throws CloudProviderException
	 */
	public static String createInstanceSynchronously(String accessKey, String secretKey, String region, String imageId, String instanceType, String keyName,
			List<String> securityGroupIds, String subnetId, String instanceName, String userData) throws CloudProviderException {
		log.info("Creating a new EC2 instance with name [" + instanceName + "] synchronously.");
		try (Ec2Client ec2 = getEc2SyncClient(accessKey, secretKey, region)) {
			// checking if the instance is already created, otherwise don't create it a second time
			Instance ec2Instance = getEc2InstanceByName(accessKey, secretKey, region, instanceName);
			if (ec2Instance != null) {
				log.info("Instance with ID [" + ec2Instance.instanceId() + "] already exists.");
				return new Ec2Instance(ec2Instance).getInstanceId();
			}
			
			// Same old-name mapping as the asynchronous variant.
			if (awsEc2OldInstanceTypesMap.containsKey(instanceType)) {
				instanceType = awsEc2OldInstanceTypesMap.get(instanceType);
			}

			if (StringUtils.isNotBlank(userData)) {
				// load the user data script if any
				userData = Base64.getEncoder().encodeToString(userData.getBytes());
			}
			
			RunInstancesRequest instanceRequest = RunInstancesRequest.builder()
					.instanceType(InstanceType.fromValue(instanceType))
					.keyName(keyName)
					.securityGroupIds(securityGroupIds)
					.subnetId(subnetId)
					.imageId(imageId)
					.minCount(1)
					.maxCount(1)
					.userData(userData)
					.build();
			
			RunInstancesResponse instanceResponse = ec2.runInstances(instanceRequest);
			
			// Exactly one instance is requested, so the response holds a single element.
			Instance instance = instanceResponse.instances().get(0);
			// tag the instance with a Name tag
			Tag tag = Tag.builder().key("Name").value(instanceName).build();
			CreateTagsRequest tagRequest = CreateTagsRequest.builder().resources(instance.instanceId()).tags(tag).build();
			// Unlike the asynchronous variant, SDK exceptions from the synchronous client are not
			// wrapped and propagate as they are.
			ec2.createTags(tagRequest);
			log.info("Instance with ID [" + instance.instanceId() + "] created.");
			return instance.instanceId();
		}
	}
	

	/**
	 * Return the name of the instance, extracted from the "Name" tag
	 * 
	 * @param instance
	 * @return
	 */
	public static String getInstanceName(Instance instance) {
		for (Tag t : instance.tags()) {
			if ("Name".equals(t.key())) {
				return t.value();
			}
		}
		// Untagged instances get "-". The cluster grouping in listInstancesDisplayNames treats
		// this name as a single entry.
		return "-";
	}
	
	
	/**
	 * Get the list of available AMIs for the current user in the provided region
	 * 
	 * @param accessKey
	 * @param secretKey
	 * @param region
	 * @return
	 * @throws CloudProviderException
	 */
	public static Map<String, String> listImages(String accessKey, String secretKey, String region) throws CloudProviderException {
		log.info("Listing user's AMIs in [" + region + "]");
		try (Ec2AsyncClient ec2 = getEc2AsyncClient(accessKey, secretKey, region)) {
			// The "self" owner limits results to AMIs owned by the calling account.
			DescribeImagesRequest imagesRequest = DescribeImagesRequest.builder().owners("self").build();
			CompletableFuture<DescribeImagesResponse> listImages = ec2.describeImages(imagesRequest);
			Map<String, String> result = new HashMap<String, String>();
			for (Image image : listImages.get().images()) {
				// The value combines name and state, for example "my-ami - available".
				result.put(image.imageId(), image.name() + " - " + image.state());
			}
			return result;
		} catch (Exception e) {
			throw new CloudProviderException(e);
		}
	}
	
	
	/**
	 * Get the list of available AMIs for the current user in the provided region, with only the image IDs listed
	 * 
	 * @param accessKey
	 * @param secretKey
	 * @param region
	 * @return
	 * @throws CloudProviderException
	 */
	public static List<String> listImagesIds(String accessKey, String secretKey, String region) throws CloudProviderException {
		log.info("Listing user's AMIs IDs in [" + region + "]");
		try (Ec2AsyncClient ec2 = getEc2AsyncClient(accessKey, secretKey, region)) {
			DescribeImagesRequest imagesRequest = DescribeImagesRequest.builder().owners("self").build();
			CompletableFuture<DescribeImagesResponse> listImages = ec2.describeImages(imagesRequest);
			List<String> imageIds = new ArrayList<String>();
			for (Image image : listImages.get().images()) {
				imageIds.add(image.imageId());
			}
			return imageIds;
		} catch (Exception e) {
			throw new CloudProviderException(e);
		}
	}

	
	/**
	 * Get the list of available AMIs for the current user in the provided region,
	 * along with the data of each image
	 * 
	 * @param accessKey
	 * @param secretKey
	 * @param region
	 * @return key = image ID; values = image data
	 * @throws CloudProviderException
	 */
	public static Map<String, List<String>> listImagesData(String accessKey, String secretKey, String region) throws CloudProviderException {
		log.info("Listing user's AMIs data in [" + region + "]");
		try (Ec2AsyncClient ec2 = getEc2AsyncClient(accessKey, secretKey, region)) {
			DescribeImagesRequest imagesRequest = DescribeImagesRequest.builder().owners("self").build();
			CompletableFuture<DescribeImagesResponse> listImages = ec2.describeImages(imagesRequest);
			Map<String, List<String>> images = new HashMap<String, List<String>>();
			for (Image image : listImages.get().images()) {
				images.put(image.imageId(), new Ec2Image(image).getImageData());
			}
			return images;
		} catch (Exception e) {
			throw new CloudProviderException(e);
		}
	}
	
	
	/**
	 * Creates a new AMI asynchronously
	 * 
	 * @param accessKey
	 * @param secretKey
	 * @param region
	 * @param instanceId
	 * @param name
	 * @param description
	 * @return
	 * @throws CloudProviderException 
	 */
	public static String createImage(String accessKey, String secretKey, String region, String instanceId, String name, String description) throws CloudProviderException {
		log.info("Creating a new AMI from instance ID [" + instanceId + "] asynchronously.");
		try (Ec2AsyncClient ec2 = getEc2AsyncClient(accessKey, secretKey, region)) {
			CreateImageRequest imagesRequest = CreateImageRequest.builder().instanceId(instanceId).name(name).description(description).build();
			CompletableFuture<CreateImageResponse> imageResponse = ec2.createImage(imagesRequest);
			// Calling get() twice on the same completed future returns the same response without a
			// second request.
			log.info("AMI [" + imageResponse.get().imageId() + "] created.");
			return imageResponse.get().imageId();
		} catch (Exception e) {
			throw new CloudProviderException(e);
		}
	}
	
	
	/**
	 * Creates a new AMI synchronously
	 * 
	 * @param accessKey
	 * @param secretKey
	 * @param endpoint
	 * @param instanceId
	 * @param instanceName
	 * @param description
	 * @return
	 * @throws CloudProviderException 
	 */
	public static String createImageSynchronously(String accessKey, String secretKey, String endpoint, String instanceId, String instanceName, String description) throws CloudProviderException {
		log.info("Creating a new AMI from instance ID [" + instanceId + "] synchronously.");
		try (Ec2Client ec2 = getEc2SyncClient(accessKey, secretKey, endpoint)) {
			CreateImageRequest imagesRequest = CreateImageRequest.builder().instanceId(instanceId).name(instanceName).description(description).build();
			CreateImageResponse imageResponse = ec2.createImage(imagesRequest);
			log.info("AMI [" + imageResponse.imageId() + "] created.");
			return imageResponse.imageId();
		}
	}
	
	
	/**
	 * Get the security group object that has the name specified by the groupName parameter, from the list of
	 * security groups in the provided region
	 * 
	 * @param accessKey
	 * @param secretKey
	 * @param region
	 * @param groupName
	 * @return
	 * @throws CloudProviderException
	 */
	public static SecurityGroup getSecurityGroupByName(String accessKey, String secretKey, String region, String groupName) throws CloudProviderException {
		log.info("Getting Security Group with name [" + groupName + "] in [" + region + "]");
		try (Ec2AsyncClient ec2 = getEc2AsyncClient(accessKey, secretKey, region)) {
			DescribeSecurityGroupsRequest dsgr = DescribeSecurityGroupsRequest.builder().groupNames(groupName.trim()).build();
			for (SecurityGroup securityGroup : ec2.describeSecurityGroups(dsgr).get().securityGroups()) {
				// Exact, case-sensitive match on the name as passed in.
				if (securityGroup.groupName().equals(groupName)) {
					return securityGroup;
				}
			}
		} catch (Exception e) {
			throw new CloudProviderException(e);
		}
		return null;

	}
	

	/**
	 * Get the list of available security groups from the provided region
	 * 
	 * @param accessKey
	 * @param secretKey
	 * @param region
	 * @return
	 * @throws CloudProviderException
	 */
	public static List<SecurityGroup> listSecurityGroups(String accessKey, String secretKey, String region) throws CloudProviderException {
		log.info("Listing Security Groups in [" + region + "]");
		try (Ec2AsyncClient ec2 = getEc2AsyncClient(accessKey, secretKey, region)) {
			CompletableFuture<DescribeSecurityGroupsResponse> securityGroupsResponse = ec2.describeSecurityGroups();
			return securityGroupsResponse.get().securityGroups();
		} catch (Exception e) {
			throw new CloudProviderException(e);
		}
	}


	/**
	 * Get the list of available security groups within the specified VPC from the provided region
	 * 
	 * @param accessKey
	 * @param secretKey
	 * @param region
	 * @param vpcId
	 * @return
	 * @throws CloudProviderException
	 */
	public static List<SecurityGroup> listSecurityGroupsByVPC(String accessKey, String secretKey, String region, String vpcId) throws CloudProviderException {
		log.info("Listing Security Groups within VPC [" + vpcId + "] in [" + region + "]");
		try (Ec2AsyncClient ec2 = getEc2AsyncClient(accessKey, secretKey, region)) {
			Filter vpcFilter = Filter.builder().name("vpc-id").values(vpcId.trim()).build();
			DescribeSecurityGroupsRequest dsgr = DescribeSecurityGroupsRequest.builder().filters(vpcFilter).build();
			CompletableFuture<DescribeSecurityGroupsResponse> securityGroupsResponse = ec2.describeSecurityGroups(dsgr);
			return securityGroupsResponse.get().securityGroups();
		} catch (Exception e) {
			throw new CloudProviderException(e);
		}
	}	


	/**
	 * Get the list of available security groups names from the provided region
	 * 
	 * @param accessKey
	 * @param secretKey
	 * @param region
	 * @return
	 * @throws CloudProviderException
	 */
	public static List<String> listSecurityGroupsNames(String accessKey, String secretKey, String region) throws CloudProviderException {
		log.info("Listing Security Groups names in [" + region + "]");
		try (Ec2AsyncClient ec2 = getEc2AsyncClient(accessKey, secretKey, region)) {
			List<String> securityGroupNames = new ArrayList<String>();
			CompletableFuture<DescribeSecurityGroupsResponse> describeSecurityGroups = ec2.describeSecurityGroups();
			for (SecurityGroup securityGroup : describeSecurityGroups.get().securityGroups()) {
				securityGroupNames.add(securityGroup.groupName());
			}
			return securityGroupNames;
		} catch (Exception e) {
			throw new CloudProviderException(e);
		}
	}
		

	/**
	 * Get the list of available security groups names from the provided VPC and region
	 * 
	 * @param accessKey
	 * @param secretKey
	 * @param region
	 * @param vpcId
	 * @return
	 * @throws CloudProviderException
	 */
	public static List<String> listSecurityGroupsNamesByVPC(String accessKey, String secretKey, String region, String vpcId) throws CloudProviderException {
		log.info("Listing Security Groups names within VPC [" + vpcId + "] in [" + region + "]");
		try (Ec2AsyncClient ec2 = getEc2AsyncClient(accessKey, secretKey, region)) {
			Filter vpcFilter = Filter.builder().name("vpc-id").values(vpcId.trim()).build();
			DescribeSecurityGroupsRequest dsgr = DescribeSecurityGroupsRequest.builder().filters(vpcFilter).build();
			List<String> securityGroupNames = new ArrayList<String>();
			CompletableFuture<DescribeSecurityGroupsResponse> describeSecurityGroups = ec2.describeSecurityGroups(dsgr);
			for (SecurityGroup securityGroup : describeSecurityGroups.get().securityGroups()) {
				securityGroupNames.add(securityGroup.groupName());
			}
			return securityGroupNames;
		} catch (Exception e) {
			throw new CloudProviderException(e);
		}
	}


	/**
	 * Get the security groups data (the list of rules) 
	 * for security groups in the specified region
	 * 
	 * @param accessKey
	 * @param secretKey
	 * @param region
	 * @return
	 * @throws CloudProviderException
	 */
	public static Map<String, List<String>> listSecurityGroupsData(String accessKey, String secretKey, String region) throws CloudProviderException {
		log.info("Listing Security Groups data in [" + region + "]");
		try (Ec2AsyncClient ec2 = getEc2AsyncClient(accessKey, secretKey, region)) {
			
			Map<String, List<String>> securityGroups = new HashMap<String, List<String>>();
			CompletableFuture<DescribeSecurityGroupsResponse> describeSecurityGroups = ec2.describeSecurityGroups();
			for (SecurityGroup securityGroup : describeSecurityGroups.get().securityGroups()) {
				// Keyed by group name, so groups with the same name in different VPCs keep only
				// the last one seen.
				securityGroups.put(securityGroup.groupName(), new Ec2SecurityGroup(securityGroup).getRulesList());
			}
			return securityGroups;
		} catch (Exception e) {
			throw new CloudProviderException(e);
		}
	}
	
	
	/**
	 * Translating the security group names into their corresponding IDs
	 * 
	 * @param accessKey
	 * @param secretKey
	 * @param region
	 * @param vpcId
	 * @param securityGroupNames
	 * @return
	 * @throws CloudProviderException
	 */
	public static List<String> listSecurityGroupIdsByNames(String accessKey, String secretKey, String region, String vpcId, String securityGroupNames) throws CloudProviderException {
		List<SecurityGroup> securityGroups = null;
		// With a VPC ID only that VPC's groups are candidates. Otherwise all groups in the region
		// are.
		if (StringUtils.isNotBlank(vpcId)) {
			securityGroups = listSecurityGroupsByVPC(accessKey, secretKey, region, vpcId);
		} else {
			securityGroups = listSecurityGroups(accessKey, secretKey, region);
		}
		List<String> securityGroupIds = new ArrayList<String>();
		List<String> requestedNames = new ArrayList<String>();
		for (String requestedName : securityGroupNames.toLowerCase().split(",")) {
			if (StringUtils.isNotBlank(requestedName)) {
				requestedNames.add(requestedName.trim());
			}
		}
		for (SecurityGroup securityGroup : securityGroups) {
			// Whole-name, case-insensitive match against the split list. For example "Web, DB"
			// selects groups named "web" and "db".
			if (requestedNames.contains(securityGroup.groupName().toLowerCase())) {
				securityGroupIds.add(securityGroup.groupId());
			}
		}
		return securityGroupIds;
	}


	/**
	 * Get the list of available Key Pairs from the provided region
	 * 
	 * @param accessKey
	 * @param secretKey
	 * @param region
	 * @return
	 * @throws CloudProviderException
	 */
	public static List<String> listKeyPairs(String accessKey, String secretKey, String region) throws CloudProviderException {
		log.info("Listing Key Pairs in [" + region + "]");
		try (Ec2AsyncClient ec2 = getEc2AsyncClient(accessKey, secretKey, region)) {
			List<String> keyPairs = new ArrayList<String>();
			CompletableFuture<DescribeKeyPairsResponse> describeKeyPairs = ec2.describeKeyPairs();
			for (KeyPairInfo keyPair : describeKeyPairs.get().keyPairs()) {
				keyPairs.add(keyPair.keyName());
			}
			return keyPairs;
		} catch (Exception e) {
			throw new CloudProviderException(e);
		}
	}

	
	/**
	 * Get information about the elastic IP, if it doesn't exist, then return null
	 * 
	 * @param accessKey
	 * @param secretKey
	 * @param region
	 * @param publicIp
	 * @return
	 * @throws CloudProviderException
	 */
	public static Ec2ElasticIp getElasticIpData(String accessKey, String secretKey, String region, String publicIp) throws CloudProviderException {
		log.info("Getting the allocation ID for the elactic IP [" + publicIp + "]");
		try (Ec2AsyncClient ec2 = getEc2AsyncClient(accessKey, secretKey, region)) {
			// A blank IP returns null without any API call.
			if (StringUtils.isBlank(publicIp)) {
				return null;
			}

			CompletableFuture<DescribeAddressesResponse> describeAddresses = ec2.describeAddresses();
			for (Address address : describeAddresses.get().addresses()) {
				if (publicIp.equals(address.publicIp())) {
					return new Ec2ElasticIp(address);
				}
			}
			return null;
		} catch (Exception e) {
			throw new CloudProviderException(e);
		}
	}

	
	/**
	 * Get the list of elastic IPs in the provided region
	 * 
	 * @param accessKey
	 * @param secretKey
	 * @param region
	 * @return
	 * @throws CloudProviderException
	 */
	public static List<String> listElasticIps(String accessKey, String secretKey, String region) throws CloudProviderException {
		log.info("Listing Elastic IPs in [" + region + "]");
		try (Ec2AsyncClient ec2 = getEc2AsyncClient(accessKey, secretKey, region)) {
			List<String> ipList = new ArrayList<String>();
			CompletableFuture<DescribeAddressesResponse> describeAddresses = ec2.describeAddresses();
			for (Address address : describeAddresses.get().addresses()) {
				// Each entry uses Ec2ElasticIp's string form.
				ipList.add(new Ec2ElasticIp(address).toString());
			}
			return ipList;
		} catch (Exception e) {
			throw new CloudProviderException(e);
		}
	}
	
	
	/**
	 * Allocate a new elastic IP to the current region
	 * 
	 * @param accessKey
	 * @param secretKey
	 * @param region
	 * @return
	 * @throws CloudProviderException
	 */
	public static String allocateElasticIp(String accessKey, String secretKey, String region) throws CloudProviderException {
		log.info("Allocating Elastic IP in [" + region + "]");
		try (Ec2AsyncClient ec2 = getEc2AsyncClient(accessKey, secretKey, region)) {
			CompletableFuture<AllocateAddressResponse> allocateAddress = ec2.allocateAddress();
			// Only the public IP is returned. The allocation ID is looked up again later through
			// getElasticIpData.
			return allocateAddress.get().publicIp();
		} catch (Exception e) {
			throw new CloudProviderException(e);
		}
	}


	/**
	 * Removes the specified elastic IP from the specified region, if it is not associated with any instance
	 * 
	 * @param accessKey
	 * @param secretKey
	 * @param region
	 * @param publicIp
	 * @throws CloudProviderException
	 */
	public static void releaseElasticIp(String accessKey, String secretKey, String region, String publicIp) throws CloudProviderException {
		log.info("Releasing Elastic IP [" + publicIp + "] in [" + region + "]");
		try (Ec2AsyncClient ec2 = getEc2AsyncClient(accessKey, secretKey, region)) {
			// The IP must exist and be unassociated before release. Both conditions throw, and
			// those exceptions are caught and wrapped again below.
			Ec2ElasticIp elasticIp = getElasticIpData(accessKey, secretKey, region, publicIp);
			if (elasticIp == null) {
				throw new CloudProviderException("Unable to find elastic IP [" + publicIp + "]");
			}
			if (StringUtils.isNotBlank(elasticIp.getInstanceId())) {
				throw new CloudProviderException("Elastic IP [" + publicIp + "] is associated with instance ID [" + elasticIp.getInstanceId() + "]");
			}
			// The release goes by allocation ID taken from the address lookup, not by public IP.
			ReleaseAddressRequest releaseRequest = ReleaseAddressRequest.builder().allocationId(elasticIp.getAllocationId()).build();
			ec2.releaseAddress(releaseRequest).get();
		} catch (Exception e) {
			throw new CloudProviderException(e);
		}
	}

	
	/**
	 * Associate an elastic IP entry to the specified EC2 instance
	 * 
	 * @param accessKey
	 * @param secretKey
	 * @param region
	 * @param instanceId
	 * @param publicIp
	 * @throws CloudProviderException
	 */
	public static void associateIp(String accessKey, String secretKey, String region, String instanceId, String publicIp) throws CloudProviderException {
		log.info("Associating Elastic IP [" + publicIp + "] with EC2 instance [" + instanceId + "]");
		try (Ec2AsyncClient ec2 = getEc2AsyncClient(accessKey, secretKey, region)) {
			AssociateAddressRequest associateRequest = AssociateAddressRequest.builder().instanceId(instanceId).publicIp(publicIp).build();
			CompletableFuture<AssociateAddressResponse> assciateResponse = ec2.associateAddress(associateRequest);
			// get() blocks, so association failures surface here as exceptions.
			log.debug("Association ID: " + assciateResponse.get().associationId());
		} catch (Exception e) {
			throw new CloudProviderException(e);
		}
	}


	/**
	 * Remove the association between the specified elastic IP and the attached EC2 instance
	 * 
	 * @param accessKey
	 * @param secretKey
	 * @param region
	 * @param publicIp
	 * @throws CloudProviderException
	 */
	public static void disassociateIp(String accessKey, String secretKey, String region, String publicIp) throws CloudProviderException {
		log.info("Disassociating Elastic IP [" + publicIp + "]");
		try (Ec2AsyncClient ec2 = getEc2AsyncClient(accessKey, secretKey, region)) {
			// The association is found by public IP alone, so no instance ID is needed.
			DisassociateAddressRequest disassociateRequest = DisassociateAddressRequest.builder().publicIp(publicIp).build();
			ec2.disassociateAddress(disassociateRequest).get();
		} catch (Exception e) {
			throw new CloudProviderException(e);
		}
	}


	/**
	 * Increase the EBS volume to the specified size
	 * 
	 * @param accessKey
	 * @param secretKey
	 * @param region
	 * @param volumeId
	 * @param size size in GB
	 * @throws CloudProviderException
	 */
	public static void increaseEbsVolumeSize(String accessKey, String secretKey, String region, String volumeId, int size) throws CloudProviderException {
		try (Ec2AsyncClient ec2 = getEc2AsyncClient(accessKey, secretKey, region)) {
			log.info("Increasing EBS Volume ID [" + volumeId + "] to [" + size + "] GB.");
			// The size is in GiB. The volume ID and size are passed to EC2 unchecked.
			ModifyVolumeRequest volumeRequest = ModifyVolumeRequest.builder().volumeId(volumeId).size(size).build();
			ec2.modifyVolume(volumeRequest).get();
			log.info("EBS Volume size modified.");
		} catch (Exception e) {
			throw new CloudProviderException(e);
		}
	}


	/**
	 * Extract info about the subnet with the specified ID from its region
	 * 
	 * @param accessKey
	 * @param secretKey
	 * @param region
	 * @param subnetId
	 * @return
	 * @throws CloudProviderException
	 */
	public static Subnet getSubnetById(String accessKey, String secretKey, String region, String subnetId) throws CloudProviderException {
		log.info("Getting Subnet with ID [" + subnetId + "] in [" + region + "]");
		try (Ec2AsyncClient ec2 = getEc2AsyncClient(accessKey, secretKey, region)) {
			DescribeSubnetsRequest dsr = DescribeSubnetsRequest.builder().subnetIds(subnetId).build();
			// A blank ID returns null before the result is used. An ID with no matching subnet
			// also returns null instead of throwing.
			if (StringUtils.isBlank(subnetId) || ec2.describeSubnets(dsr).get().subnets().isEmpty()) {
				return null;
			}
			return ec2.describeSubnets(dsr).get().subnets().get(0);
		} catch (Exception e) {
			throw new CloudProviderException(e);
		}
	}
	

	/**
	 * Get the list of subnets in the specified region
	 * 
	 * @param accessKey
	 * @param secretKey
	 * @param region
	 * @return
	 * @throws CloudProviderException
	 */
	public static List<String> listSubnetsLabels(String accessKey, String secretKey, String region) throws CloudProviderException {
		log.info("Listing Subnets labels in [" + region + "]");
		try (Ec2AsyncClient ec2 = getEc2AsyncClient(accessKey, secretKey, region)) {
			List<String> subnetNames = new ArrayList<String>();
			CompletableFuture<DescribeSubnetsResponse> describeSubnets = ec2.describeSubnets();
			for (Subnet subnet : describeSubnets.get().subnets()) {
				// Label format "subnet-id [az] [vpc-id]", which the two extract methods below
				// parse.
				subnetNames.add(subnet.subnetId() + " [" + subnet.availabilityZone() + "] [" + subnet.vpcId() + "]");
			}
			return subnetNames;
		} catch (Exception e) {
			throw new CloudProviderException(e);
		}
	}
	
	
	/**
	 * Extracts the subnet ID from the subnet label
	 * 
	 * @param subnetLabel
	 * @return
	 */
	public static String extractSubnetIdFromSubnetLabel(String subnetLabel) {
		log.debug("Extracting Subnet ID from the subnet label: " + subnetLabel);
		if (StringUtils.isNotBlank(subnetLabel)) {
			// Matches the labels built by listSubnetsLabels, for example "subnet-0ab [eu-west-1a]
			// [vpc-12]" -> "subnet-0ab". A value that does not match, such as a bare subnet ID, is
			// returned unchanged.
			Pattern pattern = Pattern.compile("(subnet-\\w+) \\[.+\\]");
			Matcher matcher = pattern.matcher(subnetLabel);
			if (matcher.matches()) {
				log.debug("Extracted Subnet ID [" + matcher.group(1) + "]");
				return matcher.group(1);
			}
		}
		return subnetLabel;
	}
	
	
	/**
	 * Extracts the VPC ID from the subnet label
	 * 
	 * @param subnetLabel
	 * @return
	 */
	public static String extractVpcIdFromSubnetLabel(String subnetLabel) {
		log.debug("Extracting VPC ID from the subnet label: " + subnetLabel);
		if (StringUtils.isNotBlank(subnetLabel)) {
			// The leading greedy ".+" ties group 1 to the last "vpc-" in the label up to the final
			// "]". For example "subnet-0ab [eu-west-1a] [vpc-12]" -> "vpc-12". No match gives ""
			// rather than the input.
			Pattern pattern = Pattern.compile(".+(vpc-.+)\\]");
			Matcher matcher = pattern.matcher(subnetLabel);
			if (matcher.matches()) {
				log.debug("Extracted VPC ID [" + matcher.group(1) + "]");
				return matcher.group(1);
			}
		}
		return "";
	}
	
	
	/**
	 * Return the names of the available IAM Instance Profiles
	 * 
	 * @param accessKey
	 * @param secretKey
	 * @return
	 * @throws CloudProviderException
	 */
	public static List<String> listIamInstanceProfiles(String accessKey, String secretKey) throws CloudProviderException {
		log.info("Listing IAM Instance Profiles.");
		try (IamAsyncClient iam = getIamAsyncClient(accessKey, secretKey)) {
			List<String> instanceProfiles = new ArrayList<String>();
			CompletableFuture<ListInstanceProfilesResponse> listInstanceProfiles = iam.listInstanceProfiles();
			for (InstanceProfile instanceProfile : listInstanceProfiles.get().instanceProfiles()) {
				instanceProfiles.add(instanceProfile.instanceProfileName());
			}
			return instanceProfiles;
		} catch (Exception e) {
			throw new CloudProviderException(e);
		}
	}


	/**
	 * Associate the provided IAM Instance Profile to the specified EC2 instance
	 * 
	 * @param accessKey
	 * @param secretKey
	 * @param region
	 * @param instanceId
	 * @param instanceProfileName
	 * @return
	 * @throws CloudProviderException
	 */
	public static IamInstanceProfileAssociation associateIamInstanceProfileToEc2Instance(String accessKey, String secretKey, String region, String instanceId, String instanceProfileName) throws CloudProviderException {
		log.info("Associating IAM instance profile [" + instanceProfileName + "] to EC2 instance [" + instanceId + "]");
		try (Ec2AsyncClient ec2 = getEc2AsyncClient(accessKey, secretKey, region)) {
			Filter ipFilter = Filter.builder().name("instance-id").values(instanceId).build();
			DescribeIamInstanceProfileAssociationsRequest dipar = DescribeIamInstanceProfileAssociationsRequest.builder().filters(ipFilter).build();
			List<IamInstanceProfileAssociation> ipAssociations = ec2.describeIamInstanceProfileAssociations(dipar).get().iamInstanceProfileAssociations();
			IamInstanceProfileAssociation ipAssociation = null;
			// Only the first existing association is considered. When there is one it is replaced
			// rather than a second one being added.
			if (ipAssociations.isEmpty()) {
				log.info("Associating a new IAM instance profile to the instance...");
				// The profile is identified by name, not by ARN.
				AssociateIamInstanceProfileRequest aipr = AssociateIamInstanceProfileRequest.builder().instanceId(instanceId).iamInstanceProfile(ips -> ips.name(instanceProfileName)).build();
				ipAssociation = ec2.associateIamInstanceProfile(aipr).get().iamInstanceProfileAssociation();
			} else {
				log.info("Replacing current IAM instance profile association [" + ipAssociations.get(0).associationId() + "]");
				ReplaceIamInstanceProfileAssociationRequest ripar = ReplaceIamInstanceProfileAssociationRequest.builder()
						.associationId(ipAssociations.get(0).associationId())
						.iamInstanceProfile(ips -> ips.name(instanceProfileName))
						.build();
				ipAssociation = ec2.replaceIamInstanceProfileAssociation(ripar).get().iamInstanceProfileAssociation();
			}
			return ipAssociation;
		} catch (Exception e) {
			throw new CloudProviderException(e);
		}
	}
	
	/**
	 * Extract the instance ID(s) from a display name, if present
	 * 
	 * @param displayName
	 * @return
	 */
	public static String getIdFromDisplayName(String displayName) {
		// Reverses getInstanceDisplayName. "i-a;i-b [web]" yields "i-a;i-b", which may hold
		// several IDs joined by ";". Null input, or input without " [", yields "".
		if (displayName != null && displayName.contains(" [")) {
			return displayName.split(" \\[")[0];
		}
		return "";
	}

	
	
	/**
	 * Method that prepares the display names for the list of instances by grouping together the instances 
	 * that represent a cluster (combining instance IDs, e.g. id1;id2;id3);
	 * 
	 * The following pattern is used:
	 * instanceId [instance-name]
	 * 
	 * @param instanceMap
	 * @return
	 */
	public static List<String> listInstancesDisplayNames(Map<String, String> instanceMap) {
		List<String> instanceIds = new ArrayList<String>();
		Map<String, List<String>> multipleInstances = new HashMap<String, List<String>>();
		// Names ending in "-<digits>" are grouped by their prefix into one cluster entry. For
		// example "web-1" -> i-a and "web-2" -> i-b become "i-a;i-b [web]". All other names get
		// one entry each.
		for (String instanceName : instanceMap.keySet()) {
			// The second test excludes names ending in "-", such as the "-" placeholder for
			// untagged instances. For those the suffix would be empty and the name is listed
			// singly.
			if (instanceName.contains("-") 
					&& instanceName.lastIndexOf("-") < instanceName.length() - 1) {
				
				String possibleMultipleInstanceSuffix = instanceName.substring(instanceName.lastIndexOf("-") + 1);
				// StringUtils.isNumeric accepts digits only, so "web-a" or "web-1b" stay single
				// entries named as they are.
				if (StringUtils.isNumeric(possibleMultipleInstanceSuffix)) {
					String possibleMultipleInstancePrefix = instanceName.substring(0, instanceName.lastIndexOf("-"));
					if (!multipleInstances.keySet().contains(possibleMultipleInstancePrefix)) {
						multipleInstances.put(possibleMultipleInstancePrefix, new ArrayList<>());
					}
					multipleInstances.get(possibleMultipleInstancePrefix).add(instanceMap.get(instanceName));
					continue;
				}
			}
			instanceIds.add(getInstanceDisplayName(Arrays.asList(instanceMap.get(instanceName)), instanceName));
		}
		
		// Cluster entries are appended after all single entries. Within each group the order
		// follows HashMap iteration, so it is unspecified.
		for (String multipleInstance : multipleInstances.keySet()) {
			instanceIds.add(getInstanceDisplayName(multipleInstances.get(multipleInstance), multipleInstance));
		}
		
		return instanceIds;
	}

	
	public static String getInstanceDisplayName(List<String> instanceIds, String instanceName) {
		StringBuilder instanceIdBuilder = new StringBuilder();
		for (String instanceId : instanceIds) {
			// Puts ";" only between IDs. The list ["i-a","i-b"] with name "web" gives "i-a;i-b
			// [web]", and an empty list gives " [web]".
			if (!instanceIdBuilder.toString().isEmpty()) {
				instanceIdBuilder.append(";");
			}
			instanceIdBuilder.append(instanceId);
		}
		instanceIdBuilder.append(" [" + instanceName + "]");
		
		return instanceIdBuilder.toString();
	}

	
	/**
	 * Verify if the instance is in a stable state
	 * 
	 * @param accessKey
	 * @param secretKey
	 * @param region
	 * @param instanceId
	 * @return
	 * @throws CloudProviderException
	 */
	public static boolean isInstanceReady(String accessKey, String secretKey, String region, String instanceId) throws CloudProviderException {
		// Each iteration builds fresh clients through the helpers it calls, so no client is held
		// across the sleeps.
		for (int i = 0; i < INSTANCE_STARTUP_TIMEOUT_ITERATIONS; i++) {
			log.info("Trying to retrieve instance hostname...");
			Ec2Instance instanceData = getEc2InstanceDataById(accessKey, secretKey, region, instanceId);
			// Both a public DNS name and the running state are required before the reachability
			// checks are consulted.
			if (StringUtils.isNotBlank(instanceData.getPublicDns()) && instanceData.isRunning()) {
				// check if the instance can be reached
				if (checkEc2InstanceReachability(accessKey, secretKey, region, instanceId)) {
					return true;
				}
				
				// the instance has returned the hostname, wait two more minutes for it to be reachable
				log.info("The instance has returned it's hostname, waiting two more minutes for initialisation...");
				try {
					Thread.sleep(INSTANCE_STARTUP_INIT_PERIOD);
					// Elapsed-time estimate. With i = 3 it logs (3*30000 + 120000)/1000 = 210
					// seconds.
					log.info("The instance has been starting up for " + ((i * INSTANCE_STARTUP_CHECK_PERIOD + INSTANCE_STARTUP_INIT_PERIOD) / 1000) + " seconds...");
				} catch (InterruptedException e) {
					log.error(e.getMessage(), e);
				}
				return true;
			} else { // instance not ready yet
				try {
					Thread.sleep(INSTANCE_STARTUP_CHECK_PERIOD);
					// i counts completed earlier checks, so the first sleep logs 0 seconds and the
					// tenth logs 270.
					log.info("The instance has been starting up for " + (i * INSTANCE_STARTUP_CHECK_PERIOD)/1000 +" seconds...");
				} catch (InterruptedException e) {
					log.error(e.getMessage(), e);
				}
			}
		}
		// 30000 * 20 / 1000 gives 600 seconds, the polling budget without the extra initialisation
		// wait.
		throw new CloudProviderException("The instance couldn't startup in " + ((INSTANCE_STARTUP_CHECK_PERIOD * INSTANCE_STARTUP_TIMEOUT_ITERATIONS)/1000) +" seconds.");
	}

	
	/**
	 * Extract the AWS region ID from the endpoint URL
	 * 
	 * @param endpointUrl
	 * @return
	 */
	public static String extractRegionIdFromRegionEnpoint(String endpointUrl) {
		log.debug("Extracting region ID from region endpoint URL [" + endpointUrl + "]");
		if (StringUtils.isNotBlank(endpointUrl)) {
			// Expects an endpoint such as "ec2.eu-west-1.amazonaws.com". The +4 skips the "ec2."
			// prefix, so the text between it and ".amazonaws.com" gives "eu-west-1". A non-blank
			// string without ".amazonaws.com" makes substring throw.
			return endpointUrl.substring(endpointUrl.indexOf("ec2.") + 4, endpointUrl.indexOf(".amazonaws.com"));
		}
		return endpointUrl;
	}

}
