/*
 * Deletes one image definition from an Azure compute gallery, but only when the definition has no
 * image versions left. The base class credentials are loaded first, and a ComputeManager is built
 * from them. The resource group, gallery and image definition are then resolved by name through
 * AzureUtils. The definition's versions are listed and, if there are none, the definition is
 * deleted and the task waits for the platform to report it unavailable. A definition that still
 * holds versions leaves the task finishing normally without deleting anything.
 */
package com.jalvilia.rapiddeploy.plugins.cloudprovider.azure.tasks;

import com.azure.resourcemanager.compute.ComputeManager;
import com.jalvilia.rapiddeploy.plugins.cloudprovider.azure.utils.AzureGalleryDao;
import com.jalvilia.rapiddeploy.plugins.cloudprovider.azure.utils.AzureGalleryImageDao;
import com.jalvilia.rapiddeploy.plugins.cloudprovider.azure.utils.AzureResourceGroupDao;
import com.jalvilia.rapiddeploy.plugins.cloudprovider.azure.utils.AzureUtils;

import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DeleteGalleryImageTask extends AbstractAzureTask {

	private static final Log log = LogFactory.getLog(DeleteGalleryImageTask.class);

	@Override
	protected Log getLog() { return log; }

	@Override
	public void runTask(Map<String, Object> jobParameterMap) throws Throwable {

		// This must run first: the inherited fields passed to buildComputeManager below
		// (azureProfile, subscriptionId, applicationId, directoryId, secretKey) are read only
		// after it.
		super.initCredentialAttributes();
		
		// Each name comes from the task scope with an empty-string default; nothing here rejects a
		// blank name, so it goes straight into the AzureUtils lookups.
		String resourceGroupName = getValueFromScope("resourceGroup", "", false);
		String galleryName = getValueFromScope("gallery", "", false);
		String imageName = getValueFromScope("image", "", false);
		
		this.getLog().info("Deleting Gallery Image with parameters:");
		this.getLog().info("Resource Group: " + resourceGroupName);
		this.getLog().info("Gallery: " + galleryName);
		this.getLog().info("Image: " + imageName);
		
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
		// The definition is looked up inside the gallery DAO found above, so the gallery lookup
		// must succeed first; the same gallery and definition DAOs are reused for the version
		// listing below.
		AzureGalleryImageDao galleryImageDao = AzureUtils.getGalleryImage(computeManager, galleryDao, imageName);
		this.getLog().info("Got Gallery Image Definition [" + galleryImageDao + "].");
		
		// The image definition is only removed once it holds no versions
		if (CollectionUtils.isEmpty(AzureUtils.listGalleryImageVersions(computeManager, galleryDao, galleryImageDao))) {
			this.getLog().info("Deleting Gallery Image Definition [" + galleryName + "/" + imageName + "] in Azure Account.");
			AzureUtils.deleteGalleryImage(computeManager, galleryImageDao);
			
			this.getLog().info("Waiting for Gallery Image Definition [" + galleryName + "/" + imageName + "] platform unavailability.");
			// Waiting after the delete call keeps the task from logging success while the platform
			// still lists the definition.
			AzureUtils.waitForUnavailability(computeManager, galleryImageDao);
			this.getLog().info("Gallery Image Definition [" + galleryName + "/" + imageName + "] was deleted successfuly in Azure Account.");
		} else {
			// No exception is thrown here, so the caller sees the same successful finish whether
			// or not the definition was actually deleted.
			this.getLog().info("Gallery Image Versions is NOT empty, skipping deletion.");
		}
		
		this.getLog().info("Gallery Image deletion operation successfully done.");
	}
	
}
