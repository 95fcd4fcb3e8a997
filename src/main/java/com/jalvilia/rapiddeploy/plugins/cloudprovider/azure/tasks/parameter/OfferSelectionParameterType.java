/*
 * Supplies autocomplete suggestions for an offer choice, built from the offer names that
 * AzureUtils lists for a resource group and publisher given in other task parameters. complete
 * filters a copy of a cached list by the query. getOfferNames keeps that list current by comparing
 * seven task parameter values with copies held in inherited fields; when any differs, or no list
 * exists yet, it stores the new values and fetches again through a compute manager.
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

public class OfferSelectionParameterType extends AbstractAzureSelectionParameterType {

	private static final long serialVersionUID = 5520281266834125552L;
	private static final Log log = LogFactory.getLog(OfferSelectionParameterType.class);
	/**
	 * Cached offer names, null until the first lookup.
	 */
	private List<String> offerNames;

	@Override
	public List<String> complete(String query) {
		if (log.isDebugEnabled()) {
			log.debug("complete -> query: " + query);
		}
		// The copy keeps the filter below from removing names from the cache; a blank or null
		// query returns every cached name.
		List<String> offerNames = new ArrayList<>(getOfferNames());
		if (StringUtils.isNotBlank(query)) {
			CollectionUtils.filter(offerNames, new StartWithPredicate(query));
		}
		return offerNames;
	}

	private List<String> getOfferNames() {
		String taskAzureProfile = getTaskParameterValue("azureProfileParameterName");
		String taskSubscriptionId = getTaskParameterValue("subscriptionIdParameterName");
		String taskApplicationId = getTaskParameterValue("applicationIdParameterName");
		String taskDirectoryId = getTaskParameterValue("directoryIdParameterName");
		String taskSecretKey = getTaskParameterValue("secretKeyParameterName");
		String taskResourceGroupName = getTaskParameterValue("resourceGroupParameterName");
		String taskPublisherName = getTaskParameterValue("publisherParameterName");
		// Comparison is case-sensitive and null-safe, so two unset values match and the cache is
		// reused.
		if (offerNames == null
				|| !Strings.CS.equals(taskAzureProfile, azureProfile)
				|| !Strings.CS.equals(taskSubscriptionId, subscriptionId)
				|| !Strings.CS.equals(taskApplicationId, applicationId)
				|| !Strings.CS.equals(taskDirectoryId, directoryId)
				|| !Strings.CS.equals(taskSecretKey, secretKey)
				|| !Strings.CS.equals(taskResourceGroupName, resourceGroupName)
				|| !Strings.CS.equals(taskPublisherName, publisherName)
				) {
			azureProfile = taskAzureProfile;
			subscriptionId = taskSubscriptionId;
			applicationId = taskApplicationId;
			directoryId = taskDirectoryId;
			secretKey = taskSecretKey;
			resourceGroupName = taskResourceGroupName;
			publisherName = taskPublisherName;
			// The list is emptied before the fetch, so a blank resource group or publisher, or a
			// caught exception, leaves an empty list that stays cached until a compared value
			// changes.
			offerNames = new ArrayList<>();
			try {
				ComputeManager manager = buildComputeManager();
				if(StringUtils.isNotBlank(resourceGroupName) && StringUtils.isNotBlank(publisherName)) {
					AzureResourceGroupDao resourceGroup = AzureUtils.getResourceGroup(manager, taskResourceGroupName);
					for(String offerName : AzureUtils.listOfferNames(manager, resourceGroup, publisherName)) {
						offerNames.add(offerName);
					}
				}
			} catch (RapidDeployException e) {
				log.debug(e.getMessage(), e);
			} catch (Exception e) {
				log.error(e.getMessage(), e);
			}
		}
		return offerNames;
	}

}
