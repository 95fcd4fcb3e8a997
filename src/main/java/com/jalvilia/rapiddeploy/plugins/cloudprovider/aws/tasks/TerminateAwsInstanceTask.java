/*
 * Terminates an EC2 instance with AWSUtils.terminateInstance, using the superclass credential
 * fields and an instance id from the job scope; only a value containing '[' is converted by
 * getIdFromDisplayName, others are sent unchanged.
 */
package com.jalvilia.rapiddeploy.plugins.cloudprovider.aws.tasks;

import com.jalvilia.rapiddeploy.plugins.cloudprovider.aws.utils.AWSUtils;

import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class TerminateAwsInstanceTask extends AbstractAwsTask {
	private static final Log log = LogFactory.getLog(TerminateAwsInstanceTask.class);
	@Override
	protected Log getLog() {
		return log;
	}
	@Override
	public void runTask(Map<String, Object> jobParameterMap) throws Throwable {
		// Precedes the terminate call, which takes awsAccessKey, awsSecretKey and awsRegion from
		// the superclass.
		super.initCredentialAttributes();
		String instanceId = getValueFromScope("instanceId", "", false);
		if (instanceId.contains("[")) {//instance id is the label
			instanceId = AWSUtils.getIdFromDisplayName(instanceId);
		}
		getLog().info("Terminating instance [" + instanceId + "] ...");
		AWSUtils.terminateInstance(super.awsAccessKey, super.awsSecretKey, super.awsRegion, instanceId);
		getLog().info("Terminate instance operation successfully requested!");
	}
}
