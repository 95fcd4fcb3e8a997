/*
 * Offers autocomplete choices for custom virtual machine image names. complete copies the list
 * from getImageNames and narrows it by the query. getImageNames calls
 * AzureUtils.listVMCustomImages only when nothing is cached or one of the five credential values
 * differs from the stored one. No resource group or gallery input is used.
 */
package com.jalvilia.rapiddeploy.plugins.cloudprovider.azure.tasks.parameter;

import com.azure.resourcemanager.compute.ComputeManager;
import com.jalvilia.rapiddeploy.plugins.cloudprovider.azure.utils.AzureImageDao;
import com.jalvilia.rapiddeploy.plugins.cloudprovider.azure.utils.AzureUtils;
import com.jalvilia.rapiddeploy.utilities.collections.StartWithPredicate;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Strings;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Parameter selection for Azure image names
 */
public class ImageSelectionParameterType extends AbstractAzureSelectionParameterType {

	private static final long serialVersionUID = 5520281266834125552L;

	private static final Log log = LogFactory.getLog(ImageSelectionParameterType.class);

	/**
	 * Cached image names kept across calls; null until the first lookup.
	 */
	private List<String> imageNames;

	/**
	 * {@inheritDoc}
	 */
	@Override
	public List<String> complete(String query) {
		if (log.isDebugEnabled()) {
			log.debug("complete -> query: " + query);
		}

		// Copied so the in-place filter below leaves the cache intact.
		List<String> imageNames = new ArrayList<String>(getImageNames());

		// A null or blank query returns every cached name.
		if (StringUtils.isNotBlank(query)) {
			CollectionUtils.filter(imageNames, new StartWithPredicate(query));
		}

		return imageNames;
	}

	private List<String> getImageNames() {
		String taskAzureProfile = getTaskParameterValue(AZURE_PROFILE_PARAMETER_NAME);
		String taskSubscriptionId = getTaskParameterValue(SUBSCRIPTION_ID_PARAMETER_NAME);
		String taskApplicationId = getTaskParameterValue(APPLICATION_ID_PARAMETER_NAME);
		String taskDirectoryId = getTaskParameterValue(DIRECTORY_ID_PARAMETER_NAME);
		String taskSecretKey = getTaskParameterValue(SECRET_KEY_PARAMETER_NAME);

		// Only the five credential values decide whether to refetch; the comparison is
		// case-sensitive and null-safe.
		if (imageNames == null || !Strings.CS.equals(taskAzureProfile, azureProfile) || !Strings.CS.equals(taskSubscriptionId, subscriptionId)
				|| !Strings.CS.equals(taskApplicationId, applicationId) || !Strings.CS.equals(taskDirectoryId, directoryId)
				|| !Strings.CS.equals(taskSecretKey, secretKey)) {
			this.azureProfile = taskAzureProfile;
			this.subscriptionId = taskSubscriptionId;
			this.applicationId = taskApplicationId;
			this.directoryId = taskDirectoryId;
			this.secretKey = taskSecretKey;
			// The stored inputs and empty list are set before calling Azure, so a failed fetch
			// stays cached until a credential changes.
			this.imageNames = new ArrayList<String>();

			try {
				ComputeManager manager = this.buildComputeManager();
				for (AzureImageDao image : AzureUtils.listVMCustomImages(manager)) {
					this.imageNames.add(image.getName());
				}
			} catch (Exception e) {
				// Every failure is logged as an error and swallowed; callers then see whatever
				// names were collected.
				log.error(e.getMessage(), e);
			}
		}

		return imageNames;
	}
}
