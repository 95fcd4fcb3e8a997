/*
 * Base for the AWS autocomplete parameter types, which are not configurable and have no parameters
 * to update. Most subclasses read credentials, region and subnet through the PARAMETER_NAME keys
 * and store the values of their last fetch in the protected fields.
 */
package com.jalvilia.rapiddeploy.plugins.cloudprovider.aws.tasks.parameter;

import com.jalvilia.rapiddeploy.domain.task.parameter.AbstractParameterType;
import com.jalvilia.rapiddeploy.domain.task.parameter.AutocompleteParameterType;

public abstract class AbstractAwsSelectionParameterType extends AbstractParameterType implements AutocompleteParameterType {
	private static final long serialVersionUID = 5428563267770387737L;
	protected static final String ACCESS_KEY_PARAMETER_NAME = "accessKeyParameterName";
	protected static final String SECRET_KEY_PARAMETER_NAME = "secretKeyParameterName";
	protected static final String REGION_PARAMETER_NAME = "regionParameterName";
	protected static final String SUBNET_ID_PARAMETER_NAME = "subnetIdParameterName";
	/**
	 * Last access key a subclass fetched with; compared to the current task value to decide
	 * whether its cached list must be rebuilt.
	 */
	protected String accessKey;
	protected String secretKey;
	protected String regionValue;
	protected String subnetIdValue;

	@Override
	public boolean isConfigurable(){
		return false;
	}
	@Override
	public void updateParameters() {}
}
