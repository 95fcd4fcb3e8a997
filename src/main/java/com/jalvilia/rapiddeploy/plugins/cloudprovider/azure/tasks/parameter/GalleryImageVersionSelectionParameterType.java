/*
 * Offers autocomplete choices for the versions of one image in an Azure compute gallery. complete
 * copies the list from getGalleryImageVersions and narrows it by the query.
 * getGalleryImageVersions reads the credential, gallery and image parameters. It refetches only
 * when nothing is cached or one of those seven values has changed. It resolves the gallery, then
 * the image within it, then lists that image's versions. Failures are logged, not thrown.
 */
package com.jalvilia.rapiddeploy.plugins.cloudprovider.azure.tasks.parameter;

import com.azure.resourcemanager.compute.ComputeManager;
import com.jalvilia.rapiddeploy.exceptions.RapidDeployException;
import com.jalvilia.rapiddeploy.plugins.cloudprovider.azure.utils.AzureGalleryDao;
import com.jalvilia.rapiddeploy.plugins.cloudprovider.azure.utils.AzureGalleryImageDao;
import com.jalvilia.rapiddeploy.plugins.cloudprovider.azure.utils.AzureGalleryImageVersionDao;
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
 * Parameter selection for Azure gallery image versions
 */
public class GalleryImageVersionSelectionParameterType extends AbstractAzureSelectionParameterType {

	private static final long serialVersionUID = 5520281266834125552L;

	private static final Log log = LogFactory.getLog(GalleryImageVersionSelectionParameterType.class);

	/**
	 * Cached version names kept across calls; null until the first lookup.
	 */
	private List<String> galleryImageVersions;

	/**
	 * {@inheritDoc}
	 */
	@Override
	public List<String> complete(String query) {
		if (log.isDebugEnabled()) {
			log.debug("complete -> query: " + query);
		}

		// Copied so the in-place filter below leaves the cache intact.
		List<String> galleryImageVersions = new ArrayList<String>(getGalleryImageVersions());

		// A null or blank query returns every cached version.
		if (StringUtils.isNotBlank(query)) {
			CollectionUtils.filter(galleryImageVersions, new StartWithPredicate(query));
		}

		return galleryImageVersions;
	}

	private List<String> getGalleryImageVersions() {

		String taskAzureProfile = getTaskParameterValue(AZURE_PROFILE_PARAMETER_NAME);
		String taskSubscriptionId = getTaskParameterValue(SUBSCRIPTION_ID_PARAMETER_NAME);
		String taskApplicationId = getTaskParameterValue(APPLICATION_ID_PARAMETER_NAME);
		String taskDirectoryId = getTaskParameterValue(DIRECTORY_ID_PARAMETER_NAME);
		String taskSecretKey = getTaskParameterValue(SECRET_KEY_PARAMETER_NAME);
		String taskGalleryName = getTaskParameterValue(GALLERY_PARAMETER_NAME);
		String taskGalleryImageName = getTaskParameterValue(GALLERY_IMAGE_PARAMETER_NAME);

		// All seven comparisons are case-sensitive and null-safe; changing only the image name,
		// with the same gallery and credentials, still triggers a full refetch.
		if (galleryImageVersions == null || !Strings.CS.equals(taskAzureProfile, azureProfile) || !Strings.CS.equals(taskSubscriptionId, subscriptionId)
				|| !Strings.CS.equals(taskApplicationId, applicationId) || !Strings.CS.equals(taskDirectoryId, directoryId)
				|| !Strings.CS.equals(taskSecretKey, secretKey) || !Strings.CS.equals(taskGalleryName, galleryName)
				|| !Strings.CS.equals(taskGalleryImageName, galleryImageName)) {
			this.azureProfile = taskAzureProfile;
			this.subscriptionId = taskSubscriptionId;
			this.applicationId = taskApplicationId;
			this.directoryId = taskDirectoryId;
			this.secretKey = taskSecretKey;
			this.galleryName = taskGalleryName;
			this.galleryImageName = taskGalleryImageName;
			// Inputs and the empty list are stored before any Azure call, so a failed lookup stays
			// cached as empty or partial until an input changes.
			galleryImageVersions = new ArrayList<String>();

			try {
				ComputeManager manager = this.buildComputeManager();

				// Both names are needed: a gallery with no image chosen yields no versions.
				if (StringUtils.isNotBlank(galleryName) && StringUtils.isNotBlank(galleryImageName)) {
					AzureGalleryDao gallery = AzureUtils.getGallery(manager, galleryName);
					// The image is looked up inside the gallery resolved above, so the gallery
					// lookup must succeed first.
					AzureGalleryImageDao image = AzureUtils.getGalleryImage(manager, gallery, galleryImageName);

					for (AzureGalleryImageVersionDao version : AzureUtils.listGalleryImageVersions(manager, gallery, image)) {
						galleryImageVersions.add(version.getName());
					}
				}
			} catch (RapidDeployException e) {
				log.debug(e.getMessage(), e);
			} catch (Exception e) {
				log.error(e.getMessage(), e);
			}
		}

		return galleryImageVersions;
	}
}
