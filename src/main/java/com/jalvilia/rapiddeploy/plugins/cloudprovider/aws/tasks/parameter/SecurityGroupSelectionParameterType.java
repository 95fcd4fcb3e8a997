/*
 * Suggests security group names for autocomplete, limited to the VPC of the chosen subnet when one
 * is found. getSecurityGroupNames turns the subnet parameter's label into an id, caches the result
 * per access key, secret key, region and subnet id, and refetches when any of them differs.
 * complete filters a copy of that cache by the query.
 */
package com.jalvilia.rapiddeploy.plugins.cloudprovider.aws.tasks.parameter;

import com.jalvilia.rapiddeploy.plugins.cloudprovider.aws.utils.AWSUtils;
import com.jalvilia.rapiddeploy.utilities.collections.StartWithPredicate;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Strings;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import software.amazon.awssdk.services.ec2.model.Subnet;

public class SecurityGroupSelectionParameterType extends AbstractAwsSelectionParameterType {
	private static final long serialVersionUID = 812556514927508064L;
	private static final Log log = LogFactory.getLog(SecurityGroupSelectionParameterType.class);
	private List<String> securityGroupNames;

	@Override
	public List<String> complete(String query) {
		if (log.isDebugEnabled()) {
			log.debug("complete -> query: " + query);
		}
		// Copied so that the in-place filter below leaves the cached names intact.
		List<String> securityGroupNames = new ArrayList<>(getSecurityGroupNames());
		if (StringUtils.isNotBlank(query)) {
			CollectionUtils.filter(securityGroupNames, new StartWithPredicate(query));
		}
		return securityGroupNames;
	}

	private List<String> getSecurityGroupNames() {
		String taskAccessKey = getTaskParameterValue(ACCESS_KEY_PARAMETER_NAME);
		String taskSecretKey = getTaskParameterValue(SECRET_KEY_PARAMETER_NAME);
		String taskRegionValue = getTaskParameterValue(REGION_PARAMETER_NAME);
		// Runs on every call and outside the try block, so an exception here reaches the caller
		// rather than being logged.
		String subnetId = AWSUtils.extractSubnetIdFromSubnetLabel(getTaskParameterValue(SUBNET_ID_PARAMETER_NAME));
		// Example: with the same keys and region but the subnet changed from one id to another,
		// only the fourth comparison fails and the list is rebuilt for the new subnet.
		if (securityGroupNames == null || !Strings.CS.equals(taskAccessKey, this.accessKey)
				|| !Strings.CS.equals(taskSecretKey, this.secretKey)
				|| !Strings.CS.equals(taskRegionValue, this.regionValue)
				|| !Strings.CS.equals(subnetId, this.subnetIdValue)) {
			this.accessKey = taskAccessKey;
			this.secretKey = taskSecretKey;
			this.regionValue = taskRegionValue;
			this.subnetIdValue = subnetId;
			this.securityGroupNames = new ArrayList<>();
			try {
				// Stays empty when getSubnetById returns null, which sends the lookup down the
				// region-wide branch.
				String vpcId = "";
				Subnet subnet = AWSUtils.getSubnetById(this.accessKey, this.secretKey, this.regionValue, subnetId);
				if (subnet != null) {
					vpcId = subnet.vpcId();
				}
				// A blank vpcId (no subnet found, or a subnet whose vpcId is blank) lists every
				// group in the region instead of one VPC.
				if (StringUtils.isNotBlank(vpcId)) {
					this.securityGroupNames.addAll(AWSUtils.listSecurityGroupsNamesByVPC(this.accessKey, this.secretKey, this.regionValue, vpcId));
				} else {
					this.securityGroupNames.addAll(AWSUtils.listSecurityGroupsNames(this.accessKey, this.secretKey, this.regionValue));
				}				
			} catch (Exception e) {
				log.error(e.getMessage(), e);
			}
		}
		return this.securityGroupNames;
	}
}
