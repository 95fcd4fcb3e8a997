/*
 * Offers autocomplete choices for image names inside one Azure compute gallery. complete copies
 * the list from getGalleryImageNames and narrows it by the query. getGalleryImageNames reads the
 * credential and gallery task parameters. It calls Azure only when nothing is cached or one of
 * those six values differs from the stored one. Lookup errors are logged, not thrown.
 */
package com.jalvilia.rapiddeploy.plugins.cloudprovider.azure.tasks.parameter;

import com.azure.resourcemanager.compute.ComputeManager;
import com.jalvilia.rapiddeploy.exceptions.RapidDeployException;
import com.jalvilia.rapiddeploy.plugins.cloudprovider.azure.utils.AzureGalleryDao;
import com.jalvilia.rapiddeploy.plugins.cloudprovider.azure.utils.AzureGalleryImageDao;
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
 * Parameter selection for Azure gallery image names
 */
public class GalleryImageSelectionParameterType extends AbstractAzureSelectionParameterType {

	private static final long serialVersionUID = 5520281266834125552L;

	private static final Log log = LogFactory.getLog(GalleryImageSelectionParameterType.class);

	/**
	 * Cached result kept across calls; null until the first lookup.
	 */
	private List<String> galleryImageNames;

	/**
	 * {@inheritDoc}
	 */
	@Override
	public List<String> complete(String query) {
		if (log.isDebugEnabled()) {
			log.debug("complete -> query: " + query);
		}

		// Copied so the in-place filter below never removes entries from the cache.
		List<String> galleryImageNames = new ArrayList<String>(getGalleryImageNames());

		// A null or blank query returns every cached name.
		if (StringUtils.isNotBlank(query)) {
			CollectionUtils.filter(galleryImageNames, new StartWithPredicate(query));
		}

		return galleryImageNames;
	}

	private List<String> getGalleryImageNames() {
		String taskAzureProfile = getTaskParameterValue(AZURE_PROFILE_PARAMETER_NAME);
		String taskSubscriptionId = getTaskParameterValue(SUBSCRIPTION_ID_PARAMETER_NAME);
		String taskApplicationId = getTaskParameterValue(APPLICATION_ID_PARAMETER_NAME);
		String taskDirectoryId = getTaskParameterValue(DIRECTORY_ID_PARAMETER_NAME);
		String taskSecretKey = getTaskParameterValue(SECRET_KEY_PARAMETER_NAME);
		String taskGalleryName = getTaskParameterValue(GALLERY_PARAMETER_NAME);

		// Strings.CS.equals is case-sensitive and null-safe, so two nulls count as unchanged;
		// changing any one input, such as only the gallery name, forces a refetch.
		if (galleryImageNames == null || !Strings.CS.equals(taskAzureProfile, azureProfile) || !Strings.CS.equals(taskSubscriptionId, subscriptionId)
				|| !Strings.CS.equals(taskApplicationId, applicationId) || !Strings.CS.equals(taskDirectoryId, directoryId)
				|| !Strings.CS.equals(taskSecretKey, secretKey) || !Strings.CS.equals(taskGalleryName, galleryName)) {
			this.azureProfile = taskAzureProfile;
			this.subscriptionId = taskSubscriptionId;
			this.applicationId = taskApplicationId;
			this.directoryId = taskDirectoryId;
			this.secretKey = taskSecretKey;
			this.galleryName = taskGalleryName;
			// Inputs and the new list are stored before calling Azure. If the lookup fails, the
			// empty or partial list stays cached and is not retried until some input changes.
			galleryImageNames = new ArrayList<String>();

			try {
				ComputeManager manager = this.buildComputeManager();

				// Without a gallery name nothing is fetched and the cached list stays empty.
				if (StringUtils.isNotBlank(galleryName)) {
					AzureGalleryDao gallery = AzureUtils.getGallery(manager, galleryName);

					for (AzureGalleryImageDao image : AzureUtils.listGalleryImages(manager, gallery)) {
						galleryImageNames.add(image.getName());
					}
				}
			} catch (RapidDeployException e) {
				log.debug(e.getMessage(), e);
			} catch (Exception e) {
				log.error(e.getMessage(), e);
			}
		}

		return galleryImageNames;
	}
}
