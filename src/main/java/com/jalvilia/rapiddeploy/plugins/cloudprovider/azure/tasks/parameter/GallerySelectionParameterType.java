/*
 * Offers autocomplete choices for Azure compute gallery names, optionally limited to one resource
 * group. complete copies the list from getGalleryNames and narrows it by the query.
 * getGalleryNames refetches only when nothing is cached, a credential has changed or the resource
 * group value has changed. It resolves the group if one is given. It then lists galleries either
 * in that group or through the overload that takes no group.
 */
package com.jalvilia.rapiddeploy.plugins.cloudprovider.azure.tasks.parameter;

import com.azure.resourcemanager.compute.ComputeManager;
import com.jalvilia.rapiddeploy.exceptions.RapidDeployException;
import com.jalvilia.rapiddeploy.plugins.cloudprovider.azure.utils.AzureGalleryDao;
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

/**
 * Parameter selection for Azure gallery names
 */
public class GallerySelectionParameterType extends AbstractAzureSelectionParameterType {

	private static final long serialVersionUID = 5520281266834125552L;

	private static final Log log = LogFactory.getLog(GallerySelectionParameterType.class);

	/**
	 * Cached gallery names kept across calls; null until the first lookup.
	 */
	private List<String> galleryNames;

	/**
	 * {@inheritDoc}
	 */
	@Override
	public List<String> complete(String query) {
		if (log.isDebugEnabled()) {
			log.debug("complete -> query: " + query);
		}

		// Copied so the in-place filter below leaves the cache intact.
		List<String> galleryNames = new ArrayList<String>(getGalleryNames());

		if (StringUtils.isNotBlank(query)) {
			CollectionUtils.filter(galleryNames, new StartWithPredicate(query));
		}

		return galleryNames;
	}

	private List<String> getGalleryNames() {
		String taskAzureProfile = getTaskParameterValue(AZURE_PROFILE_PARAMETER_NAME);
		String taskSubscriptionId = getTaskParameterValue(SUBSCRIPTION_ID_PARAMETER_NAME);
		String taskApplicationId = getTaskParameterValue(APPLICATION_ID_PARAMETER_NAME);
		String taskDirectoryId = getTaskParameterValue(DIRECTORY_ID_PARAMETER_NAME);
		String taskSecretKey = getTaskParameterValue(SECRET_KEY_PARAMETER_NAME);
		String taskResourceGroupName = getTaskParameterValue(RESOURCE_GROUP_PARAMETER_NAME);

		// Compares five credentials plus the resource group, case-sensitively and null-safely;
		// switching the group from blank to a name forces a refetch.
		if (galleryNames == null || !Strings.CS.equals(taskAzureProfile, azureProfile) || !Strings.CS.equals(taskSubscriptionId, subscriptionId)
				|| !Strings.CS.equals(taskApplicationId, applicationId) || !Strings.CS.equals(taskDirectoryId, directoryId)
				|| !Strings.CS.equals(taskSecretKey, secretKey) || !Strings.CS.equals(taskResourceGroupName, resourceGroupName)) {
			this.azureProfile = taskAzureProfile;
			this.subscriptionId = taskSubscriptionId;
			this.applicationId = taskApplicationId;
			this.directoryId = taskDirectoryId;
			this.secretKey = taskSecretKey;
			this.resourceGroupName = taskResourceGroupName;
			// Inputs and the empty list are stored before calling Azure, so a failure leaves them
			// cached until some input changes.
			galleryNames = new ArrayList<String>();

			try {
				ComputeManager manager = this.buildComputeManager();

				// Stays null when the group is blank or its lookup fails; the listing below
				// depends on that.
				AzureResourceGroupDao resourceGroup = null;

				try {
					if (StringUtils.isNotBlank(resourceGroupName)) {
						resourceGroup = AzureUtils.getResourceGroup(manager, resourceGroupName);
					}
				} catch (RapidDeployException e) {
					log.debug(e.getMessage(), e);
				}

				// For example, a blank group uses the no-group overload, and a resolved group
				// "rg1" lists only galleries in "rg1".
				List<AzureGalleryDao> galleries = (resourceGroup != null) ? AzureUtils.listGalleries(manager, resourceGroup) : AzureUtils.listGalleries(manager);

				for (AzureGalleryDao gallery : galleries) {
					galleryNames.add(gallery.getName());
				}
			} catch (Exception e) {
				log.error(e.getMessage(), e);
			}
		}

		return galleryNames;
	}
}
