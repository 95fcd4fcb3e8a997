/*
 * Provisions an Azure virtual machine from a shared image gallery, resolving the gallery, the
 * image definition and the image version as a chain. runTask reads its settings from the job scope
 * and logs them, then builds a ComputeManager from the base class credential fields. It resolves
 * the resource group, security group, storage account and size, and then the gallery, image and
 * version, passing all of them to AzureUtils.createInstance. Each gallery lookup takes the result
 * of the previous one, so that order is fixed. Afterwards it may wait for availability and may
 * publish the instance name as a job parameter.
 */
package com.jalvilia.rapiddeploy.plugins.cloudprovider.azure.tasks;

import com.azure.resourcemanager.compute.ComputeManager;
import com.jalvilia.rapiddeploy.plugins.cloudprovider.azure.utils.AzureGalleryDao;
import com.jalvilia.rapiddeploy.plugins.cloudprovider.azure.utils.AzureGalleryImageDao;
import com.jalvilia.rapiddeploy.plugins.cloudprovider.azure.utils.AzureGalleryImageVersionDao;
import com.jalvilia.rapiddeploy.plugins.cloudprovider.azure.utils.AzureInstanceDao;
import com.jalvilia.rapiddeploy.plugins.cloudprovider.azure.utils.AzureResourceGroupDao;
import com.jalvilia.rapiddeploy.plugins.cloudprovider.azure.utils.AzureSecurityEncryptionType;
import com.jalvilia.rapiddeploy.plugins.cloudprovider.azure.utils.AzureSecurityGroupDao;
import com.jalvilia.rapiddeploy.plugins.cloudprovider.azure.utils.AzureSecurityType;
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

  private static final Log log = LogFactory.getLog(CreateVirtualMachineFromGalleryImageTask.class);

  protected Log getLog() {
    return log;
  }

  @Override
  public void runTask(Map<String, Object> jobParameterMap) throws Throwable {

    // Runs before buildComputeManager, which reads the credential fields azureProfile,
    // subscriptionId, applicationId, directoryId and secretKey.
    super.initCredentialAttributes();

    String instanceName = getValueFromScope("instanceName", "", false);
    String resourceGroupName = getValueFromScope("resourceGroup", "", false);
    String securityGroupName = getValueFromScope("securityGroup", "", false);
    String storageAccountName = getValueFromScope("storageAccount", "", false);
    String sizeName = getValueFromScope("size", "", false);
    String galleryName = getValueFromScope("gallery", "", false);
    String imageName = getValueFromScope("image", "", false);
    // Unlike the marketplace task, the version is read with false and no "latest" substitution is
    // made anywhere here, so a specific version name is what the version lookup receives.
    String versionName = getValueFromScope("version", "", false);
    String userName = getValueFromScope("userName", "", false);
    String userPassword = getValueFromScope("userPassword", "", true);
    String publicKeyName = getValueFromScope("publicKeyName", "", true);
    // When these two settings are absent, security defaults to STANDARD and encryption to
    // VMGUEST_STATE_ONLY; both strings are later converted with fromString.
    String securityType = getValueFromScope("securityType", AzureSecurityType.STANDARD.toString(), true);
    String encryptionType = getValueFromScope("encryptionType", AzureSecurityEncryptionType.VMGUEST_STATE_ONLY.toString(), true);
    String customData = getValueFromScope("customData", "", true);
    String userData = getValueFromScope("userData", "", true);
    String outputParameter = String.valueOf(getTaskParameterAsString("outputParameter"));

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
    if(StringUtils.isNotEmpty(userPassword)) {
      // The password is written only to the base class's masked logger.
      getMaskedPasswordLog().info("User Password: " + userPassword);
    }
    if(StringUtils.isNotEmpty(publicKeyName)) {
      getLog().info("SSH Public Key Name: " + publicKeyName);
    }
    if(StringUtils.isNotEmpty(securityType)) {
      getLog().info("Security Type: " + securityType);
    }
    // The encryption type is logged only for CONFIDENTIAL security, but createInstance receives it
    // for every security type.
    if(AzureSecurityType.fromString(securityType).equals(AzureSecurityType.CONFIDENTIAL)) {
      getLog().info("Encryption Type: " + AzureSecurityEncryptionType.fromString(encryptionType));
    }
    if(StringUtils.isNotEmpty(customData)) {
      getLog().info("Custom Data provided (will be Base64 encoded and processed by the VM provisioning agent / cloud-init).");
    }
    if(StringUtils.isNotEmpty(userData)) {
      getLog().info("User Data provided (will be Base64 encoded and exposed through the Instance Metadata Service).");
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

    getLog().info("Got Security Group [" + securityGroup + "].");
    getLog().info("Getting Storage Account [" + storageAccountName + "] from Azure Account.");

    AzureStorageAccountDao storageAccount = AzureUtils.getStorageAccount(
        manager, storageAccountName);

    getLog().info("Got Storage Account [" + storageAccount + "].");
    getLog().info("Getting Size [" + sizeName + "] from Azure Account.");

    // The size lookup needs the resolved resource group; the gallery lookup below takes only the
    // manager and the gallery name.
    AzureSizeDao size = AzureUtils.getCloudSize(manager, resourceGroup, sizeName);

    getLog().info("Got Size [" + size + "].");
    getLog().info("Getting Gallery  [" + galleryName + "] from Azure Account.");

    AzureGalleryDao gallery = AzureUtils.getGallery(manager, galleryName);

    getLog().info("Got Gallery [" + gallery + "].");

    getLog().info("Getting Gallery Image Definition [" + imageName + "] from Azure Account.");

    // The image definition is looked up inside the gallery resolved above, not across the account.
    AzureGalleryImageDao image = AzureUtils.getGalleryImage(
        manager, gallery, imageName);

    getLog().info("Got Gallery Image Definition [" + image + "].");
    getLog().info("Getting Gallery Image Version [" + versionName + "] from Azure Account.");

    // The version lookup needs both the gallery and the image definition, so it must follow both
    // lookups.
    AzureGalleryImageVersionDao version = AzureUtils.getGalleryImageVersion(
        manager, gallery, image, versionName);

    getLog().info("Got Gallery Image Version [" + version + "].");
    getLog().info("Creating VM Instance [" + instanceName + "] in Azure Account.");

    // This createInstance overload takes the gallery, the image definition and the version instead
    // of a single image object, plus the converted security and encryption enums. User data is
    // passed before custom data.
    AzureInstanceDao instance = AzureUtils.createInstance(
        manager,
        instanceName, size, resourceGroup, securityGroup, storageAccount,
        gallery, image, version,
        userName, userPassword, publicKeyName,
        AzureSecurityType.fromString(securityType), AzureSecurityEncryptionType.fromString(encryptionType),
        userData, customData);

    // Waiting is skipped when the returned virtual machine id is empty, and the success messages
    // are logged either way.
    if (StringUtils.isNotEmpty(instance.getVirtualMachineId())) {
      getLog().info("Waiting for VM instance [" + instanceName + "] platform availability.");
      AzureUtils.waitForAvailability(manager, instance);
    }

    getLog().info("VM Instance [" + instance + "] was created successfuly in Azure Account.");
    getLog().info("Creation instance operation successfully requested, instance created.");

    // Stores the instance name, not its id, in the job parameters under the key held in
    // outputParameter.
    if (StringUtils.isNotBlank(outputParameter)) {
      getLog().info("Output " + outputParameter + ": " + instanceName);
      getJobParams().put(outputParameter, instanceName);
    }
  }

  /**
   * outputParameter is the single entry excluded from the base class's replacement handling.
   */
  @Override
  public List<String> getParamsIgnoredInReplacement() {
    return Arrays.asList("outputParameter");
  }
}
