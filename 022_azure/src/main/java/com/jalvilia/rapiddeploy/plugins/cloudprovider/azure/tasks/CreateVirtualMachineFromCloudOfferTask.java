/*
 * Provisions an Azure virtual machine from an Azure Marketplace image, identified by publisher,
 * offer, SKU and an optional version. runTask reads its inputs from the job scope and logs them,
 * then builds a ComputeManager from the credential fields. It resolves the resource group,
 * security group, storage account, size and image through AzureUtils, then creates the instance.
 * The resource group is resolved first because the size and image lookups take it as an argument.
 * When the created instance reports a virtual machine ID, the task waits for availability, then
 * optionally stores the instance name in the job parameters.
 */
package com.jalvilia.rapiddeploy.plugins.cloudprovider.azure.tasks;

import com.azure.resourcemanager.compute.ComputeManager;
import com.jalvilia.rapiddeploy.plugins.cloudprovider.azure.utils.AzureInstanceDao;
import com.jalvilia.rapiddeploy.plugins.cloudprovider.azure.utils.AzureResourceGroupDao;
import com.jalvilia.rapiddeploy.plugins.cloudprovider.azure.utils.AzureSecurityGroupDao;
import com.jalvilia.rapiddeploy.plugins.cloudprovider.azure.utils.AzureSecurityType;
import com.jalvilia.rapiddeploy.plugins.cloudprovider.azure.utils.AzureSizeDao;
import com.jalvilia.rapiddeploy.plugins.cloudprovider.azure.utils.AzureStorageAccountDao;
import com.jalvilia.rapiddeploy.plugins.cloudprovider.azure.utils.AzureUtils;
import com.jalvilia.rapiddeploy.plugins.cloudprovider.azure.utils.AzureVMImageDao;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class CreateVirtualMachineFromCloudOfferTask extends AbstractAzureTask {

    /**
     * Single static logger for the class; getLog returns it, so the task's own messages are
     * written under this class's name.
     */
    private static final Log log = LogFactory.getLog(CreateVirtualMachineFromCloudOfferTask.class);

    @Override
    protected Log getLog() {
        return log;
    }

    /**
     * initCredentialAttributes runs first because the credential fields later passed to
     * buildComputeManager are read only after it.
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
        String publisherName = getValueFromScope("publisher", "", false);
        String offerName = getValueFromScope("offer", "", false);
        String sku = getValueFromScope("SKU", "", false);
        // Version passes true where the image coordinates pass false, and it defaults to empty; an
        // empty version reaches getVMImage unchanged, and only the log lines render it as
        // "latest".
        String version = getValueFromScope("version", "", true);
        String userName = getValueFromScope("userName", "", false);
        String userPassword = getValueFromScope("userPassword", "", true);
        String publicKeyName = getValueFromScope("publicKeyName", "", true);
        // The default is the text form of AzureSecurityType.STANDARD; the string is turned back
        // into the enum with fromString only at the createInstance call.
        String securityType = getValueFromScope("securityType", AzureSecurityType.STANDARD.toString(), true);
        String customData = getValueFromScope("customData", "", true);
        String userData = getValueFromScope("userData", "", true);

        // Read as a task parameter rather than from the job scope; its value is the name of the
        // job parameter that receives the result.
        String outputParameter = String.valueOf(getTaskParameterAsString("outputParameter"));

        // logging
        getLog().info("Creating instance with parameters:");
        getLog().info("Instance name: " + instanceName);
        getLog().info("Resource Group: " + resourceGroupName);
        getLog().info("Security Group: " + securityGroupName);
        getLog().info("Storage Account: " + storageAccountName);
        // A blank version is shown as "latest", so publisher "p", offer "o", SKU "s" and version
        // "" log as p/o/s/latest.
        getLog().info("Image: " + publisherName + "/" + offerName + "/" + sku + "/" + (StringUtils.isNotBlank(version) ? version : "latest"));
        getLog().info("Instance size: " + sizeName);
        getLog().info("User Name: " + userName);
        // The password is written only to the masked log, and only when non-empty.
        if (StringUtils.isNotEmpty(userPassword)) getMaskedPasswordLog().info("User Password: " + userPassword);
        if (StringUtils.isNotEmpty(publicKeyName)) getLog().info("SSH Public Key Name: " + publicKeyName);
        if (StringUtils.isNotEmpty(securityType)) getLog().info("Security Type: " + securityType);
        // Only the presence of custom or user data is logged, never its contents.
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
        // Both the size and image lookups need the resolved resource group, so the
        // getResourceGroup call must come before them.
        AzureSizeDao size = AzureUtils.getCloudSize(manager, resourceGroup, sizeName);
        getLog().info("Got Size ["+ size  +"].");

        // Get image
        getLog().info("Getting Published Image from Azure Marketplace Publisher [" + publisherName + "] Offer [" + offerName + "] SKU [" + sku + "] Version [" + (StringUtils.isNotBlank(version) ? version : "latest") + "].");
        AzureVMImageDao image = AzureUtils.getVMImage(manager, resourceGroup, publisherName, offerName, sku, version);
        getLog().info("Got Published Image ["+ image  +"].");

        // Create instance in Azure
        getLog().info("Creating VM Instance [" +  instanceName + "] in Azure Account.");
        // All resolved objects and the login values go in one call; user data and custom data are
        // passed in that order, which is the reverse of how they were read.
        AzureInstanceDao instance = AzureUtils.createInstance(manager, instanceName, size, resourceGroup, securityGroup, storageAccount, image, userName, userPassword, publicKeyName, AzureSecurityType.fromString(securityType), userData, customData);
        // The wait happens only when creation returned a non-empty virtual machine ID; otherwise
        // the success messages are still logged, without waiting.
        if (StringUtils.isNotEmpty(instance.getVirtualMachineId())) {
            getLog().info("Waiting for VM instance [" +  instanceName + "] platform availability.");
            AzureUtils.waitForAvailability(manager, instance);
        }
        getLog().info("VM Instance [" +  instance + "] was created successfuly in Azure Account.");
        getLog().info("Creation instance operation successfully requested.");

        // Add output argument if any
        if (StringUtils.isNotBlank(outputParameter)) {
            getLog().info("Output " + outputParameter + ": " + instanceName);
            getJobParams().put(outputParameter, instanceName);
        }
    }

    /**
     * Returns a fixed one-element list containing only "outputParameter".
     */
    @Override
    public List<String> getParamsIgnoredInReplacement() {
        return Arrays.asList(new String[]{"outputParameter"});
    }
}
