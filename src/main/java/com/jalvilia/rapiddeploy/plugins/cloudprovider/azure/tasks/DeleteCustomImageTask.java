/*
 * Deletes a custom Azure image and, unless told otherwise, the blob holding its virtual hard disk.
 * runTask builds a ComputeManager from the base class credential fields, looks up the image,
 * deletes it and waits until it is gone. Only then does it locate the storage account from the
 * image and remove the blob. A failed blob deletion raises an exception after the image itself has
 * already been removed.
 */
package com.jalvilia.rapiddeploy.plugins.cloudprovider.azure.tasks;

import com.azure.resourcemanager.compute.ComputeManager;
import com.jalvilia.rapiddeploy.plugins.cloudprovider.azure.utils.AzureImageDao;
import com.jalvilia.rapiddeploy.plugins.cloudprovider.azure.utils.AzureStorageAccountDao;
import com.jalvilia.rapiddeploy.plugins.cloudprovider.azure.utils.AzureUtils;

import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DeleteCustomImageTask extends AbstractAzureTask {

  private static final Log log = LogFactory.getLog(DeleteCustomImageTask.class);

  protected Log getLog() {
    return log;
  }

  @Override
  public void runTask(Map<String, Object> jobParameterMap) throws Throwable {

    super.initCredentialAttributes();

    String imageName = getValueFromScope("imageName", "", false);
    // Defaults to true, so the blob is removed unless the scope sets this to false.
    Boolean removeBlob = getValueFromScope("removeBlob", Boolean.valueOf(true), false);

    getLog().info("Deleting Custom Image with parameters:");
    getLog().info("Image name: " + imageName);
    getLog().info("Remove Blob: " + removeBlob);
    getLog().info("Building Azure Account Authentication Token.");

    ComputeManager manager = AzureUtils.buildComputeManager(
        azureProfile, subscriptionId, applicationId, directoryId, secretKey);

    getLog().info("Azure Account Authentication Token done .");
    getLog().info("Getting Image [" + imageName + "] from Azure Account.");

    AzureImageDao image = AzureUtils.getCustomImage(manager, imageName);

    getLog().info("Got Image [" + image + "].");
    getLog().info("Deleting Image [" + imageName + "] in Azure Account.");

    AzureUtils.deleteCustomImage(manager, image);

    getLog().info("Waiting for Custom Image [" + imageName + "] platform unavailability.");

    // The image object fetched before deletion is still used afterwards for its virtual hard disk
    // URI.
    AzureUtils.waitForUnavailability(manager, image);

    getLog().info("Image [" + imageName + "] was deleted successfuly in Azure Account.");

    if (removeBlob) {
      getLog().info("Getting Storage Account by Blob [" + image.getVirtualHardDiskURI() + "] from Azure Account.");

      // The storage account is derived from the image itself rather than from a name parameter.
      AzureStorageAccountDao storageAccount = AzureUtils.getStorageAccount(
          manager, image);

      getLog().info("Got Storage Account [" + storageAccount + "].");
      getLog().info("Deleting Image Blob [" + image.getVirtualHardDiskURI() + "] in Storage Account.");

      // A false result from deleteBlog is turned into an Exception, failing the task even though
      // the image is already deleted.
      if (!AzureUtils.deleteBlog(storageAccount, image.getVirtualHardDiskURI())) {
        throw new Exception("Image Blob [" + image.getVirtualHardDiskURI() + "] deletion has FAILED.");
      }

      getLog().info("Image Blob [" + image.getVirtualHardDiskURI() + "] was deleted successfuly in Azure Account.");
    }

    getLog().info("Image deletion operation successfully done.");
  }
}
