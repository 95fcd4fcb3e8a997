/*
 * Provisions an Azure virtual machine from a custom image looked up by name. runTask reads its
 * settings from the job scope and logs them, sending the password to the masked logger. It then
 * builds a ComputeManager from the base class credential fields and resolves the resource group,
 * security group, storage account, size and image before calling AzureUtils.createInstance. Unlike
 * the marketplace and gallery variants, it passes no security type, encryption type or disk size.
 * After creation it waits for availability when a virtual machine id is present, and it may
 * publish the instance name as a job parameter.
 */
package com.jalvilia.rapiddeploy.plugins.cloudprovider.azure.tasks;

import com.azure.resourcemanager.compute.ComputeManager;
import com.jalvilia.rapiddeploy.plugins.cloudprovider.azure.utils.AzureImageDao;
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

public class CreateVirtualMachineFromCustomImageTask extends AbstractAzureTask {

  private static final Log log = LogFactory.getLog(CreateVirtualMachineFromCustomImageTask.class);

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
    String imageName = getValueFromScope("image", "", false);
    String userName = getValueFromScope("userName", "", false);
    // Password, key name, custom data and user data are read with true as the third argument, and
    // each is logged only when non-empty.
    String userPassword = getValueFromScope("userPassword", "", true);
    String publicKeyName = getValueFromScope("publicKeyName", "", true);
    String customData = getValueFromScope("customData", "", true);
    String userData = getValueFromScope("userData", "", true);
    // Read as a task parameter rather than from the scope; it holds the key under which the
    // instance name is stored at the end.
    String outputParameter = String.valueOf(getTaskParameterAsString("outputParameter"));

    getLog().info("Creating instance with parameters:");
    getLog().info("Instance name: " + instanceName);
    getLog().info("Resource Group: " + resourceGroupName);
    getLog().info("Security Group: " + securityGroupName);
    getLog().info("Storage Account: " + storageAccountName);
    getLog().info("Image: " + imageName);
    getLog().info("Instance size: " + sizeName);
    getLog().info("User Name: " + userName);
    if(StringUtils.isNotEmpty(userPassword)) {
      getMaskedPasswordLog().info("User Password: " + userPassword);
    }
    if(StringUtils.isNotEmpty(publicKeyName)) {
      getLog().info("SSH Public Key Name: " + publicKeyName);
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

    // The size lookup takes the resolved resource group, whereas the image lookup below uses only
    // the manager and the image name.
    AzureSizeDao size = AzureUtils.getCloudSize(manager, resourceGroup, sizeName);

    getLog().info("Got Size [" + size + "].");
    getLog().info("Getting Image  [" + imageName + "] from Azure Account.");

    AzureImageDao image = AzureUtils.getCustomImage(manager, imageName);

    getLog().info("Got Image [" + image + "].");
    getLog().info("Creating VM Instance [" + instanceName + "] in Azure Account.");

    // This createInstance overload takes an AzureImageDao and no security or disk settings. User
    // data is passed before custom data, the reverse of the order in which they are read.
    AzureInstanceDao instance = AzureUtils.createInstance(
        manager,
        instanceName, size, resourceGroup, securityGroup, storageAccount, image,
        userName, userPassword, publicKeyName,
        userData, customData);

    // Polling for availability is skipped when the returned virtual machine id is empty, and the
    // success messages are logged in both cases.
    if (StringUtils.isNotEmpty(instance.getVirtualMachineId())) {
      getLog().info("Waiting for VM instance [" + instanceName + "] platform availability.");
      AzureUtils.waitForAvailability(manager, instance);
    }

    getLog().info("VM Instance [" + instance + "] was created successfuly in Azure Account.");
    getLog().info("Creation instance operation successfully requested, instance created.");

    // Publishes the instance name, not its id, under the key held in outputParameter, but only
    // when that key is not blank.
    if (StringUtils.isNotBlank(outputParameter)) {
      getLog().info("Output " + outputParameter + ": " + instanceName);
      getJobParams().put(outputParameter, instanceName);
    }
  }

  /**
   * outputParameter is the only entry excluded from the base class's parameter replacement.
   */
  @Override
  public List<String> getParamsIgnoredInReplacement() {
    return Arrays.asList("outputParameter");
  }
}
