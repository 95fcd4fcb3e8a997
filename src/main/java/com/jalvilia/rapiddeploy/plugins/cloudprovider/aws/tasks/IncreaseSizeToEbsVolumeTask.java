/*
 * Grows the EBS volume of an EC2 instance to a requested size. It looks up the instance's details
 * to find its volume id and then asks AWS to resize that volume. Credentials and region come from
 * the base task.
 */
package com.jalvilia.rapiddeploy.plugins.cloudprovider.aws.tasks;

import com.jalvilia.rapiddeploy.exceptions.CloudProviderException;
import com.jalvilia.rapiddeploy.plugins.cloudprovider.aws.utils.AWSUtils;
import com.jalvilia.rapiddeploy.plugins.cloudprovider.aws.utils.dao.Ec2Instance;

import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class IncreaseSizeToEbsVolumeTask extends AbstractAwsTask {

	private static final Log log = LogFactory.getLog(IncreaseSizeToEbsVolumeTask.class);

	@Override
	protected Log getLog() {
		return log;
	}

	@Override
	public void runTask(Map<String, Object> jobParameterMap) throws Throwable {
		super.initCredentialAttributes();

		String instanceId = getValueFromScope("instanceId", "", false);
		// Defaults to -1 when no size is given. The value is sent to the resize call unchanged.
		Integer volumeSize = getValueFromScope("volumeSize", -1, false);

		// A display name containing "[" is reduced to the bare instance id first.
		if (instanceId.contains("[")) {
			instanceId = AWSUtils.getIdFromDisplayName(instanceId);
		}

		getLog().info("Increasing EBS volume size for EC2 instance [" + instanceId + "] to [" + volumeSize + "] GiB...");
		Ec2Instance ec2InstanceDao = AWSUtils.getEc2InstanceExtendedData(super.awsAccessKey, super.awsSecretKey, super.awsRegion, instanceId);
		// Stops with CloudProviderException when the instance cannot be found or has no volume id,
		// so no resize call is made.
		if (ec2InstanceDao == null || StringUtils.isBlank(ec2InstanceDao.getVolumeId())) {
			throw new CloudProviderException("EBS information for EC2 instance [" + instanceId + "] could not be retrieved.");
		}
		String volumeId = ec2InstanceDao.getVolumeId();
		getLog().info("Increasing EBS volume with ID [" + volumeId + "] to [" + volumeSize + "] GiB...");
		// Only the single volume reported by getVolumeId is resized.
		AWSUtils.increaseEbsVolumeSize(super.awsAccessKey, super.awsSecretKey, super.awsRegion, volumeId, volumeSize);
		getLog().info("Increase EBS volume size for EC2 instance operation successfully requested!");
	}
}
