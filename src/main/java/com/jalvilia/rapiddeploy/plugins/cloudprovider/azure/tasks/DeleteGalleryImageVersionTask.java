/*
 * Deletes a single image version from an image definition in an Azure compute gallery. The base
 * class credentials are loaded first, and a ComputeManager is built from them. The resource group,
 * gallery, image definition and version are then resolved by name through AzureUtils, each
 * gallery-side lookup feeding the next. The task then issues the delete and waits until the
 * version is reported unavailable. Unlike the image definition deletion, no precondition is
 * checked: the version is removed whenever the lookups succeed.
 */
package com.jalvilia.rapiddeploy.plugins.cloudprovider.azure.tasks;

import com.azure.resourcemanager.compute.ComputeManager;
import com.jalvilia.rapiddeploy.plugins.cloudprovider.azure.utils.AzureGalleryDao;
import com.jalvilia.rapiddeploy.plugins.cloudprovider.azure.utils.AzureGalleryImageDao;
import com.jalvilia.rapiddeploy.plugins.cloudprovider.azure.utils.AzureGalleryImageVersionDao;
import com.jalvilia.rapiddeploy.plugins.cloudprovider.azure.utils.AzureResourceGroupDao;
import com.jalvilia.rapiddeploy.plugins.cloudprovider.azure.utils.AzureUtils;

import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DeleteGalleryImageVersionTask extends AbstractAzureTask {

	private static final Log log = LogFactory.getLog(DeleteGalleryImageVersionTask.class);

	@Override
	protected Log getLog() { return log; }

	@Override
	public void runTask(Map<String, Object> jobParameterMap) throws Throwable {

		// Must precede buildComputeManager, which reads the inherited credential fields.
		super.initCredentialAttributes();
		
		String resourceGroupName = getValueFromScope("resourceGroup", "", false);
		String galleryName = getValueFromScope("gallery", "", false);
		String imageName = getValueFromScope("image", "", false);
		// All four names default to an empty string when absent from the scope; the version name
		// is used only for the version lookup and the log text.
		String versionName = getValueFromScope("version", "", false);
		
		this.getLog().info("Deleting Gallery Image Version with parameters:");
		this.getLog().info("Resource Group: " + resourceGroupName);
		this.getLog().info("Gallery: " + galleryName);
		this.getLog().info("Image: " + imageName);
		this.getLog().info("Version: " + versionName);
		
		this.getLog().info("Building Azure Account Authentication Token.");
		ComputeManager computeManager = AzureUtils.buildComputeManager(this.azureProfile, this.subscriptionId, this.applicationId, this.directoryId, this.secretKey);
		this.getLog().info("Azure Account Authentication Token done .");
		
		this.getLog().info("Getting Resource Group [" + resourceGroupName + "] from Azure Account.");
		
		AzureResourceGroupDao resourceGroupDao = AzureUtils.getResourceGroup(computeManager, resourceGroupName);
		this.getLog().info("Got Resource Group [" + resourceGroupDao +"].");
		
		this.getLog().info("Getting Gallery  [" + galleryName + "] from Azure Account.");
		AzureGalleryDao galleryDao = AzureUtils.getGallery(computeManager, galleryName);
		this.getLog().info("Got Gallery [" + galleryDao + "].");
		
		this.getLog().info("Getting Gallery Image Definition [" + imageName + "] from Azure Account.");
		AzureGalleryImageDao galleryImageDao = AzureUtils.getGalleryImage(computeManager, galleryDao, imageName);
		this.getLog().info("Got Gallery Image Definition [" + galleryImageDao + "].");
		
		this.getLog().info("Getting Gallery Image Version [" + imageName + "] from Azure Account.");
		// The version is resolved through both the gallery and the image definition DAOs, so a
		// version name only has meaning within that gallery and definition pair. This DAO is the
		// one object the delete and the wait below act on.
		AzureGalleryImageVersionDao galleryImageVersionDao = AzureUtils.getGalleryImageVersion(computeManager, galleryDao, galleryImageDao, versionName);
		this.getLog().info("Got Gallery Image Version [" + galleryImageVersionDao + "].");
		
		this.getLog().info("Deleting Gallery Image Version[" + galleryName + "/" + imageName + "/" + versionName + "] in Azure Account.");
		AzureUtils.deleteGalleryImageVersion(computeManager, galleryImageVersionDao);
		
		this.getLog().info("Waiting for Gallery Image Version [" + galleryName + "/" + imageName + "/" + versionName + "] platform unavailability.");
		// The task returns only after this wait, so a following step that removes the parent
		// definition does not see the version still listed.
		AzureUtils.waitForUnavailability(computeManager, galleryImageVersionDao);
		this.getLog().info("Gallery Image Version [" + galleryName + "/" + imageName + "/" + versionName + "] was deleted successfuly in Azure Account.");
		
		this.getLog().info("Gallery Image Version deletion operation successfully done.");
	}
	
}
