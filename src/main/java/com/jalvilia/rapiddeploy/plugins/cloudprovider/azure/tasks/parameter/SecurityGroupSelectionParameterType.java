/*
 * Supplies autocomplete suggestions for a security group choice from the names of the security
 * groups listed through a compute manager, with no resource group involved. complete filters a
 * copy of the cached names by the query; getSecurityGroupNames reloads them only when no list
 * exists or one of five task parameter values differs from the copy kept in inherited fields.
 */
package com.jalvilia.rapiddeploy.plugins.cloudprovider.azure.tasks.parameter;

import com.jalvilia.rapiddeploy.plugins.cloudprovider.azure.utils.AzureSecurityGroupDao;
import com.jalvilia.rapiddeploy.plugins.cloudprovider.azure.utils.AzureUtils;
import com.jalvilia.rapiddeploy.utilities.collections.StartWithPredicate;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Strings;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SecurityGroupSelectionParameterType extends AbstractAzureSelectionParameterType {

	private static final long serialVersionUID = 5520281266834125552L;
	private static final Log log = LogFactory.getLog(SecurityGroupSelectionParameterType.class);
	/**
	 * Cached security group names, null before the first lookup.
	 */
	private List<String> securityGroupNames;

	@Override
	public List<String> complete(String query) {
		if (log.isDebugEnabled()) {
			log.debug("complete -> query: " + query);
		}
		// The copy absorbs the filter so the cache keeps every name; a blank query skips
		// filtering.
		List<String> securityGroupNames = new ArrayList<>(getSecurityGroupNames());
		if (StringUtils.isNotBlank(query)) {
			CollectionUtils.filter(securityGroupNames, new StartWithPredicate(query));
		}
		return securityGroupNames;
	}

	private List<String> getSecurityGroupNames() {
		String taskAzureProfile = getTaskParameterValue("azureProfileParameterName");
		String taskSubscriptionId = getTaskParameterValue("subscriptionIdParameterName");
		String taskApplicationId = getTaskParameterValue("applicationIdParameterName");
		String taskDirectoryId = getTaskParameterValue("directoryIdParameterName");
		String taskSecretKey = getTaskParameterValue("secretKeyParameterName");
		// Case-sensitive, null-safe comparison of the five values; for example, a changed
		// subscription forces a reload.
		if (securityGroupNames == null
				|| !Strings.CS.equals(taskAzureProfile, azureProfile)
				|| !Strings.CS.equals(taskSubscriptionId, subscriptionId)
				|| !Strings.CS.equals(taskApplicationId, applicationId)
				|| !Strings.CS.equals(taskDirectoryId, directoryId)
				|| !Strings.CS.equals(taskSecretKey, secretKey)
				) {
			azureProfile = taskAzureProfile;
			subscriptionId = taskSubscriptionId;
			applicationId = taskApplicationId;
			directoryId = taskDirectoryId;
			secretKey = taskSecretKey;
			// Reset before the call, so a thrown exception leaves an empty cached list until a
			// compared value changes.
			securityGroupNames = new ArrayList<>();
			try {
				for(AzureSecurityGroupDao securityGroup : AzureUtils.listSecurityGroups(buildComputeManager())) {
					securityGroupNames.add(securityGroup.getName());
				}
			} catch (Exception e) {
				log.error(e.getMessage(), e);
			}
		}
		return securityGroupNames;
	}

}
