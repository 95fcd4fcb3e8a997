/*
 * Provisions an Azure virtual machine from an image version held in an Azure Compute Gallery.
 * runTask reads its inputs from the job scope and builds a ComputeManager from the credential
 * fields. It then resolves the resource group, security group, storage account and size, followed
 * by the gallery, its image definition and that definition's version, each lookup feeding the
 * next. Creation receives all resolved objects; the task waits for availability only when a
 * virtual machine ID comes back. It can also record the instance name under a configured job
 * parameter.
 */
package com.jalvilia.rapiddeploy.plugins.cloudprovider.azure.tasks;

import com.azure.resourcemanager.compute.ComputeManager;
import com.jalvilia.rapiddeploy.plugins.cloudprovider.azure.utils.AzureGalleryDao;
import com.jalvilia.rapiddeploy.plugins.cloudprovider.azure.utils.AzureGalleryImageDao;
import com.jalvilia.rapiddeploy.plugins.cloudprovider.azure.utils.AzureGalleryImageVersionDao;
import com.jalvilia.rapiddeploy.plugins.cloudprovider.azure.utils.AzureInstanceDao;
import com.jalvilia.rapiddeploy.plugins.cloudprovider.azure.utils.AzureResourceGroupDao;
import com.jalvilia.rapiddeploy.plugins.cloudprovider.azure.utils.AzureSecurityGroupDao;
import com.jalvilia.rapiddeploy.plugins.cloudprovider.azure.utils.AzureSizeDao;
import com.jalvilia.rapiddeploy.plugins.cloudprovider.azure.utils.AzureStorageAccountDao;
import com.jalvilia.rapiddeploy.plugins.cloudprovider.azure.utils.AzureUtils;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class CreateVirtualMachineFromGalleryImageTask extends AbstractAzureTask {

    /**
     * Single static logger for this class, handed out by getLog.
     */
    private static final Log log = LogFactory.getLog(CreateVirtualMachineFromGalleryImageTask.class);

    @Override
    protected Log getLog() {
        return log;
    }

    /**
     * initCredentialAttributes must run before buildComputeManager reads azureProfile,
     * subscriptionId, applicationId, directoryId and secretKey.
     */
    @Override
    public void runTask(Map<String, Object> jobParameterMap) throws Throwable {
        // Initialize connection values
        super.initCredentialAttributes();

        // Get job parameters values
        String instanceName = getValueFromScope("instanceName", "", false);
        String resourceGroupName = getValueFromScope("resourceGroup", "", false);
        String securityGroupName = getValueFromScope("securityGroup", "", false);
        String storageAccountName = getValueFromScope("storageAccount", "", false);
        String sizeName = getValueFromScope("size", "", false);
        String galleryName = getValueFromScope("gallery", "", false);
        String imageName = getValueFromScope("image", "", false);
        // Unlike the marketplace task, the version is read with false like the gallery and image
        // names, and no "latest" substitution is made anywhere here.
        String versionName = getValueFromScope("version", "", false);
        String userName = getValueFromScope("userName", "", false);
        String userPassword = getValueFromScope("userPassword", "", true);
        // No securityType parameter is read here, and createInstance below receives none.
        String publicKeyName = getValueFromScope("publicKeyName", "", true);
        String customData = getValueFromScope("customData", "", true);
        String userData = getValueFromScope("userData", "", true);

        // Read as a task parameter, not from scope; it names the job parameter that will hold the
        // instance name.
        String outputParameter = String.valueOf(getTaskParameterAsString("outputParameter"));

        // logging
        getLog().info("Creating instance with parameters:");
        getLog().info("Instance name: " + instanceName);
        getLog().info("Resource Group: " + resourceGroupName);
        getLog().info("Security Group: " + securityGroupName);
        getLog().info("Storage Account: " + storageAccountName);
        getLog().info("Gallery: " + galleryName);
        getLog().info("Image: " + imageName);
        getLog().info("Version: " + versionName);
        getLog().info("Instance size: " + sizeName);
        getLog().info("User Name: " + userName);
        // The password goes only to the masked log, and only when non-empty.
        if (StringUtils.isNotEmpty(userPassword)) getMaskedPasswordLog().info("User Password: " + userPassword);
        if (StringUtils.isNotEmpty(publicKeyName)) getLog().info("SSH Public Key Name: " + publicKeyName);
        // Only the presence of custom or user data is logged, never the contents.
        if (StringUtils.isNotEmpty(customData)) getLog().info("Custom Data provided (will be Base64 encoded and processed by the VM provisioning agent / cloud-init).");
        if (StringUtils.isNotEmpty(userData)) getLog().info("User Data provided (will be Base64 encoded and exposed through the Instance Metadata Service).");

        // Build Managed Azure Account
        getLog().info("Building Azure Account Authentication Token.");
        ComputeManager manager = AzureUtils.buildComputeManager(azureProfile, subscriptionId, applicationId, directoryId, secretKey);
        getLog().info("Azure Account Authentication Token done .");

        // Get Resource Group
        getLog().info("Getting Resource Group [" + resourceGroupName + "] from Azure Account.");
        AzureResourceGroupDao resourceGroup = AzureUtils.getResourceGroup(manager, resourceGroupName);
        getLog().info("Got Resource Group ["+ resourceGroup  +"].");

        getLog().info("Getting Security Group [" + securityGroupName + "] from Azure Account.");
        AzureSecurityGroupDao securityGroup = AzureUtils.getSecurityGroup(manager, securityGroupName);
        getLog().info("Got Security Group ["+ securityGroup  +"].");

        getLog().info("Getting Storage Account [" + storageAccountName + "] from Azure Account.");
        AzureStorageAccountDao storageAccount = AzureUtils.getStorageAccount(manager, storageAccountName);
        getLog().info("Got Storage Account ["+ storageAccount  +"].");

        // Get size
        getLog().info("Getting Size [" + sizeName + "] from Azure Account.");
        // The size lookup takes the resolved resource group, so getResourceGroup must come first.
        AzureSizeDao size = AzureUtils.getCloudSize(manager, resourceGroup, sizeName);
        getLog().info("Got Size ["+ size  +"].");

        getLog().info("Getting Gallery  [" + galleryName + "] from Azure Account.");
        // The gallery lookup takes only the manager and the name, not the resource group.
        AzureGalleryDao gallery = AzureUtils.getGallery(manager, galleryName);
        getLog().info("Got Gallery ["+ gallery  +"].");

        getLog().info("Getting Gallery Image Definition [" + imageName + "] from Azure Account.");
        // The image definition is looked up inside the resolved gallery, and the version inside
        // both, so these three calls must stay in this order.
        AzureGalleryImageDao image = AzureUtils.getGalleryImage(manager, gallery, imageName);
        getLog().info("Got Gallery Image Definition ["+ image  +"].");

        getLog().info("Getting Gallery Image Version [" + versionName + "] from Azure Account.");
        AzureGalleryImageVersionDao version = AzureUtils.getGalleryImageVersion(manager, gallery, image, versionName);
        getLog().info("Got Gallery Image Version ["+ version  +"].");

        // Create instance in Azure
        getLog().info("Creating VM Instance [" +  instanceName + "] in Azure Account.");
        // This createInstance variant takes the gallery, definition and version instead of a
        // marketplace image and has no security-type argument; user data precedes custom data in
        // the argument list.
        AzureInstanceDao instance = AzureUtils.createInstance(manager, instanceName, size, resourceGroup, securityGroup, storageAccount, gallery, image, version, userName, userPassword, publicKeyName, userData, customData);
        // Waits only if creation returned a non-empty virtual machine ID; otherwise it falls
        // through to the success messages without waiting.
        if (StringUtils.isNotEmpty(instance.getVirtualMachineId())) {
            getLog().info("Waiting for VM instance [" +  instanceName + "] platform availability.");
            AzureUtils.waitForAvailability(manager, instance);
        }
        getLog().info("VM Instance [" +  instance + "] was created successfuly in Azure Account.");
        getLog().info("Creation instance operation successfully requested, instance created.");

        // Add output argument if any
        if (StringUtils.isNotBlank(outputParameter)) {
            getLog().info("Output " + outputParameter + ": " + instanceName);
            getJobParams().put(outputParameter, instanceName);
        }
    }

    /**
     * Returns a fixed one-element list naming only "outputParameter".
     */
    @Override
    public List<String> getParamsIgnoredInReplacement() {
        return Arrays.asList(new String[]{"outputParameter"});
    }
}
