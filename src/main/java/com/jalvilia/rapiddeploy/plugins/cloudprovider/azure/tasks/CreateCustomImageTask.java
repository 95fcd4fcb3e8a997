/*
 * Creates an Azure custom image from a VHD URL inside a resource group and can publish the new
 * image's name as a job parameter. runTask reads the credentials and task values from scope,
 * builds a ComputeManager, resolves the resource group and asks AzureUtils.createCustomImage to
 * create the image. It waits for the image when the result has an id, then writes the name under
 * the key given by outputParameter.
 */
package com.jalvilia.rapiddeploy.plugins.cloudprovider.azure.tasks;

import com.azure.resourcemanager.compute.ComputeManager;
import com.jalvilia.rapiddeploy.plugins.cloudprovider.azure.utils.AzureImageDao;
import com.jalvilia.rapiddeploy.plugins.cloudprovider.azure.utils.AzureResourceGroupDao;
import com.jalvilia.rapiddeploy.plugins.cloudprovider.azure.utils.AzureUtils;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class CreateCustomImageTask extends AbstractAzureTask {

    private static final Log log = LogFactory.getLog(CreateCustomImageTask.class);

    @Override
    protected Log getLog() {
        return log;
    }

    @Override
    public void runTask(Map<String, Object> jobParameterMap) throws Throwable {

        // Get task definition
        super.initCredentialAttributes();
        String imageName = this.getValueFromScope("imageName", "", false);
        // The generation defaults to V1 when unset and is passed unchanged to createCustomImage.
        String hyperVGeneration = this.getValueFromScope("hypervisorGeneration", "V1", true);
        // The Boolean default makes this flag select the OS type passed to createCustomImage; the
        // log line below shows false as Linux.
        Boolean isWindows = this.getValueFromScope("windows", false, false);
        String sourceVhdUrl = this.getValueFromScope("sourceVhdUrl", "", false);
        String resourceGroupName = this.getValueFromScope("resourceGroup", "", false);
        String outputParameter = String.valueOf(this.getTaskParameterAsString("outputParameter"));

        this.getLog().info("Creating instance with parameters:");
        this.getLog().info("Image name: " + imageName);
        this.getLog().info("Hypervisor Gen: " + hyperVGeneration);
        this.getLog().info("Os Type: " + (isWindows ? "Windows" : "Linux"));
        this.getLog().info("Source VHD URL:" + sourceVhdUrl);
        this.getLog().info("Resource Group: " + resourceGroupName);

        // Auth
        this.getLog().info("Building Azure Account Authentication Token.");
        // Uses the credential fields filled by initCredentialAttributes, so that call has to come
        // first.
        ComputeManager manager = AzureUtils.buildComputeManager(this.azureProfile, this.subscriptionId, this.applicationId, this.directoryId, this.secretKey);
        this.getLog().info("Azure Account Authentication Token done .");

        // Find Resource Group
        this.getLog().info("Getting Resource Group [" + resourceGroupName + "] from Azure Account.");
        AzureResourceGroupDao resourceGroup = AzureUtils.getResourceGroup(manager, resourceGroupName);
        this.getLog().info("Got Resource Group [" + resourceGroup + "].");

        // Creating Image
        this.getLog().info("Creating Custom Image [" + imageName + "] in Azure Account.");
        AzureImageDao image = AzureUtils.createCustomImage(manager, imageName, resourceGroup, hyperVGeneration, isWindows, sourceVhdUrl);

        // Waiting for availability
        if (StringUtils.isNotEmpty(image.getId())) {
            this.getLog().info("Waiting for Custom Image [" + imageName + "] platform availability.");
            // Waiting is skipped when the returned id is null or empty, and the success lines
            // below are logged in either case.
            AzureUtils.waitForAvailability(manager, image);
        }

        // Success
        this.getLog().info("Custom Image [" + image + "] was created successfuly in Azure Account.");
        this.getLog().info("Creation image operation successfully requested, image with id: " + image.getId());
        if (StringUtils.isNotBlank(outputParameter)) {
            this.getLog().info("Output " + outputParameter + ": " + image.getName());
            // Stores the image name, not its id, under the key named by outputParameter, replacing
            // any existing entry with that key.
            this.getJobParams().put(outputParameter, image.getName());
        }
    }

    @Override
    public List<String> getParamsIgnoredInReplacement() {
        // Marks outputParameter as ignored in replacement; its value serves as a job parameter
        // key, not as a value to fill in.
        return Arrays.asList("outputParameter");
    }

}
