/*
 * Creates an Amazon Machine Image from an EC2 instance and can store the new image id in a job
 * parameter for later tasks. Credentials and region come from the base task. By default it asks
 * for the image and returns without waiting, and it waits only when asynchronousJob is false.
 */
package com.jalvilia.rapiddeploy.plugins.cloudprovider.aws.tasks;

import com.jalvilia.rapiddeploy.plugins.cloudprovider.aws.utils.AWSUtils;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class CreateAwsImageTask extends AbstractAwsTask {

	private static final Log log = LogFactory.getLog(CreateAwsImageTask.class);

	@Override
	protected Log getLog() {
		return log;
	}

	@Override
	public void runTask(Map<String, Object> jobParameterMap) throws Throwable {
		super.initCredentialAttributes();

		String instanceId = getValueFromScope("instanceId", "", false);
		String imageName = getValueFromScope("imageName", "", false);
		String description = getValueFromScope("description", "", true);
		Boolean asynchronousJob = getValueFromScope("asynchronousJob", true, true);
		String outputParameter = String.valueOf(getTaskParameterAsString("outputParameter"));

		// A value containing "[" is taken as a display name and reduced to the bare instance id
		// before it is sent to AWS.
		if (instanceId.contains("[")) {
			instanceId = AWSUtils.getIdFromDisplayName(instanceId);
		}

		getLog().info("Creating AMI with parameters...");
		getLog().info("Instance ID: " + instanceId);
		getLog().info("AMI name: " + imageName);
		getLog().info("Description: " + description);

		String imageId = null;
		// asynchronousJob defaults to true, so the non-waiting call is used unless the job sets it
		// to false.
		if (asynchronousJob) {
			imageId = AWSUtils.createImage(super.awsAccessKey, super.awsSecretKey, super.awsRegion, instanceId, imageName, description);
		} else {
			imageId = AWSUtils.createImageSynchronously(super.awsAccessKey, super.awsSecretKey, super.awsRegion, instanceId, imageName, description);
		}
		getLog().info("Create AMI operation successfully requested, AMI created with ID: " + imageId);

		// The resulting image id is published under the name given by outputParameter, so later
		// steps in the job can read it.
		if (StringUtils.isNotBlank(outputParameter)) {
			getJobParams().put(outputParameter, imageId);
		}
	}

	@Override
	public List<String> getParamsIgnoredInReplacement() {
		// outputParameter is left out of value replacement, so its text is used as the job
		// parameter name exactly as configured.
		return Arrays.asList("outputParameter");
	}
}
