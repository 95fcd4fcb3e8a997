/*
 * Launches an EC2 instance from an image and can publish the new instance id to a job parameter.
 * Before launching, it maps an old instance type name to its current one, resolves the subnet's
 * VPC, and turns security group names into ids within that VPC. Credentials come from the base
 * task.
 */
package com.jalvilia.rapiddeploy.plugins.cloudprovider.aws.tasks;

import com.jalvilia.rapiddeploy.plugins.cloudprovider.aws.utils.AWSUtils;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import software.amazon.awssdk.services.ec2.model.Subnet;

public class CreateAwsInstanceTask extends AbstractAwsTask {

	private static final Log log = LogFactory.getLog(CreateAwsInstanceTask.class);

	@Override
	protected Log getLog() {
		return log;
	}

	@Override
	public void runTask(Map<String, Object> jobParameterMap) throws Throwable {
		super.initCredentialAttributes();

		String imageId = getValueFromScope("imageId", "", false);
		String instanceType = getValueFromScope("instanceType", "", false);
		String keyName = getValueFromScope("keyName", "", false);
		String subnetLabel = getValueFromScope("subnetId", "", true);
		String securityGroupNames = getValueFromScope("securityGroups", "", false);
		String instanceName = getValueFromScope("instanceName", "", false);
		String userData = getValueFromScope("userData", "", true);
		Boolean asynchronousJob = getValueFromScope("asynchronousJob", true, true);

		// When the lookup finds no mapping for the type, the value is kept unchanged. When it
		// finds one, the mapped name replaces it.
		if (StringUtils.isNotBlank(AWSUtils.getInstanceTypeByOldName(instanceType))) {
			instanceType = AWSUtils.getInstanceTypeByOldName(instanceType);
		}

		String vpcId = "";
		// The subnet id is taken from the label. The VPC id stays empty when the label gives no id
		// or the subnet is not found.
		String subnetId = AWSUtils.extractSubnetIdFromSubnetLabel(subnetLabel);
		if (StringUtils.isNotBlank(subnetId)) {
			Subnet subnet = AWSUtils.getSubnetById(super.awsAccessKey, super.awsSecretKey, super.awsRegion, subnetId);
			if (subnet != null) {
				vpcId = subnet.vpcId();
			}
		}

		getLog().info("Creating instance with parameters...");
		getLog().info("AMI ID: " + imageId);
		getLog().info("Instance type: " + instanceType);
		getLog().info("Key pair: " + keyName);
		getLog().info("VPC ID: " + vpcId);
		getLog().info("Subnet ID: " + subnetId);
		getLog().info("Security groups: " + securityGroupNames);
		getLog().info("Instance name: " + instanceName);
		getLog().info("User data: " + userData);
		getLog().info("Creating asynchronously? " + asynchronousJob);
		String outputParameter = String.valueOf(getTaskParameterAsString("outputParameter"));

		// Security group names are resolved against the VPC found above, which is still empty when
		// no subnet was given. This lookup must come after the subnet step because it depends on
		// vpcId.
		List<String> securityGroupIds = AWSUtils.listSecurityGroupIdsByNames(super.awsAccessKey, super.awsSecretKey, super.awsRegion, vpcId, securityGroupNames);

		String instanceId = null;
		// asynchronousJob defaults to true, so the task normally returns the id without waiting.
		// Setting it to false uses the call that waits.
		if (asynchronousJob) {
			instanceId = AWSUtils.createInstance(super.awsAccessKey, super.awsSecretKey, super.awsRegion, imageId, instanceType, keyName, securityGroupIds, subnetId, instanceName, userData);
		} else {
			instanceId = AWSUtils.createInstanceSynchronously(super.awsAccessKey, super.awsSecretKey, super.awsRegion, imageId, instanceType, keyName, securityGroupIds, subnetId, instanceName, userData);
		}
		getLog().info("Create instance operation successfully requested, instance created with ID: " + instanceId);

		// The new instance id goes into the job parameters under the configured name, so later
		// tasks can read it.
		if (StringUtils.isNotBlank(outputParameter)) {
			getJobParams().put(outputParameter, instanceId);
		}
	}

	@Override
	public List<String> getParamsIgnoredInReplacement() {
		return Arrays.asList("outputParameter");
	}
}
