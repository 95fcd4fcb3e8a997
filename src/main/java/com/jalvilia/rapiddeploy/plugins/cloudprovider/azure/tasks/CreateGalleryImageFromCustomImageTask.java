/*
 * Publishes an existing custom image as a new version in an Azure compute gallery, creating the
 * gallery image definition first if the lookup fails. runTask reads the credentials and task
 * values from scope, builds a ComputeManager, then resolves the source custom image, the resource
 * group and the gallery, in that order. The definition, whether found or newly created from the
 * source image's OS type and hypervisor generation, must then match the source image and the
 * requested publisher, offer, SKU and security type. Any mismatch throws a RapidDeployException
 * before a version exists. Only after that is the version created and awaited, and its name is
 * written to the job parameters.
 */
package com.jalvilia.rapiddeploy.plugins.cloudprovider.azure.tasks;

import com.azure.resourcemanager.compute.ComputeManager;
import com.jalvilia.rapiddeploy.exceptions.RapidDeployException;
import com.jalvilia.rapiddeploy.plugins.cloudprovider.azure.utils.AzureGalleryDao;
import com.jalvilia.rapiddeploy.plugins.cloudprovider.azure.utils.AzureGalleryImageDao;
import com.jalvilia.rapiddeploy.plugins.cloudprovider.azure.utils.AzureGalleryImageSecurityType;
import com.jalvilia.rapiddeploy.plugins.cloudprovider.azure.utils.AzureGalleryImageVersionDao;
import com.jalvilia.rapiddeploy.plugins.cloudprovider.azure.utils.AzureImageDao;
import com.jalvilia.rapiddeploy.plugins.cloudprovider.azure.utils.AzureResourceGroupDao;
import com.jalvilia.rapiddeploy.plugins.cloudprovider.azure.utils.AzureUtils;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Strings;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class CreateGalleryImageFromCustomImageTask extends AbstractAzureTask {
    private static final Log log = LogFactory.getLog(CreateGalleryImageFromCustomImageTask.class);

    @Override
    protected Log getLog() {
        return log;
    }

    @Override
    public void runTask(Map<String, Object> jobParameterMap) throws Throwable {

        // Get task definition
        super.initCredentialAttributes();
        String resourceGroupName = this.getValueFromScope("resourceGroup", "", false);
        String galleryName = this.getValueFromScope("gallery", "", false);
        String imageName = this.getValueFromScope("image", "", false);
        String versionName = this.getValueFromScope("version", "", false);
        String publisherName = this.getValueFromScope("publisher", "", false);
        String offerName = this.getValueFromScope("offer", "", false);
        String sku = this.getValueFromScope("SKU", "", false);
        // Defaults to the text form of STANDARD; the string is turned back into the enum through
        // fromString each time it is used.
        String securityType = this.getValueFromScope("securityType", AzureGalleryImageSecurityType.STANDARD.toString(), true);
        // Storage account type, replica count and the exclude flag are used only when the version
        // is created.
        String storageAccountType = this.getValueFromScope("storageAccountType", "Standard_LRS", true);
        // Integer.valueOf throws NumberFormatException for a non-numeric value such as 2x, before
        // any Azure call is made.
        Integer regionalReplicaCount = Integer.valueOf(this.getValueFromScope("regionalReplicaCount", "1", true));
        // Boolean.valueOf gives true only for the text true in any letter case; yes, 1 or a
        // misspelling all become false.
        Boolean excludeFromLatest = Boolean.valueOf(this.getValueFromScope("excludeFromLatest", "false", true));
        String sourceImageName = this.getValueFromScope("sourceImage", "", false);
        String outputParameter = String.valueOf(this.getTaskParameterAsString("outputParameter"));

        this.getLog().info("Creating Gallery Image from Custom Image with parameters:");
        this.getLog().info("Resource Group: " + resourceGroupName);
        this.getLog().info("Gallery: " + galleryName);
        this.getLog().info("Image: " + imageName);
        this.getLog().info("Version: " + versionName);
        this.getLog().info("Indentifier: " + publisherName + " :: " + offerName + " :: " + sku);
        this.getLog().info("Security Type: " + AzureGalleryImageSecurityType.fromString(securityType));
        this.getLog().info("Storage Account Type: " + storageAccountType);
        this.getLog().info("Regional Replica Count: " + regionalReplicaCount);
        this.getLog().info("Exclude From Latest: " + excludeFromLatest);
        this.getLog().info("Source Custom Image: " + sourceImageName);

        // Auth
        this.getLog().info("Building Azure Account Authentication Token.");
        ComputeManager manager = AzureUtils.buildComputeManager(this.azureProfile, this.subscriptionId, this.applicationId, this.directoryId, this.secretKey);
        this.getLog().info("Azure Account Authentication Token done .");

        // Finding source custom image
        this.getLog().info("Getting Source Custom Image [" + sourceImageName + "] from Azure Account.");
        // Fetched first because its OS type and hypervisor generation drive both the creation of
        // the definition and the checks below.
        AzureImageDao sourceCustomImage = AzureUtils.getCustomImage(manager, sourceImageName);
        this.getLog().info("Got Source Custom Image [" + sourceImageName + "].");

        // Finding resource group
        this.getLog().info("Getting Resource Group [" + resourceGroupName + "] from Azure Account.");
        AzureResourceGroupDao resourceGroup = AzureUtils.getResourceGroup(manager, resourceGroupName);
        this.getLog().info("Got Resource Group [" + resourceGroup + "].");

        // Finding gallery
        this.getLog().info("Getting Gallery  [" + galleryName + "] from Azure Account.");
        AzureGalleryDao gallery = AzureUtils.getGallery(manager, galleryName);
        this.getLog().info("Got Gallery [" + gallery + "].");

        // Assigned in both the lookup branch and the create branch, so it holds a value by the
        // time the checks run.
        AzureGalleryImageDao targetGalleryImage = null;
        this.getLog().info("Getting Gallery Image Definition [" + imageName + "] from Azure Account.");
        // Every RapidDeployException from the lookup, whatever its cause, is treated as a missing
        // definition and leads to creating one.
        try {
            // Searching gallery image
            targetGalleryImage = AzureUtils.getGalleryImage(manager, gallery, imageName);
            this.getLog().info("Got Gallery Image Definition [" + targetGalleryImage + "].");
        } catch (RapidDeployException e) {
            // Gallery image not found, so it is created
            this.getLog().info("Gallery Image Definition [" + imageName + "] not found.");

            // Creating Gallery Image
            this.getLog().info("Creating Gallery Image Definition [" + imageName + "] in Gallery [" + galleryName + "].");
            // A new definition takes its OS type and hypervisor generation from the source image
            // and the rest from the task values, and it then goes through the same checks as an
            // existing one.
            targetGalleryImage = AzureUtils.createGalleryImage(manager, resourceGroup, gallery, imageName, publisherName, offerName, sku, sourceCustomImage.getOperatingSystem(), sourceCustomImage.getHyperVGeneration(), AzureGalleryImageSecurityType.fromString(securityType));

            // Waiting for availability
            if (StringUtils.isNotEmpty(targetGalleryImage.getId())) {
                this.getLog().info("Waiting for Gallery Image Definition [" + galleryName + "/" + imageName + "] platform availability.");
                // Skipped when the new definition came back without an id.
                AzureUtils.waitForAvailability(manager, targetGalleryImage);
            }

            // Success
            this.getLog().info("Gallery Image Definition [" + galleryName + "/" + imageName + "] was created successfuly in Azure Account.");
        }

        // Checking existing definition
        if (!Strings.CS.equals(sourceCustomImage.getHyperVGeneration(), targetGalleryImage.getHyperVGeneration())) {
            // Strings.CS.equals is case-sensitive and null-safe, so two nulls match but V1 against
            // v1 does not; for example, a V2 source image against an existing V1 definition fails
            // here.
            throw new RapidDeployException("The Custom Image Hypervisor Generation [" + sourceCustomImage.getHyperVGeneration() + "] and existing Gallery Image Hypervisor Generation [" + targetGalleryImage.getHyperVGeneration() + "] does NOT match.");
        }
        // The source image's operating system is compared with the definition's OS type using the
        // same case-sensitive rule.
        if (!Strings.CS.equals(sourceCustomImage.getOperatingSystem(), targetGalleryImage.getOsType())) {
            throw new RapidDeployException("The Custom Image OS [" + sourceCustomImage.getOperatingSystem() + "] and existing Gallery Image OS [" + targetGalleryImage.getOsType() + "] does NOT match.");
        }
        // Publisher, offer and SKU must equal the requested values exactly, so an existing
        // definition with a different triple is rejected, not updated.
        if (!Strings.CS.equals(targetGalleryImage.getPublisher(), publisherName)) {
            throw new RapidDeployException("The publisher name [" + publisherName + "]  does NOT match with the existing Gallery Image Definition.");
        }
        if (!Strings.CS.equals(targetGalleryImage.getOffer(), offerName)) {
            throw new RapidDeployException("The offer name [" + offerName + "]  does NOT match with the existing Gallery Image Definition.");
        }
        if (!Strings.CS.equals(targetGalleryImage.getSku(), sku)) {
            throw new RapidDeployException("The SKU [" + sku + "]  does NOT match with the existing Gallery Image Definition.");
        }
        // The requested security type decides, through isSatisfiedBy with the definition's
        // security type and generation, whether the definition is acceptable; the message reports
        // a null definition security type as Standard.
        if (!AzureGalleryImageSecurityType.fromString(securityType).isSatisfiedBy(targetGalleryImage.getSecurityType(), targetGalleryImage.getHyperVGeneration())) {
            throw new RapidDeployException("The Security Type [" + AzureGalleryImageSecurityType.fromString(securityType) + "] does NOT match with the existing Gallery Image Definition [" + (targetGalleryImage.getSecurityType() == null ? "Standard" : targetGalleryImage.getSecurityType()) + "]. The security type cannot be changed on an existing Gallery Image Definition - delete it or use a different image name.");
        }

        // Creating gallery version
        this.getLog().info("Creating Gallery Image Version [" + versionName + "] in Gallery Image [" + galleryName + "/" + imageName + "].");
        // The version is built from the source custom image, with the storage account type,
        // regional replica count and exclude-from-latest flag read above.
        AzureGalleryImageVersionDao targetImageVersion = AzureUtils.createGalleryImageVersion(manager, gallery, targetGalleryImage, versionName, storageAccountType, regionalReplicaCount, excludeFromLatest, sourceCustomImage);

        // Waiting for availability
        if (StringUtils.isNotEmpty(targetImageVersion.getId())) {
            this.getLog().info("Waiting for Gallery Image Version [" + galleryName + "/" + imageName + "/" + versionName + "] platform availability.");
            // As with the definition, waiting happens only when an id came back.
            AzureUtils.waitForAvailability(manager, targetImageVersion);
        }

        // Success
        this.getLog().info("Gallery Image Version [" + galleryName + "/" + imageName + "/" + versionName + "] was created successfuly in Azure Account.");
        if (StringUtils.isNotBlank(outputParameter)) {
            this.getLog().info("Output " + outputParameter + ": " + galleryName + "/" + imageName + "/" + versionName);
            // The log shows the full gallery/image/version path, but the stored value is the
            // version's name as returned by createGalleryImageVersion.
            this.getJobParams().put(outputParameter, targetImageVersion.getName());
        }
    }

    @Override
    public List<String> getParamsIgnoredInReplacement() {
        // outputParameter is the only parameter listed as ignored in replacement; its value is
        // used as the key of the job parameter written at the end of runTask.
        return Arrays.asList("outputParameter");
    }
}
