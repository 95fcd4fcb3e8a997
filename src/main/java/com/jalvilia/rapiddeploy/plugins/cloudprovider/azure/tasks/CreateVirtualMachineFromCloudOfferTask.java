/*
 * Provisions an Azure virtual machine from a marketplace image identified by publisher, offer, SKU
 * and an optional version. runTask reads every setting from the job scope and logs it. It then
 * builds a ComputeManager from the base class credential fields and resolves, in turn, the
 * resource group, security group, storage account, size and image, passing all of them to
 * AzureUtils.createInstance. The size and image lookups take the resolved resource group, so that
 * lookup must come first. Afterwards it may wait for the machine to become available and may
 * publish the instance name as a job parameter.
 */
package com.jalvilia.rapiddeploy.plugins.cloudprovider.azure.tasks;

import com.azure.resourcemanager.compute.ComputeManager;
import com.jalvilia.rapiddeploy.plugins.cloudprovider.azure.utils.AzureInstanceDao;
import com.jalvilia.rapiddeploy.plugins.cloudprovider.azure.utils.AzureResourceGroupDao;
import com.jalvilia.rapiddeploy.plugins.cloudprovider.azure.utils.AzureSecurityEncryptionType;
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

  private static final Log log = LogFactory.getLog(CreateVirtualMachineFromCloudOfferTask.class);

  protected Log getLog() {
    return log;
  }

  @Override
  public void runTask(Map<String, Object> jobParameterMap) throws Throwable {

    // Runs before any Azure call; buildComputeManager below reads the credential fields
    // azureProfile, subscriptionId, applicationId, directoryId and secretKey.
    super.initCredentialAttributes();

    // The second argument is the fallback value. Entries read with true as the third argument are
    // exactly the ones later checked for emptiness or given a non-empty default.
    String instanceName = getValueFromScope("instanceName", "", false);
    String resourceGroupName = getValueFromScope("resourceGroup", "", false);
    String securityGroupName = getValueFromScope("securityGroup", "", false);
    String storageAccountName = getValueFromScope("storageAccount", "", false);
    String sizeName = getValueFromScope("size", "", false);
    String publisherName = getValueFromScope("publisher", "", false);
    String offerName = getValueFromScope("offer", "", false);
    String sku = getValueFromScope("SKU", "", false);
    String version = getValueFromScope("version", "", true);
    String userName = getValueFromScope("userName", "", false);
    String userPassword = getValueFromScope("userPassword", "", true);
    String publicKeyName = getValueFromScope("publicKeyName", "", true);
    // When these two settings are absent, security defaults to STANDARD and encryption to
    // VMGUEST_STATE_ONLY.
    String securityType = getValueFromScope("securityType", AzureSecurityType.STANDARD.toString(), true);
    String encryptionType = getValueFromScope("encryptionType", AzureSecurityEncryptionType.VMGUEST_STATE_ONLY.toString(), true);
    String customData = getValueFromScope("customData", "", true);
    String userData = getValueFromScope("userData", "", true);
    String osDiskSizeGB = getValueFromScope("osDiskSizeGB", "", true);
    // Read as a task parameter rather than from the scope; it names the job parameter that
    // receives the instance name at the end.
    String outputParameter = String.valueOf(getTaskParameterAsString("outputParameter"));

    getLog().info("Creating instance with parameters:");
    getLog().info("Instance name: " + instanceName);
    getLog().info("Resource Group: " + resourceGroupName);
    getLog().info("Security Group: " + securityGroupName);
    getLog().info("Storage Account: " + storageAccountName);
    // A blank version appears as "latest" only in this message, while the raw, possibly empty
    // string is what reaches getVMImage. For example, publisher P, offer O, SKU S and an empty
    // version log as P/O/S/latest.
    getLog().info("Image: " + publisherName + "/" + offerName + "/" + sku + "/" +
        (StringUtils.isNotBlank(version)? version: "latest"));
    getLog().info("Instance size: " + sizeName);
    getLog().info("User Name: " + userName);
    if(StringUtils.isNotEmpty(userPassword)) {
      // The password is written only to the base class's masked logger, never to the regular log.
      getMaskedPasswordLog().info("User Password: " + userPassword);
    }
    if(StringUtils.isNotEmpty(publicKeyName)) {
      getLog().info("SSH Public Key Name: " + publicKeyName);
    }
    if(StringUtils.isNotEmpty(securityType)) {
      getLog().info("Security Type: " + securityType);
    }
    // The encryption type is logged only for CONFIDENTIAL security, yet createInstance receives it
    // whatever the security type.
    if(AzureSecurityType.fromString(securityType).equals(AzureSecurityType.CONFIDENTIAL)) {
      getLog().info("Encryption Type: " + AzureSecurityEncryptionType.fromString(encryptionType));
    }
    if(StringUtils.isNotEmpty(customData)) {
      getLog().info("Custom Data provided (will be Base64 encoded and processed by the VM provisioning agent / cloud-init).");
    }
    if(StringUtils.isNotEmpty(userData)) {
      getLog().info("User Data provided (will be Base64 encoded and exposed through the Instance Metadata Service).");
    }
    // An empty size keeps the image's own disk size; a non-empty one is passed to createInstance
    // as a string without being parsed here.
    if(StringUtils.isNotEmpty(osDiskSizeGB)) {
      getLog().info("OS Disk size: " + osDiskSizeGB + " GB (overriding the image's own size).");
    } else {
      getLog().info("OS Disk size: taken from the image.");
    }

    getLog().info("Building Azure Account Authentication Token.");

    ComputeManager manager = AzureUtils.buildComputeManager(
        azureProfile, subscriptionId, applicationId, directoryId, secretKey);

    getLog().info("Azure Account Authentication Token done .");
    getLog().info("Getting Resource Group [" + resourceGroupName + "] from Azure Account.");

    AzureResourceGroupDao resourceGroup = AzureUtils.getResourceGroup(
        manager, resourceGroupName);

    getLog().info("Got Resource Group [" + resourceGroup + "].");
    getLog().info("Getting Security Group [" + securityGroupName + "] from Azure Account.");

    AzureSecurityGroupDao securityGroup = AzureUtils.getSecurityGroup(
        manager, securityGroupName);

    getLog().info("Got Security Group [" +securityGroup + "].");
    getLog().info("Getting Storage Account [" + storageAccountName + "] from Azure Account.");

    AzureStorageAccountDao storageAccount = AzureUtils.getStorageAccount(
        manager, storageAccountName);

    getLog().info("Got Storage Account [" + storageAccount + "].");
    getLog().info("Getting Size [" + sizeName + "] from Azure Account.");

    // The size and image lookups receive the resolved resource group object rather than its name,
    // so they depend on the lookup above.
    AzureSizeDao size = AzureUtils.getCloudSize(manager, resourceGroup, sizeName);

    getLog().info("Got Size [" + size + "].");
    getLog().info("Getting Published Image from Azure Marketplace Publisher [" + publisherName + "] Offer [" +
        offerName + "] SKU [" + sku + "] Version [" + (StringUtils.isNotBlank(version)? version: "latest") + "].");

    AzureVMImageDao image = AzureUtils.getVMImage(manager, resourceGroup,
        publisherName, offerName, sku, version);

    getLog().info("Got Published Image [" + image + "].");
    getLog().info("Creating VM Instance [" + instanceName + "] in Azure Account.");

    AzureInstanceDao instance = AzureUtils.createInstance(
        manager,
        instanceName, size, resourceGroup, securityGroup, storageAccount, image,
        userName, userPassword, publicKeyName,
        AzureSecurityType.fromString(securityType),
        AzureSecurityEncryptionType.fromString(encryptionType),
        userData, customData, osDiskSizeGB);

    // Polling is skipped when createInstance returned an empty virtual machine id, and the success
    // messages below are logged either way.
    if (StringUtils.isNotEmpty(instance.getVirtualMachineId())) {
      getLog().info("Waiting for VM instance [" + instanceName + "] platform availability.");
      AzureUtils.waitForAvailability(manager, instance);
    }

    getLog().info("VM Instance [" + instance + "] was created successfuly in Azure Account.");
    getLog().info("Creation instance operation successfully requested.");

    // Only the instance name, not its id, is stored in the job parameters, under the key held in
    // outputParameter.
    if (StringUtils.isNotBlank(outputParameter)) {
      getLog().info("Output " + outputParameter + ": " + instanceName);
      getJobParams().put(outputParameter, instanceName);
    }
  }

  /**
   * Excludes exactly one task parameter, outputParameter, from the base class's replacement
   * handling.
   */
  @Override
  public List<String> getParamsIgnoredInReplacement() {
    return Arrays.asList("outputParameter");
  }
}
