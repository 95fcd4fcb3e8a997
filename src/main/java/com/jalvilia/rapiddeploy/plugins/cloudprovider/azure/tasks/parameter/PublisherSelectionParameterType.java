/*
 * Supplies autocomplete suggestions for a publisher choice, listing the publisher names AzureUtils
 * returns for the resource group named in another task parameter. complete filters a copy of the
 * cached list by the query, and getPublisherNames rebuilds that list only when there is none yet
 * or when any of six task parameter values differs from the copy stored in inherited fields.
 */
package com.jalvilia.rapiddeploy.plugins.cloudprovider.azure.tasks.parameter;

import com.azure.resourcemanager.compute.ComputeManager;
import com.jalvilia.rapiddeploy.exceptions.RapidDeployException;
import com.jalvilia.rapiddeploy.plugins.cloudprovider.azure.utils.AzureResourceGroupDao;
import com.jalvilia.rapiddeploy.plugins.cloudprovider.azure.utils.AzureUtils;
import com.jalvilia.rapiddeploy.utilities.collections.StartWithPredicate;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Strings;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class PublisherSelectionParameterType extends AbstractAzureSelectionParameterType {

	private static final long serialVersionUID = 5520281266834125552L;
	private static final Log log = LogFactory.getLog(PublisherSelectionParameterType.class);
	/**
	 * Cached publisher names, null until the first lookup.
	 */
	private List<String> publisherNames;

	@Override
	public List<String> complete(String query) {
		if (log.isDebugEnabled()) {
			log.debug("complete -> query: " + query);
		}
		// Filtering a copy leaves the cached names intact for later queries; a blank or null query
		// keeps them all.
		List<String> publisherNames = new ArrayList<>(getPublisherNames());
		if (StringUtils.isNotBlank(query)) {
			CollectionUtils.filter(publisherNames, new StartWithPredicate(query));
		}
		return publisherNames;
	}

	private List<String> getPublisherNames() {
		String taskAzureProfile = getTaskParameterValue("azureProfileParameterName");
		String taskSubscriptionId = getTaskParameterValue("subscriptionIdParameterName");
		String taskApplicationId = getTaskParameterValue("applicationIdParameterName");
		String taskDirectoryId = getTaskParameterValue("directoryIdParameterName");
		String taskSecretKey = getTaskParameterValue("secretKeyParameterName");
		String taskResourceGroupName = getTaskParameterValue("resourceGroupParameterName");
		// Case-sensitive, null-safe comparisons, and only these six values decide whether the
		// cached list is reused.
		if (publisherNames == null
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
			// Reset before fetching: with a blank resource group, or when an exception is caught,
			// the empty list is cached until one of the six values changes.
			publisherNames = new ArrayList<>();
			try {
				ComputeManager manager = buildComputeManager();
				if(StringUtils.isNotBlank(resourceGroupName)) {
					AzureResourceGroupDao resourceGroup = AzureUtils.getResourceGroup(manager, resourceGroupName);
					for(String publisherName : AzureUtils.listPublisherNames(manager, resourceGroup)) {
						publisherNames.add(publisherName);
					}
				}
			} catch (RapidDeployException e) {
				log.debug(e.getMessage(), e);
			} catch (Exception e) {
				log.error(e.getMessage(), e);
			}
		}
		return publisherNames;
	}

}
