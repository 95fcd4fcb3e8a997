package com.jalvilia.rapiddeploy.plugins.cloudprovider.aws.tasks;

import com.jalvilia.rapiddeploy.orchestration.core.AbstractDeploymentTask;

/**
 * Base for AWS tasks; a subclass calls initCredentialAttributes before its AWSUtils calls, which
 * take the access key, the secret key and the region (an ID such as eu-west-1 or a region label).
 */
public abstract class AbstractAwsTask extends AbstractDeploymentTask {
	protected String awsAccessKey;
	protected String awsSecretKey;
	protected String awsRegion;

	protected void initCredentialAttributes() {
		this.awsAccessKey = getValueFromScope("awsAccessKey", "", false);
		this.awsSecretKey = getValueFromScope("awsSecretKey", "", false);
		this.awsRegion = getValueFromScope("awsRegion", "", false);
	}
}
