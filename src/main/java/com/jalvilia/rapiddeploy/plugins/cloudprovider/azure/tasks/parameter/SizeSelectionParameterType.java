/*
 * Supplies autocomplete suggestions for an instance size choice, listing size names either for the
 * resource group named in a task parameter or, when that is blank, the default set. complete
 * filters a copy of the cached names by the query, and getSizeNames reloads them only when no list
 * exists or when one of six task parameter values differs from the copy kept in inherited fields.
 */
package com.jalvilia.rapiddeploy.plugins.cloudprovider.azure.tasks.parameter;

import com.azure.resourcemanager.compute.ComputeManager;
import com.jalvilia.rapiddeploy.plugins.cloudprovider.azure.utils.AzureSizeDao;
import com.jalvilia.rapiddeploy.plugins.cloudprovider.azure.utils.AzureUtils;
import com.jalvilia.rapiddeploy.utilities.collections.StartWithPredicate;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Strings;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SizeSelectionParameterType extends AbstractAzureSelectionParameterType {

	
	private static final long serialVersionUID = 5520281266834125552L;
	private static final Log log = LogFactory.getLog(SizeSelectionParameterType.class);
	/**
	 * Cached size names, null before the first lookup.
	 */
	private List<String> sizeNames;

	@Override
	public List<String> complete(String query) {
		if (log.isDebugEnabled()) {
			log.debug("complete -> query: " + query);
		}
		// Filtering a copy keeps the cache whole; a blank or null query returns all sizes.
		List<String> sizeNames = new ArrayList<>(getSizeNames());
		if (StringUtils.isNotBlank(query)) {
			CollectionUtils.filter(sizeNames, new StartWithPredicate(query));
		}
		return sizeNames;
	}

	private List<String> getSizeNames() {
		String taskAzureProfile = getTaskParameterValue("azureProfileParameterName");
		String taskSubscriptionId = getTaskParameterValue("subscriptionIdParameterName");
		String taskApplicationId = getTaskParameterValue("applicationIdParameterName");
		String taskDirectoryId = getTaskParameterValue("directoryIdParameterName");
		String taskSecretKey = getTaskParameterValue("secretKeyParameterName");
		String taskResourceGroupName = getTaskParameterValue("resourceGroupParameterName");
		// Case-sensitive, null-safe comparison; clearing the resource group counts as a change and
		// switches the next load to the default sizes.
		if (sizeNames == null
				|| !Strings.CS.equals(taskAzureProfile, azureProfile)
				|| !Strings.CS.equals(taskSubscriptionId, subscriptionId)
				|| !Strings.CS.equals(taskApplicationId, applicationId)
				|| !Strings.CS.equals(taskDirectoryId, directoryId)
				|| !Strings.CS.equals(taskSecretKey, secretKey)
				|| !Strings.CS.equals(taskResourceGroupName, resourceGroupName)
				) {
			azureProfile = taskAzureProfile;
			subscriptionId = taskSubscriptionId;
			applicationId = taskApplicationId;
			directoryId = taskDirectoryId;
			secretKey = taskSecretKey;
			resourceGroupName = taskResourceGroupName;
			// Reset before loading, so a caught exception leaves an empty list cached until a
			// compared value changes; every exception here is logged at error.
			sizeNames = new ArrayList<>();
			try {
				ComputeManager manager = buildComputeManager();
				Collection<AzureSizeDao> sizes = new ArrayList<>();
				// Blank means null, empty or whitespace only, each of which takes the default
				// branch.
				if(StringUtils.isNotBlank(resourceGroupName)) {
					sizes = AzureUtils.listCloudInstanceSizes(manager, AzureUtils.getResourceGroup(manager, resourceGroupName));
				} else {
					// No resource group selected: fall back to the default sizes.
					sizes = AzureUtils.listDefaultCloudInstanceSizes(manager);
				}
				for(AzureSizeDao size : sizes) {
					sizeNames.add(size.getName());
				}
			} catch (Exception e) {
				log.error(e.getMessage(), e);
			}
		}
		return sizeNames;
	}
	
}
