/*
 * Starts an EC2 instance through AWSUtils, using credential fields held by the superclass and an
 * instance id read from the job scope. The asynchronousJob value defaults to true and picks
 * between a plain start request and a synchronous start followed by isInstanceReady.
 */
package com.jalvilia.rapiddeploy.plugins.cloudprovider.aws.tasks;

import com.jalvilia.rapiddeploy.plugins.cloudprovider.aws.utils.AWSUtils;

import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class StartAwsInstanceTask extends AbstractAwsTask {
	private static final Log log = LogFactory.getLog(StartAwsInstanceTask.class);
	@Override
	protected Log getLog() {
		return log;
	}
	@Override
	public void runTask(Map<String, Object> jobParameterMap) throws Throwable {
		// Runs before any AWSUtils call below, each of which takes awsAccessKey, awsSecretKey and
		// awsRegion from the superclass.
		super.initCredentialAttributes();
		String instanceId = getValueFromScope("instanceId", "", false);
		Boolean asynchronousJob = getValueFromScope("asynchronousJob", true, true);
		// Only a value containing '[' goes through getIdFromDisplayName; any other value is sent
		// to AWS as given.
		if (instanceId.contains("[")) {//instance id is the label
			instanceId = AWSUtils.getIdFromDisplayName(instanceId);
		}
		getLog().info("Starting instance [" + instanceId + "] ...");
		if (asynchronousJob.booleanValue()) {
            AWSUtils.startInstance(super.awsAccessKey, super.awsSecretKey, super.awsRegion, instanceId);
		} else {
			// The synchronous branch then calls isInstanceReady with the same four arguments
			// before the final log line.
			AWSUtils.startInstanceSynchronously(super.awsAccessKey, super.awsSecretKey, super.awsRegion, instanceId);
			AWSUtils.isInstanceReady(super.awsAccessKey, super.awsSecretKey, super.awsRegion, instanceId);
		}
		getLog().info("Start instance operation successfully requested!");
	}
}
