/*
 * Wraps the Azure resource manager SDK for a deployment tool: it lists, finds, creates and deletes
 * VMs, sizes, marketplace images, custom images, storage blobs, resource groups, security groups
 * and shared image galleries, mostly returning them as DAO wrappers. A ComputeManager built by
 * buildComputeManager is passed into most calls and is used to reach the network, storage and
 * resource managers. Lookups scan full listings and throw RapidDeployException when nothing
 * matches. The waitFor methods poll those lookups every ten seconds, turning that exception into a
 * ready or gone signal. Instance creation validates inputs and regions, then finds or creates a
 * virtual network, public IP and NIC. It then chains fluent definition stages, editing the inner
 * model for settings the fluent calls lack.
 */
package com.jalvilia.rapiddeploy.plugins.cloudprovider.azure.utils;

import com.azure.core.credential.TokenCredential;
import com.azure.core.management.AzureEnvironment;
import com.azure.core.management.Region;
import com.azure.core.management.profile.AzureProfile;
import com.azure.identity.ClientSecretCredentialBuilder;
import com.azure.resourcemanager.compute.ComputeManager;
import com.azure.resourcemanager.compute.fluent.models.GalleryImageInner;
import com.azure.resourcemanager.compute.fluent.models.SshPublicKeyResourceInner;
import com.azure.resourcemanager.compute.fluent.models.VirtualMachineInner;
import com.azure.resourcemanager.compute.models.Disk;
import com.azure.resourcemanager.compute.models.Gallery;
import com.azure.resourcemanager.compute.models.GalleryImage;
import com.azure.resourcemanager.compute.models.GalleryImageFeature;
import com.azure.resourcemanager.compute.models.GalleryImageVersion;
import com.azure.resourcemanager.compute.models.HyperVGeneration;
import com.azure.resourcemanager.compute.models.HyperVGenerationTypes;
import com.azure.resourcemanager.compute.models.ManagedDiskParameters;
import com.azure.resourcemanager.compute.models.OSDisk;
import com.azure.resourcemanager.compute.models.OperatingSystemStateTypes;
import com.azure.resourcemanager.compute.models.OperatingSystemTypes;
import com.azure.resourcemanager.compute.models.PowerState;
import com.azure.resourcemanager.compute.models.SecurityEncryptionTypes;
import com.azure.resourcemanager.compute.models.SecurityProfile;
import com.azure.resourcemanager.compute.models.SecurityTypes;
import com.azure.resourcemanager.compute.models.StorageAccountType;
import com.azure.resourcemanager.compute.models.TargetRegion;
import com.azure.resourcemanager.compute.models.UefiSettings;
import com.azure.resourcemanager.compute.models.VMDiskSecurityProfile;
import com.azure.resourcemanager.compute.models.VirtualMachine;
import com.azure.resourcemanager.compute.models.VirtualMachineCustomImage;
import com.azure.resourcemanager.compute.models.VirtualMachineExtension;
import com.azure.resourcemanager.compute.models.VirtualMachineImage;
import com.azure.resourcemanager.compute.models.VirtualMachineOffer;
import com.azure.resourcemanager.compute.models.VirtualMachinePublisher;
import com.azure.resourcemanager.compute.models.VirtualMachineSize;
import com.azure.resourcemanager.compute.models.VirtualMachineSku;
import com.azure.resourcemanager.network.models.Network;
import com.azure.resourcemanager.network.models.NetworkInterface;
import com.azure.resourcemanager.network.models.NetworkSecurityGroup;
import com.azure.resourcemanager.network.models.NetworkSecurityRule;
import com.azure.resourcemanager.network.models.PublicIpAddress;
import com.azure.resourcemanager.resources.models.ResourceGroup;
import com.azure.resourcemanager.storage.models.AccountStatus;
import com.azure.resourcemanager.storage.models.StorageAccount;
import com.azure.storage.blob.BlobClient;
import com.azure.storage.blob.BlobContainerClient;
import com.azure.storage.blob.BlobServiceClient;
import com.azure.storage.blob.BlobServiceClientBuilder;
import com.azure.storage.blob.BlobUrlParts;
import com.jalvilia.rapiddeploy.exceptions.RapidDeployException;
import com.jalvilia.rapiddeploy.utilities.versioning.Version;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Strings;

/**
 * Holds no state of its own: every method is static and works only on the manager and DAOs passed
 * in.
 */
public class AzureUtils {

	/**
	 * Used under one name as both a blob metadata key and a custom image tag key, so the security
	 * type read from a VHD blob can be carried onto the image built from it and checked at
	 * instance creation.
	 */
	public static final String SOURCE_SECURITY_TYPE_TAG = "JalviLiaSourceSecurityType";

	/**
	 * Builds one AzureInstanceDao per VM in the subscription-wide listing; a subscription with no
	 * VMs gives an empty list rather than an exception.
	 */
	public static List<AzureInstanceDao> listCloudInstances(ComputeManager manager) {
		checkManager(manager);

		List<AzureInstanceDao> instances = new ArrayList<>();
		for (VirtualMachine vm : manager.virtualMachines().list()) {
			instances.add(new AzureInstanceDao(vm));
		}
		return instances;
	}

	/**
	 * Resolves the VM by exact, case-sensitive name through getVMByName. A blank name fails there
	 * with IllegalArgumentException, while a name with no match throws RapidDeployException, which
	 * the waitFor pollers rely on to tell presence from absence.
	 */
	public static AzureInstanceDao getCloudInstance(ComputeManager manager, String instanceName) {
		checkManager(manager);

		VirtualMachine vm = getVMByName(manager, instanceName);
		if (vm != null) {
			return new AzureInstanceDao(vm);
		}
		throw new RapidDeployException("Instance [" + instanceName + "] not found!");
	}

	/**
	 * Blocks until the named VM appears in the listing, checking every 10 seconds. Only
	 * RapidDeployException counts as not yet present; any other failure, such as a null manager or
	 * a blank name, propagates at once. There is no attempt limit, so it returns only on success
	 * or ends with InterruptedException.
	 */
	public static void waitForAvailability(ComputeManager manager, AzureInstanceDao instance)
			throws InterruptedException {
		boolean available = false;
		do {
			try {
				getCloudInstance(manager, instance.getInstanceName());
				available = true;
			} catch (RapidDeployException e) {
				Thread.sleep(10000);
			}
		} while (!available);
	}

	/**
	 * Reads the managed OS disk id from the VM's storage profile and fetches that Disk, pairing it
	 * with the VM in the returned image DAO; grantAccessToDisk and revokeAccessToDisk work from an
	 * image DAO's disk.
	 */
	public static AzureImageDao getCloudInstanceImage(ComputeManager manager, AzureInstanceDao instance) {
		checkManager(manager);
		checkInstanceVM(instance);

		VirtualMachine vm = instance.getVirtualMachine();
		Disk disk = manager.disks().getById(vm.storageProfile().osDisk().managedDisk().id());

		return new AzureImageDao(vm, disk);
	}

	public static AzureSizeDao getCloudInstanceSize(AzureInstanceDao instance) {
		checkInstanceVM(instance);

		VirtualMachine vm = instance.getVirtualMachine();
		// The VM's current size is matched by name against the sizes that VM reports as available;
		// if the current size is missing from that list, the method throws rather than returning
		// null.
		for (VirtualMachineSize size : vm.availableSizes()) {
			if (size.name().equals(vm.size().toString())) {
				return new AzureSizeDao(size);
			}
		}
		throw new RapidDeployException("VM Instance Size [" + vm.size() + "] not found!");
	}

	public static AzureSizeDao getCloudSize(ComputeManager manager, AzureResourceGroupDao resourceGroup,
			String sizeName) {
		checkManager(manager);
		checkResourceGroup(resourceGroup);
		checkIfNotBlank(sizeName, "Size name is BLANK!");

		// Searches the region's whole size catalogue rather than a VM-specific list, matching the
		// name exactly; a miss names both the size and the region in the error.
		for (VirtualMachineSize size : manager.virtualMachines().sizes().listByRegion(resourceGroup.getRegion())) {
			if (size.name().equals(sizeName)) {
				return new AzureSizeDao(size);
			}
		}

		throw new RapidDeployException(
				"VM Size [" + sizeName + "] not found in region [" + resourceGroup.getRegionName() + "]!");
	}

	public static Collection<AzureSizeDao> listCloudInstanceSizes(ComputeManager manager,
			AzureResourceGroupDao resourceGroup) {
		checkManager(manager);
		checkResourceGroup(resourceGroup);

		return listCloudInstanceSizes(manager, resourceGroup.getRegion());
	}

	/**
	 * Lists sizes for the fixed West Europe region instead of a resource group's region.
	 */
	public static Collection<AzureSizeDao> listDefaultCloudInstanceSizes(ComputeManager manager) {
		checkManager(manager);

		return listCloudInstanceSizes(manager, Region.EUROPE_WEST);
	}

	/**
	 * Shared by both public listing overloads, which have already checked the manager, so no check
	 * is repeated here.
	 */
	private static Collection<AzureSizeDao> listCloudInstanceSizes(ComputeManager manager, Region region) {
		List<AzureSizeDao> sizes = new ArrayList<>();
		for (VirtualMachineSize size : manager.virtualMachines().sizes().listByRegion(region)) {
			sizes.add(new AzureSizeDao(size));
		}
		return sizes;
	}

	public static List<AzureResourceExtensionDao> listCloudInstanceExtensions(AzureInstanceDao instance) {
		checkInstanceVM(instance);

		VirtualMachine vm = instance.getVirtualMachine();

		List<AzureResourceExtensionDao> extensions = new ArrayList<>();
		// listExtensions returns a map keyed by extension name; only its values are wrapped.
		for (VirtualMachineExtension extension : vm.listExtensions().values()) {
			extensions.add(new AzureResourceExtensionDao(extension));
		}

		return extensions;
	}

	public static List<AzureEndPointDao> listCloudInstanceEndPoints(AzureInstanceDao instance) {
		checkInstanceVM(instance);

		VirtualMachine vm = instance.getVirtualMachine();

		List<AzureEndPointDao> endpoints = new ArrayList<>();
		// Endpoints come from the security rules of the network security group on the VM's primary
		// NIC, one DAO per rule, so rules on other NICs are not included.
		for (NetworkSecurityRule rule : vm.getPrimaryNetworkInterface().getNetworkSecurityGroup().securityRules()
				.values()) {
			endpoints.add(new AzureEndPointDao(rule));
		}
		return endpoints;
	}

	public static Collection<AzureSshPublicKeyDao> listSshPublicKeys(ComputeManager manager,
			AzureResourceGroupDao resourceGroup) {
		checkManager(manager);
		checkResourceGroup(resourceGroup);

		ArrayList<AzureSshPublicKeyDao> sshPublicKeys = new ArrayList<>();

		// Calls the service client's SSH public key operations directly, which yield inner models,
		// and filters them to the resource group by name; the other overload lists the whole
		// subscription.
		for (SshPublicKeyResourceInner sshPublicKey : manager.serviceClient().getSshPublicKeys()
				.listByResourceGroup(resourceGroup.getName())) {
			sshPublicKeys.add(new AzureSshPublicKeyDao(sshPublicKey));
		}

		return sshPublicKeys;
	}

	public static Collection<AzureSshPublicKeyDao> listSshPublicKeys(ComputeManager manager) {
		checkManager(manager);

		ArrayList<AzureSshPublicKeyDao> sshPublicKeys = new ArrayList<>();

		for (SshPublicKeyResourceInner sshPublicKey : manager.serviceClient().getSshPublicKeys().list()) {
			sshPublicKeys.add(new AzureSshPublicKeyDao(sshPublicKey));
		}
		return sshPublicKeys;
	}

	public static void restartInstance(AzureInstanceDao instance) {
		checkInstanceVM(instance);

		VirtualMachine vm = instance.getVirtualMachine();
		// Restarts only a VM whose power state is RUNNING; any other state, including STOPPED or
		// DEALLOCATED, is left alone without error.
		if (vm.powerState().equals(PowerState.RUNNING)) {
			vm.restart();
		}
	}

	public static void startInstance(AzureInstanceDao instance) {
		if ((instance == null) || (instance.getVirtualMachine() == null)) {
			throw new IllegalArgumentException("Azure VM object is EMPTY!");
		}

		VirtualMachine vm = instance.getVirtualMachine();
		PowerState state = vm.powerState();

		// Starts the VM from either DEALLOCATED or STOPPED; a VM already running or in any other
		// state is left unchanged.
		if (state.equals(PowerState.DEALLOCATED) || (state.equals(PowerState.STOPPED))) {
			vm.start();
		}
	}

	public static void shutdownInstance(AzureInstanceDao instance) {
		if ((instance == null) || (instance.getVirtualMachine() == null)) {
			throw new IllegalArgumentException("Azure VM object is EMPTY!");
		}

		VirtualMachine vm = instance.getVirtualMachine();
		// Deallocates rather than only powering off, so a STOPPED VM is deallocated too and only
		// an already DEALLOCATED one is skipped.
		if (!vm.powerState().equals(PowerState.DEALLOCATED)) {
			vm.deallocate();
		}
	}

	public static void deleteInstance(ComputeManager manager, AzureInstanceDao instance, boolean removeDisk,
			boolean removeNetwork) {
		checkManager(manager);
		checkInstanceVM(instance);

		VirtualMachine vm = instance.getVirtualMachine();

		// The OS disk, primary NIC and public IP ids are read from the VM model before it is
		// deleted, because that model is where they are taken from.
		String vmId = vm.id();
		String osDiskId = vm.storageProfile().osDisk().managedDisk().id();
		String networkInterfaceId = vm.getPrimaryNetworkInterface().id();
		String publicIPAddressId = vm.getPrimaryPublicIPAddressId();

		// The VM is removed first, since Azure does not delete a disk or network interface while
		// it is still attached to a VM.
		manager.virtualMachines().deleteById(vmId);

		if (removeDisk)
			manager.disks().deleteById(osDiskId);

		// Removal covers only the primary NIC and its public IP; the virtual network, subnet and
		// security group used at creation are kept. The NIC goes before the IP address that is
		// bound to it.
		if (removeNetwork) {
			manager.networkManager().networkInterfaces().deleteById(networkInterfaceId);
			manager.networkManager().publicIpAddresses().deleteById(publicIPAddressId);
		}
	}

	/**
	 * Inverse of waitForAvailability: it sleeps 10 seconds only while the VM is still listed and
	 * returns as soon as the lookup throws RapidDeployException.
	 */
	public static void waitForUnavailability(ComputeManager manager, AzureInstanceDao instance)
			throws InterruptedException {
		boolean deleted = false;
		do {
			try {
				getCloudInstance(manager, instance.getInstanceName());
				Thread.sleep(10000);
			} catch (RapidDeployException e) {
				deleted = true;
			}
		} while (!deleted);
	}

	/**
	 * Deletes by the image's resource id and returns without waiting; waitForUnavailability with
	 * the image blocks until it is gone.
	 */
	public static void deleteCustomImage(ComputeManager manager, AzureImageDao image) {
		checkManager(manager);
		checkImage(image);

		manager.virtualMachineCustomImages().deleteById(image.getImage().id());
	}

	/**
	 * Looks the image up again by name through getCustomImage every 10 seconds until that throws
	 * RapidDeployException.
	 */
	public static void waitForUnavailability(ComputeManager manager, AzureImageDao image) throws InterruptedException {
		boolean deleted = false;
		do {
			try {
				getCustomImage(manager, image.getName());
				Thread.sleep(10000);
			} catch (RapidDeployException e) {
				deleted = true;
			}
		} while (!deleted);
	}

	/**
	 * Returns publisher names for the resource group's region in listing order, without sorting or
	 * removing duplicates.
	 */
	public static List<String> listPublisherNames(ComputeManager manager, AzureResourceGroupDao resourceGroup) {
		checkManager(manager);
		checkResourceGroup(resourceGroup);

		List<String> publisherNames = new ArrayList<>();
		for (VirtualMachinePublisher publisher : manager.virtualMachineImages().publishers()
				.listByRegion(resourceGroup.getRegion())) {
			publisherNames.add(publisher.name());
		}
		return publisherNames;
	}

	/**
	 * Matches the publisher case-sensitively with Strings.CS.equals and stops at the first match,
	 * then returns every offer name of that publisher.
	 */
	public static List<String> listOfferNames(ComputeManager manager, AzureResourceGroupDao resourceGroup,
			String publisherName) {
		checkManager(manager);
		checkResourceGroup(resourceGroup);
		checkIfNotEmpty(publisherName, "Publisher name is EMPTY!");

		VirtualMachinePublisher vmPublisher = null;
		for (VirtualMachinePublisher publisher : manager.virtualMachineImages().publishers()
				.listByRegion(resourceGroup.getRegion())) {
			if (Strings.CS.equals(publisherName, publisher.name())) {
				vmPublisher = publisher;
				break;
			}
		}

		if (vmPublisher == null) {
			throw new RapidDeployException("Publisher [" + publisherName + "] not found!");
		}

		List<String> offerNames = new ArrayList<>();
		for (VirtualMachineOffer offer : vmPublisher.offers().list()) {
			offerNames.add(offer.name());
		}
		return offerNames;
	}

	/**
	 * Walks publisher, then offer, each matched case-sensitively with the first match winning; a
	 * miss at either level throws RapidDeployException naming the level that failed.
	 */
	public static List<String> listSKUs(ComputeManager manager, AzureResourceGroupDao resourceGroup,
			String publisherName, String offerName) {
		checkManager(manager);
		checkResourceGroup(resourceGroup);
		checkIfNotEmpty(publisherName, "Publisher name is EMPTY!");
		checkIfNotBlank(offerName, "Offer name is EMPTY!");

		VirtualMachinePublisher vmPublisher = null;
		for (VirtualMachinePublisher publisher : manager.virtualMachineImages().publishers()
				.listByRegion(resourceGroup.getRegion())) {
			if (Strings.CS.equals(publisherName, publisher.name())) {
				vmPublisher = publisher;
				break;
			}
		}

		if (vmPublisher == null) {
			throw new RapidDeployException("Publisher [" + publisherName + "] not found!");
		}

		VirtualMachineOffer vmOffer = null;
		for (VirtualMachineOffer offer : vmPublisher.offers().list()) {
			if (Strings.CS.equals(offerName, offer.name())) {
				vmOffer = offer;
				break;
			}
		}

		if (vmOffer == null) {
			throw new RapidDeployException("Offer [" + offerName + "] not found!");
		}

		List<String> skus = new ArrayList<>();
		for (VirtualMachineSku sku : vmOffer.skus().list()) {
			skus.add(sku.name());
		}
		return skus;
	}

	/**
	 * Same walk one level deeper, ending at the SKU; the result is the image version names as
	 * listed, unsorted. A null or blank skuName matches no SKU and ends in the SKU not found
	 * exception.
	 */
	public static List<String> listVersions(ComputeManager manager, AzureResourceGroupDao resourceGroup,
			String publisherName, String offerName, String skuName) {
		checkManager(manager);
		checkResourceGroup(resourceGroup);
		checkIfNotEmpty(publisherName, "Publisher name is EMPTY!");
		checkIfNotBlank(offerName, "Offer name is EMPTY!");

		VirtualMachinePublisher vmPublisher = null;
		for (VirtualMachinePublisher publisher : manager.virtualMachineImages().publishers()
				.listByRegion(resourceGroup.getRegion())) {
			if (Strings.CS.equals(publisherName, publisher.name())) {
				vmPublisher = publisher;
				break;
			}
		}

		if (vmPublisher == null) {
			throw new RapidDeployException("Publisher [" + publisherName + "] not found!");
		}

		VirtualMachineOffer vmOffer = null;
		for (VirtualMachineOffer offer : vmPublisher.offers().list()) {
			if (Strings.CS.equals(offerName, offer.name())) {
				vmOffer = offer;
				break;
			}
		}

		if (vmOffer == null) {
			throw new RapidDeployException("Offer [" + offerName + "] not found!");
		}

		VirtualMachineSku vmSku = null;
		for (VirtualMachineSku sku : vmOffer.skus().list()) {
			if (Strings.CS.equals(skuName, sku.name())) {
				vmSku = sku;
				break;
			}
		}

		if (vmSku == null) {
			throw new RapidDeployException("SKU [" + skuName + "] not found!");
		}

		List<String> versions = new ArrayList<>();
		for (VirtualMachineImage image : vmSku.images().list()) {
			versions.add(image.version());
		}
		return versions;
	}

	/**
	 * Unlike listOfferNames, this matches the publisher case-insensitively. For the first matching
	 * publisher it yields one image per SKU of every offer: the version named latest if one
	 * appears, otherwise the highest by Version.compareTo.
	 */
	public static List<AzureVMImageDao> listVMImages(ComputeManager manager, AzureResourceGroupDao resourceGroup,
			String publisherName) {
		checkManager(manager);
		checkResourceGroup(resourceGroup);
		checkIfNotEmpty(publisherName, "Publisher name is EMPTY!");

		List<AzureVMImageDao> images = new ArrayList<>();
		for (VirtualMachinePublisher publisher : manager.virtualMachineImages().publishers()
				.listByRegion(resourceGroup.getRegion())) {
			if (!publisher.name().equalsIgnoreCase(publisherName)) {
				continue;
			}

			for (VirtualMachineOffer offer : publisher.offers().list()) {
				for (VirtualMachineSku sku : offer.skus().list()) {
					VirtualMachineImage latestVMImage = null;
					for (VirtualMachineImage vmImage : sku.images().list()) {
						// A version literally called latest, in any case, wins at once and ends
						// the scan of this SKU.
						if (vmImage.version().equalsIgnoreCase("latest")) {
							latestVMImage = vmImage;
							break;
						}
						// Keeps the newer of the candidate and this image. For listings A, B, C it
						// keeps A, replaces it with B when compareTo(A, B) < 0, then keeps B
						// unless compareTo(B, C) < 0.
						if (latestVMImage == null || Version.compareTo(latestVMImage.version(), vmImage.version()) < 0) {
							latestVMImage = vmImage;
						}
					}
					// A SKU with no images adds nothing, so the result can have fewer entries than
					// SKUs.
					if (latestVMImage != null) {
						images.add(new AzureVMImageDao(latestVMImage));
					}
				}
			}

			// Ends the publisher loop after the first case-insensitive match, so later publishers
			// differing only in case are not scanned.
			break;
		}

		return images;
	}

	/**
	 * Same as the six-argument form with a null version: the result is the version named latest or
	 * the highest one, or null when the SKU lists no images.
	 */
	public static AzureVMImageDao getVMImage(ComputeManager manager, AzureResourceGroupDao resourceGroup,
			String publisherName, String offerName, String skuName) {
		return getVMImage(manager, resourceGroup, publisherName, offerName, skuName, null);
	}

	/**
	 * Walks the publisher (case-insensitive), then the offer and SKU (both exact) to a single SKU,
	 * then picks an image from its listing. Each error message adds the levels already resolved,
	 * so the caller sees how far the path got.
	 */
	public static AzureVMImageDao getVMImage(ComputeManager manager, AzureResourceGroupDao resourceGroup,
			String publisherName, String offerName, String skuName, String version) {
		checkManager(manager);
		checkResourceGroup(resourceGroup);
		checkIfNotEmpty(publisherName, "Publisher name is EMPTY!");
		checkIfNotBlank(offerName, "Offer name is EMPTY!");

		if (StringUtils.isBlank(skuName)) {
			throw new IllegalArgumentException("SKU name is EMPTY!");
		}

		VirtualMachinePublisher publisher = null;
		VirtualMachineOffer offer = null;
		VirtualMachineSku sku = null;

		for (VirtualMachinePublisher item : manager.virtualMachineImages().publishers()
				.listByRegion(resourceGroup.getRegion())) {
			if (item.name().equalsIgnoreCase(publisherName)) {
				publisher = item;
				break;
			}
		}

		if (publisher == null) {
			throw new RapidDeployException("Publisher [" + publisherName + "] not found!");
		}

		for (VirtualMachineOffer item : publisher.offers().list()) {
			if (item.name().equals(offerName)) {
				offer = item;
				break;
			}
		}

		if (offer == null) {
			throw new RapidDeployException("Publisher [" + publisherName + "] offer [" + offerName + "] not found!");
		}

		for (VirtualMachineSku item : offer.skus().list()) {
			if (item.name().equals(skuName)) {
				sku = item;
				break;
			}
		}

		if (sku == null) {
			throw new RapidDeployException(
					"Publisher [" + publisherName + "] offer [" + offerName + "] SKU [" + skuName + "] not found!");
		}

		VirtualMachineImage latestVMImage = null;
		for (VirtualMachineImage vmImage : sku.images().list()) {
			// An exact, case-sensitive match of the requested version returns at once. This test
			// runs per image ahead of the latest test, so the loop may already have stopped at an
			// earlier entry named latest.
			if (StringUtils.isNotBlank(version) && Strings.CS.equals(version, vmImage.version())) {
				return new AzureVMImageDao(vmImage);
			}
			if (vmImage.version().equalsIgnoreCase("latest")) {
				latestVMImage = vmImage;
				break;
			}
			if (latestVMImage == null || Version.compareTo(latestVMImage.version(), vmImage.version()) < 0) {
				latestVMImage = vmImage;
			}
		}
		// Falls back to latest or the highest version when no requested version matched, including
		// a version that was given but not listed. Null comes back only when the SKU has no images
		// at all.
		if (latestVMImage != null) {
			return new AzureVMImageDao(latestVMImage);
		}
		return null;
	}

	/**
	 * Wraps every managed custom image in the subscription, across all resource groups.
	 */
	public static List<AzureImageDao> listVMCustomImages(ComputeManager manager) {
		checkManager(manager);

		List<AzureImageDao> images = new ArrayList<>();
		for (VirtualMachineCustomImage vmCustomImage : manager.virtualMachineCustomImages().list()) {
			images.add(new AzureImageDao(vmCustomImage));
		}
		return images;
	}

	/**
	 * Checks the manager inline rather than through checkManager, so the message differs. The name
	 * must match exactly, and the first match across all resource groups is returned.
	 */
	public static AzureImageDao getCustomImage(ComputeManager manager, String imageName) {
		if (manager == null) {
			throw new IllegalArgumentException("Azure object is EMPTY!");
		}
		checkIfNotBlank(imageName, "Image name is EMPTY!");

		for (VirtualMachineCustomImage vmCustomImage : manager.virtualMachineCustomImages().list()) {
			if (vmCustomImage.name().equals(imageName)) {
				return new AzureImageDao(vmCustomImage);
			}
		}
		throw new RapidDeployException("Custom Image [" + imageName + "] not found!");
	}

	/**
	 * Polls getCustomImage every 10 seconds until the name resolves; only RapidDeployException is
	 * retried.
	 */
	public static void waitForAvailability(ComputeManager manager, AzureImageDao image) throws InterruptedException {
		boolean available = false;
		do {
			try {
				getCustomImage(manager, image.getName());
				available = true;
			} catch (RapidDeployException e) {
				Thread.sleep(10000);
			}
		} while (!available);
	}

	/**
	 * Asks Disk.grantAccess for a read access URI valid for the given number of seconds and
	 * returns it. Access stays open until the duration passes or revokeAccessToDisk ends it.
	 */
	public static String grantAccessToDisk(AzureImageDao image, int imageAccessDurationInSeconds) {
		if (image == null) {
			throw new IllegalArgumentException("Image is EMPTY!");
		}
		if (image.getDisk() == null) {
			throw new IllegalArgumentException("Disk is EMPTY!");
		}

		Disk disk = image.getDisk();
		if (disk == null) {
			throw new RapidDeployException("Image disk [" + image.getId() + "] not found!");
		}

		return disk.grantAccess(imageAccessDurationInSeconds);
	}

	/**
	 * Ends the access opened by grantAccessToDisk on the same disk; the image DAO must still hold
	 * its Disk.
	 */
	public static void revokeAccessToDisk(AzureImageDao image) {
		if (image == null) {
			throw new IllegalArgumentException("Image is EMPTY!");
		}
		if (image.getDisk() == null) {
			throw new IllegalArgumentException("Disk is EMPTY!");
		}

		Disk disk = image.getDisk();
		if (disk == null) {
			throw new RapidDeployException("Image disk [" + image.getId() + "] not found!");
		}

		disk.revokeAccess();
	}

	/**
	 * Starts an asynchronous server-side copy of the blob at sourceUri into the given account,
	 * container and blob name. It returns a poll wrapper instead of waiting for the copy to
	 * finish.
	 */
	public static BlobCopyPollDao copyPageBlob(String sourceUri, AzureStorageAccountDao storageAccount,
			String containerName, String blobName, boolean overwrite)
			throws InvalidKeyException, URISyntaxException, MalformedURLException {
		if (StringUtils.isBlank(sourceUri)) {
			throw new IllegalArgumentException("Source URI is EMPTY!");
		}

		if (StringUtils.isBlank(containerName)) {
			throw new IllegalArgumentException("Container name is EMPTY!");
		}

		if (StringUtils.isBlank(blobName)) {
			throw new IllegalArgumentException("Blob name is EMPTY!");
		}

		BlobServiceClient blobServiceClient = getBlobServiceClient(storageAccount);
		BlobContainerClient blobContainerClient = blobServiceClient.getBlobContainerClient(containerName);

		// The target container is created on first use, so callers need not prepare it.
		blobContainerClient.createIfNotExists();

		// The reported URI is the account's blob endpoint with container and blob appended as
		// given. For endpoint E, container vhds and blob os.vhd it is E + "vhds/os.vhd", so E must
		// end with a slash for the result to be well formed.
		String blobUri = storageAccount.getBlob() + containerName + "/" + blobName;
		BlobClient blobClient = blobContainerClient.getBlobClient(blobName);

		// With overwrite, an existing blob is deleted before the copy. Without it, an existing
		// blob stops the method before any copy begins.
		if (overwrite) {
			blobClient.deleteIfExists();
		} else {
			if (blobClient.exists()) {
				throw new RapidDeployException("Blob [" + blobUri + "] already exist!");
			}
		}

		// Passing the source through URI and URL rejects malformed strings with URISyntaxException
		// or MalformedURLException before any copy request. The returned poller checks copy status
		// at one-second intervals.
		return new BlobCopyPollDao(sourceUri, blobUri,
				blobClient.beginCopy(new URI(sourceUri).toURL().toString(), Duration.ofSeconds(1)));
	}

	/**
	 * Splits the blob URI into container and blob names with BlobUrlParts and deletes through a
	 * client built from the given account's key; the account named inside the URI is not used.
	 * Returns false when there was nothing to delete.
	 */
	public static boolean deleteBlog(AzureStorageAccountDao storageAccount, String blobUri)
			throws InvalidKeyException, URISyntaxException, MalformedURLException {
		if (StringUtils.isBlank(blobUri)) {
			throw new IllegalArgumentException("Media Link URI is EMPTY!");
		}

		BlobUrlParts urlParts = BlobUrlParts.parse(new URI(blobUri).toURL());

		BlobServiceClient blobServiceClient = getBlobServiceClient(storageAccount);
		BlobContainerClient blobContainerClient = blobServiceClient
				.getBlobContainerClient(urlParts.getBlobContainerName());

		BlobClient blobClient = blobContainerClient.getBlobClient(urlParts.getBlobName());

		return blobClient.deleteIfExists();
	}

	/**
	 * Exact-name lookup over all storage accounts in the subscription; a null or unmatched name
	 * throws RapidDeployException.
	 */
	public static AzureStorageAccountDao getStorageAccount(ComputeManager manager, String storageAccountName) {
		checkManager(manager);

		for (StorageAccount storageAccount : manager.storageManager().storageAccounts().list()) {
			if (storageAccount.name().equals(storageAccountName)) {
				return new AzureStorageAccountDao(storageAccount);
			}
		}
		throw new RapidDeployException("Storage Account [" + storageAccountName + "] not found!");
	}

	/**
	 * Finds the account whose primary blob endpoint is a prefix of the image's VHD URI. Accounts
	 * without endpoint data are skipped, and the first prefix match wins.
	 */
	public static AzureStorageAccountDao getStorageAccount(ComputeManager manager, AzureImageDao image) {
		checkManager(manager);
		checkImage(image);
		checkVHDURI(image);

		String blobURI = image.getVirtualHardDiskURI();
		for (StorageAccount storageAccount : manager.storageManager().storageAccounts().list()) {
			if ((storageAccount.endPoints() != null) && (storageAccount.endPoints().primary() != null) && Strings.CS
					.startsWith(blobURI, storageAccount.endPoints().primary().blob())) {
				return new AzureStorageAccountDao(storageAccount);
			}
		}
		throw new RapidDeployException(
				"Storage Account for Image Blob [" + image.getVirtualHardDiskURI() + "] not found!");
	}

	public static AzureImageDao createCustomImage(ComputeManager manager, String imageName,
			AzureResourceGroupDao resourceGroup, String hyperVGeneration, boolean isWindows, String sourceVhdUrl) {
		checkManager(manager);
		checkIfNotBlank(imageName, "Image name is EMPTY!");
		checkResourceGroup(resourceGroup);
		checkIfNotBlank(sourceVhdUrl, "Source VHD URI is EMPTY!");

		// A blank generation defaults to V1; otherwise the string is parsed with
		// HyperVGenerationTypes.fromString.
		HyperVGenerationTypes hvgt = StringUtils.isNotBlank(hyperVGeneration)
				? HyperVGenerationTypes.fromString(hyperVGeneration)
				: HyperVGenerationTypes.V1;

		// Detect source image security type from the source VHD blob metadata.
		String sourceSecurityType = getBlobSourceSecurityType(manager, sourceVhdUrl);

		VirtualMachineCustomImage.DefinitionStages.WithCreate withCreate;
		// Both branches build the same definition and differ only in the OS declared for the VHD,
		// which is always marked generalized.
		if (isWindows) {
			withCreate = manager.virtualMachineCustomImages().define(imageName).withRegion(resourceGroup.getRegion())
					.withExistingResourceGroup(resourceGroup.getResourceGroup()).withHyperVGeneration(hvgt)
					.withWindowsFromVhd(sourceVhdUrl, OperatingSystemStateTypes.GENERALIZED);
		} else {
			withCreate = manager.virtualMachineCustomImages().define(imageName).withRegion(resourceGroup.getRegion())
					.withExistingResourceGroup(resourceGroup.getResourceGroup()).withHyperVGeneration(hvgt)
					.withLinuxFromVhd(sourceVhdUrl, OperatingSystemStateTypes.GENERALIZED);
		}

		// Since getBlobSourceSecurityType returns null for Standard, only images from non-standard
		// sources carry the tag.
		if (sourceSecurityType != null) {
			withCreate = withCreate.withTag(SOURCE_SECURITY_TYPE_TAG, sourceSecurityType);
		}

		return new AzureImageDao(withCreate.create());
	}

	/**
	 * Reads the security-type metadata back from the VHD blob. The URL's account name selects a
	 * storage account through getStorageAccount, and that account's key builds the blob client.
	 * Blank values and Standard both come back as null, and so does any exception on the way,
	 * including an unknown account.
	 */
	private static String getBlobSourceSecurityType(ComputeManager manager, String sourceVhdUrl) {
		try {
			BlobUrlParts urlParts = BlobUrlParts.parse(new URI(sourceVhdUrl).toURL());
			AzureStorageAccountDao storageAccount = getStorageAccount(manager, urlParts.getAccountName());
			BlobServiceClient blobServiceClient = getBlobServiceClient(storageAccount);
			BlobClient blobClient = blobServiceClient.getBlobContainerClient(urlParts.getBlobContainerName())
					.getBlobClient(urlParts.getBlobName());
			Map<String, String> metadata = blobClient.getProperties().getMetadata();
			String value = metadata != null ? metadata.get(SOURCE_SECURITY_TYPE_TAG) : null;
			return (StringUtils.isNotBlank(value) && !AzureSecurityType.STANDARD.toString().equals(value)) ? value
					: null;
		} catch (Exception e) {
			// Best-effort read; any failure yields no security type.
			return null;
		}
	}

	/**
	 * Stamps a blob's metadata with the source security type. Nothing is
	 * written for {@code Standard} or a null security type.
	 */
	public static void setBlobSourceSecurityType(AzureStorageAccountDao storageAccount, String containerName,
			String blobName, AzureSecurityType securityType) {
		checkStorageAccount(storageAccount);
		checkIfNotBlank(containerName, "Container name is EMPTY!");
		checkIfNotBlank(blobName, "Blob name is EMPTY!");

		if ((securityType == null) || securityType.equals(AzureSecurityType.STANDARD)) {
			return;
		}

		// Set Blob Metadata replaces the blob's whole metadata set, so any other metadata on the
		// blob is dropped and only this tag remains.
		BlobServiceClient blobServiceClient = getBlobServiceClient(storageAccount);
		blobServiceClient.getBlobContainerClient(containerName).getBlobClient(blobName)
				.setMetadata(Map.of(SOURCE_SECURITY_TYPE_TAG, securityType.toString()));
	}

	/**
	 * Reads the effective security type of a VM from its security profile.
	 */
	public static AzureSecurityType getInstanceSecurityType(AzureInstanceDao instance) {
		checkInstanceVM(instance);

		SecurityProfile securityProfile = instance.getVirtualMachine().innerModel()
				.securityProfile();
		// Only CONFIDENTIAL_VM and TRUSTED_LAUNCH map to their own values; a missing profile, a
		// missing type or any other type reads as STANDARD.
		if ((securityProfile != null) && (securityProfile.securityType() != null)) {
			if (SecurityTypes.CONFIDENTIAL_VM.equals(securityProfile.securityType())) {
				return AzureSecurityType.CONFIDENTIAL;
			}
			if (SecurityTypes.TRUSTED_LAUNCH.equals(securityProfile.securityType())) {
				return AzureSecurityType.TRUSTED_LAUNCH;
			}
		}
		return AzureSecurityType.STANDARD;
	}

	/**
	 * Keeps accounts whose region name string equals the resource group's and whose primary or
	 * secondary location reports AVAILABLE.
	 */
	public static List<AzureStorageAccountDao> listAvailableStorages(ComputeManager manager,
			AzureResourceGroupDao resourceGroup) {
		checkManager(manager);
		checkResourceGroup(resourceGroup);

		List<AzureStorageAccountDao> storages = new ArrayList<>();
		for (StorageAccount storageAccount : manager.storageManager().storageAccounts().list()) {
			if (!storageAccount.regionName().equals(resourceGroup.getRegionName())) {
				continue;
			}

			if (storageAccount.accountStatuses().primary().equals(AccountStatus.AVAILABLE)
					|| storageAccount.accountStatuses().secondary().equals(AccountStatus.AVAILABLE)) {

				storages.add(new AzureStorageAccountDao(storageAccount));
			}
		}

		return storages;
	}

	public static List<AzureStorageAccountDao> listStorageAccounts(ComputeManager manager) {
		checkManager(manager);

		List<AzureStorageAccountDao> storages = new ArrayList<>();
		for (StorageAccount storageAccount : manager.storageManager().storageAccounts().list()) {
			storages.add(new AzureStorageAccountDao(storageAccount));
		}
		return storages;
	}

	/**
	 * Creates a general-purpose account in the resource group's region, with the SDK's defaults
	 * for everything else, and returns once create() completes.
	 */
	public static AzureStorageAccountDao createStorage(ComputeManager manager, String storageAccountName,
			AzureResourceGroupDao resourceGroup) {
		checkManager(manager);
		checkIfNotBlank(storageAccountName, "Storage account name is EMPTY!");
		checkResourceGroup(resourceGroup);

		return new AzureStorageAccountDao(manager.storageManager().storageAccounts().define(storageAccountName)
				.withRegion(resourceGroup.getRegion()).withExistingResourceGroup(resourceGroup.getName())
				.withGeneralPurposeAccountKind().create());
	}

	public static List<AzureResourceGroupDao> listResourceGroups(ComputeManager manager) {
		checkManager(manager);

		List<AzureResourceGroupDao> resourceGroups = new ArrayList<>();
		for (ResourceGroup resourceGroup : manager.resourceManager().resourceGroups().list()) {
			resourceGroups.add(new AzureResourceGroupDao(resourceGroup));
		}
		return resourceGroups;
	}

	/**
	 * Exact, case-sensitive name match over all resource groups; the first match is returned.
	 */
	public static AzureResourceGroupDao getResourceGroup(ComputeManager manager, String resourceGroupName) {
		checkManager(manager);
		checkIfNotEmpty(resourceGroupName, "Resource group name is EMPTY!");

		for (ResourceGroup resourceGroup : manager.resourceManager().resourceGroups().list()) {
			if (resourceGroup.name().equals(resourceGroupName)) {
				return new AzureResourceGroupDao(resourceGroup);
			}
		}
		throw new RapidDeployException("Resource Group [" + resourceGroupName + "] not found!");
	}

	public static List<AzureSecurityGroupDao> listSecurityGroups(ComputeManager manager) {
		checkManager(manager);

		List<AzureSecurityGroupDao> securityGroups = new ArrayList<>();
		for (NetworkSecurityGroup securityGroup : manager.networkManager().networkSecurityGroups().list()) {
			securityGroups.add(new AzureSecurityGroupDao(securityGroup));
		}
		return securityGroups;
	}

	/**
	 * Validates with StringUtils.isEmpty, so unlike the other lookups a whitespace-only name
	 * passes this check and then simply finds no group.
	 */
	public static AzureSecurityGroupDao getSecurityGroup(ComputeManager manager, String securityGroupName) {
		checkManager(manager);

		if (StringUtils.isEmpty(securityGroupName)) {
			throw new IllegalArgumentException("Security group name is EMPTY!");
		}
		for (NetworkSecurityGroup securityGroup : manager.networkManager().networkSecurityGroups().list()) {
			if (securityGroup.name().equals(securityGroupName)) {
				return new AzureSecurityGroupDao(securityGroup);
			}
		}
		throw new RapidDeployException("Security Group [" + securityGroupName + "] not found!");
	}

	/**
	 * Creates a VM from a managed custom image. It checks the required strings, then the SSH key
	 * or password, then the DAOs, then that the security group, storage account and image match
	 * the resource group's region, then the Confidential tag. Only after all of these are any
	 * network resources made, so every rejection comes before anything is created in Azure.
	 */
	public static AzureInstanceDao createInstance(ComputeManager manager, String instanceName, AzureSizeDao size,
			AzureResourceGroupDao resourceGroup, AzureSecurityGroupDao securityGroup,
			AzureStorageAccountDao storageAccount, AzureImageDao image, String username, String password,
			String sshPublicKeyName, String userData, String customData) {
		checkManager(manager);
		checkIfNotEmpty(instanceName, "Instance name is EMPTY!");
		checkIfNotEmpty(username, "Username is EMPTY!");

		// A named SSH key replaces the password. The key is fetched from the resource group and
		// must resolve to non-blank text, and the password is required only when no key name is
		// given.
		String sshPublicKey = null;
		if (StringUtils.isNotBlank(sshPublicKeyName)) {
			sshPublicKey = getSshPublicKey(manager, resourceGroup, sshPublicKeyName);
			checkIfNotBlank(sshPublicKey, "SSH Public Key [" + sshPublicKeyName + "] NOT found!");
		} else {
			checkIfNotEmpty(password, "Password is EMPTY!");
		}

		checkSize(size);
		checkImage(image);
		checkResourceGroup(resourceGroup);
		checkSecurityGroup(securityGroup);
		checkStorageAccount(storageAccount);

		// Regions are compared as Region objects; each mismatch names the offending resource's
		// region and the expected one.
		if (!securityGroup.getSecurityGroup().region().equals(resourceGroup.getRegion())) {
			throw new RapidDeployException("Security Group Region [" + securityGroup.getRegionName()
					+ "] does not match with the specified [" + resourceGroup.getRegionName() + "].");
		}

		if (!storageAccount.getStorageAccount().region().equals(resourceGroup.getRegion())) {
			throw new RapidDeployException("Storage Account Region [" + storageAccount.getRegionName()
					+ "] does not match with the specified [" + resourceGroup.getRegionName() + "].");
		}

		if (!image.getImage().region().equals(resourceGroup.getRegion())) {
			throw new RapidDeployException("Image Region [" + image.getRegionName()
					+ "] does not match with the specified [" + resourceGroup.getRegionName() + "].");
		}

		// A Custom Image tagged as built from a Confidential VM is rejected up
		// front with guidance to use a Gallery Image instead.
		String sourceSecurityType = (image.getImage().tags() != null)
				? image.getImage().tags().get(SOURCE_SECURITY_TYPE_TAG) : null;
		if (AzureSecurityType.CONFIDENTIAL.toString().equals(sourceSecurityType)) {
			throw new RapidDeployException("Custom Image [" + image.getName() + "] was built from a Confidential VM"
					+ " (image tag " + SOURCE_SECURITY_TYPE_TAG + "=" + sourceSecurityType
					+ "). Azure cannot create Confidential VMs from a managed Custom Image, and"
					+ " this image's operating system will not complete provisioning as a Standard"
					+ " VM. Create the instance from a Gallery Image with Security Type [Confidential]"
					+ " instead.");
		}

		// Network resources are named after the instance: for web1 they are web1-vnet, web1-ip and
		// web1-nic, with the DNS label web1. Each helper first looks for something it can reuse
		// before creating anything.
		Network network = getPrimaryNetwork(manager, resourceGroup, instanceName + "-vnet");
		PublicIpAddress publicIPAddress = getPublicIpAddress(manager, resourceGroup, instanceName + "-ip", instanceName);
		NetworkInterface networkInterface = getNetworkInterface(manager, resourceGroup, securityGroup, network,
				publicIPAddress, instanceName + "-nic");

		VirtualMachine.DefinitionStages.WithFromImageCreateOptionsManaged withImageStage;
		VirtualMachine.DefinitionStages.WithProximityPlacementGroup withProximityPlacementGroup = manager
				.virtualMachines().define(instanceName).withRegion(resourceGroup.getRegion())
				.withExistingResourceGroup(resourceGroup.getResourceGroup())
				.withExistingPrimaryNetworkInterface(networkInterface);
		// Windows images always take the admin password, even when an SSH key was resolved; the
		// key is used only on the Linux path. This path sets custom and user data but no security
		// type or OS disk size.
		if (image.getImage().osDiskImage().osType().equals(OperatingSystemTypes.WINDOWS)) {
			withImageStage = withProximityPlacementGroup.withGeneralizedWindowsCustomImage(image.getImage().id())
					.withAdminUsername(username).withAdminPassword(password);
			VirtualMachine.DefinitionStages.WithCreate withCreate = applyCustomData(withImageStage, customData)
					.withSize(size.getName()).withExistingStorageAccount(storageAccount.getStorageAccount());
			return new AzureInstanceDao(applyUserData(withCreate, userData).create());
		}
		VirtualMachine.DefinitionStages.WithLinuxRootPasswordOrPublicKeyManaged withRootUsername = withProximityPlacementGroup
				.withGeneralizedLinuxCustomImage(image.getImage().id()).withRootUsername(username);
		// On Linux the SSH key is used when present, otherwise the root password; the two are
		// never both applied.
		VirtualMachine.DefinitionStages.WithLinuxCreateManaged withRootCredentials = StringUtils
				.isNotBlank(sshPublicKey) ? withRootUsername.withSsh(sshPublicKey)
						: withRootUsername.withRootPassword(password);
		VirtualMachine.DefinitionStages.WithCreate withCreate = applyCustomData(withRootCredentials, customData)
				.withSize(size.getName()).withExistingStorageAccount(storageAccount.getStorageAccount());
		return new AzureInstanceDao(applyUserData(withCreate, userData).create());
	}

	/**
	 * Gallery overload without security options: it forwards STANDARD with no encryption type, so
	 * no security profile is added.
	 */
	public static AzureInstanceDao createInstance(ComputeManager manager, String instanceName, AzureSizeDao size,
			AzureResourceGroupDao resourceGroup, AzureSecurityGroupDao securityGroup,
			AzureStorageAccountDao storageAccount, AzureGalleryDao gallery, AzureGalleryImageDao image,
			AzureGalleryImageVersionDao version, String username, String password, String sshPublicKeyName,
			String userData, String customData) {
		return createInstance(manager, instanceName, size, resourceGroup, securityGroup, storageAccount, gallery, image,
				version, username, password, sshPublicKeyName, AzureSecurityType.STANDARD,
				(AzureSecurityEncryptionType) null, userData, customData);
	}

	/**
	 * Gallery-image variant of instance creation. Besides the common checks, it requires the
	 * gallery to be in the resource group's region. It also rejects a non-standard security type
	 * for an image whose Hyper-V generation string equals V1.
	 */
	public static AzureInstanceDao createInstance(ComputeManager manager, String instanceName, AzureSizeDao size,
			AzureResourceGroupDao resourceGroup, AzureSecurityGroupDao securityGroup,
			AzureStorageAccountDao storageAccount, AzureGalleryDao gallery, AzureGalleryImageDao image,
			AzureGalleryImageVersionDao version, String username, String password, String sshPublicKeyName,
			AzureSecurityType securityType, AzureSecurityEncryptionType securityEncryptionType, String userData,
			String customData) {
		checkManager(manager);
		checkIfNotEmpty(instanceName, "Instance name is EMPTY!");
		checkIfNotEmpty(username, "Username is EMPTY!");

		String sshPublicKey = null;
		if (StringUtils.isNotBlank(sshPublicKeyName)) {
			sshPublicKey = getSshPublicKey(manager, resourceGroup, sshPublicKeyName);
			checkIfNotBlank(sshPublicKey, "SSH Public Key [" + sshPublicKeyName + "] NOT found!");
		} else {
			checkIfNotEmpty(password, "Password is EMPTY!");
		}

		checkSize(size);
		checkGallery(gallery);
		checkGalleryImage(image);
		checkGalleryImageVersion(version);
		checkResourceGroup(resourceGroup);
		checkSecurityGroup(securityGroup);
		checkStorageAccount(storageAccount);

		if (!securityGroup.getSecurityGroup().region().equals(resourceGroup.getRegion())) {
			throw new RapidDeployException("Security Group Region [" + securityGroup.getRegionName()
					+ "] does not match with the specified [" + resourceGroup.getRegionName() + "].");
		}

		if (!storageAccount.getStorageAccount().region().equals(resourceGroup.getRegion())) {
			throw new RapidDeployException("Storage Account Region [" + storageAccount.getRegionName()
					+ "] does not match with the specified [" + resourceGroup.getRegionName() + "].");
		}

		if (!gallery.getRegion().equals(resourceGroup.getRegion())) {
			throw new RapidDeployException("Gallery Region [" + gallery.getRegionName()
					+ "] does not match with the specified [" + resourceGroup.getRegionName() + "].");
		}

		checkSecurityType(securityType);
		// TRUSTED_LAUNCH on an image reporting V1 fails here, before any network resource exists;
		// STANDARD passes whatever the generation.
		if (!securityType.equals(AzureSecurityType.STANDARD)
				&& HyperVGeneration.V1.toString().equals(image.getHyperVGeneration())) {
			throw new RapidDeployException("Gallery Image Hyper Visor Version [" + image.getHyperVGeneration()
					+ "] does not support Security Type [" + securityType + "].");
		}

		Network network = getPrimaryNetwork(manager, resourceGroup, instanceName + "-vnet");
		PublicIpAddress publicIPAddress = getPublicIpAddress(manager, resourceGroup, instanceName + "-ip", instanceName);
		NetworkInterface networkInterface = getNetworkInterface(manager, resourceGroup, securityGroup, network,
				publicIPAddress, instanceName + "-nic");

		VirtualMachine.DefinitionStages.WithFromImageCreateOptionsManaged withImageStage;
		VirtualMachine.DefinitionStages.WithProximityPlacementGroup withProximityPlacementGroup = manager
				.virtualMachines().define(instanceName).withRegion(resourceGroup.getRegion())
				.withExistingResourceGroup(resourceGroup.getResourceGroup())
				.withExistingPrimaryNetworkInterface(networkInterface);
		// The OS is taken from the gallery image definition as text and compared with the WINDOWS
		// enum's text; anything else goes to the Linux path.
		if (image.getOsType().equals(OperatingSystemTypes.WINDOWS.toString())) {
			withImageStage = withProximityPlacementGroup.withGeneralizedWindowsGalleryImageVersion(version.getId())
					.withAdminUsername(username).withAdminPassword(password);
			VirtualMachine.DefinitionStages.WithCreate withCreate = applyCustomData(withImageStage, customData)
					.withSize(size.getName()).withExistingStorageAccount(storageAccount.getStorageAccount());
			// The security type is applied after size and storage account, just before user data
			// is added and create() is called.
			withCreate = applySecurityType(withCreate, securityType, securityEncryptionType);
			return new AzureInstanceDao(applyUserData(withCreate, userData).create());
		}
		VirtualMachine.DefinitionStages.WithLinuxRootPasswordOrPublicKeyManaged withRootUsername = withProximityPlacementGroup
				.withGeneralizedLinuxGalleryImageVersion(version.getId()).withRootUsername(username);
		VirtualMachine.DefinitionStages.WithLinuxCreateManaged withRootCredentials = StringUtils
				.isNotBlank(sshPublicKey) ? withRootUsername.withSsh(sshPublicKey)
						: withRootUsername.withRootPassword(password);
		VirtualMachine.DefinitionStages.WithCreate withCreate = applyCustomData(withRootCredentials, customData)
				.withSize(size.getName()).withExistingStorageAccount(storageAccount.getStorageAccount());
		withCreate = applySecurityType(withCreate, securityType, securityEncryptionType);
		return new AzureInstanceDao(applyUserData(withCreate, userData).create());
	}

	// Trusted Launch uses the fluent API; Confidential sets the security profile
	// and the OS disk encryption type directly on the inner model.
	private static VirtualMachine.DefinitionStages.WithCreate applySecurityType(
			VirtualMachine.DefinitionStages.WithCreate withCreate, AzureSecurityType securityType,
			AzureSecurityEncryptionType securityEncryptionType) {
		if (securityType.equals(AzureSecurityType.TRUSTED_LAUNCH)) {
			// Trusted Launch is expressed entirely through fluent calls that turn on secure boot
			// and vTPM.
			return withCreate.withTrustedLaunch().withSecureBoot().withVTpm();
		}
		if (securityType.equals(AzureSecurityType.CONFIDENTIAL)) {
			// The cast relies on the definition stage being the VirtualMachine under construction.
			// Edits to its inner model go out with the later create().
			final VirtualMachineInner inner = ((VirtualMachine) withCreate).innerModel();
			inner.withSecurityProfile(new SecurityProfile().withSecurityType(SecurityTypes.CONFIDENTIAL_VM)
					.withUefiSettings(new UefiSettings().withSecureBootEnabled(true).withVTpmEnabled(true)));
			OSDisk osDisk = inner.storageProfile().osDisk();
			// The OS disk may not have managed-disk parameters yet at this stage; they are added
			// so the disk security profile has somewhere to live.
			if (osDisk.managedDisk() == null) {
				osDisk.withManagedDisk(new ManagedDiskParameters());
			}
			// Without an explicit encryption type, VMGUEST_STATE_ONLY is used. The enum's text is
			// converted with SecurityEncryptionTypes.fromString, so it must match the service's
			// names.
			AzureSecurityEncryptionType encryptionType = securityEncryptionType != null ? securityEncryptionType
					: AzureSecurityEncryptionType.VMGUEST_STATE_ONLY;
			osDisk.managedDisk().withSecurityProfile(new VMDiskSecurityProfile()
					.withSecurityEncryptionType(SecurityEncryptionTypes.fromString(encryptionType.toString())));
		}
		// STANDARD, and any type other than the two handled above, returns the definition
		// unchanged.
		return withCreate;
	}

	// Applies the OS disk size only when provided; a value that is not a
	// positive whole number is rejected.
	private static VirtualMachine.DefinitionStages.WithCreate applyOsDiskSize(VirtualMachine.DefinitionStages.WithCreate withCreate, String osDiskSizeGB) {
		if (StringUtils.isBlank(osDiskSizeGB)) {
			return withCreate;
		}
		int sizeGB;
		try {
			// Whitespace is trimmed first, so " 64 " becomes 64. "64.5", "abc" and values beyond
			// int range all fail parsing and get the same whole-number message, while "0" or "-5"
			// parse and are rejected below.
			sizeGB = Integer.parseInt(osDiskSizeGB.trim());
		} catch (NumberFormatException e) {
			throw new RapidDeployException("OS disk size [" + osDiskSizeGB + "] is not a whole number of GB.");
		}
		if (sizeGB <= 0) {
			throw new RapidDeployException("OS disk size [" + sizeGB + "] must be greater than zero.");
		}
		return withCreate.withOSDiskSizeInGB(sizeGB);
	}

	private static VirtualMachine.DefinitionStages.WithCreate applyUserData(VirtualMachine.DefinitionStages.WithCreate withCreate, String userData) {
		// Blank user data is skipped; otherwise the text is sent Base64-encoded, the form the VM
		// user data field takes.
		if (StringUtils.isNotBlank(userData)) {
			return withCreate.withUserData(encodeBase64(userData));
		}
		return withCreate;
	}

	/**
	 * Encodes the UTF-8 bytes of the text; for example "hi" becomes "aGk=".
	 */
	private static String encodeBase64(String data) {
		return Base64.getEncoder().encodeToString(data.getBytes(StandardCharsets.UTF_8));
	}

	private static VirtualMachine.DefinitionStages.WithFromImageCreateOptionsManaged applyCustomData(
			VirtualMachine.DefinitionStages.WithFromImageCreateOptionsManaged withImageStage, String customData) {
		// Same blank rule and encoding as applyUserData, applied to the image stage shared by the
		// Windows and Linux paths.
		if (StringUtils.isNotBlank(customData)) {
			return withImageStage.withCustomData(encodeBase64(customData));
		}
		return withImageStage;
	}

	private static NetworkInterface getNetworkInterface(ComputeManager manager, AzureResourceGroupDao resourceGroup,
			AzureSecurityGroupDao securityGroup, Network network, PublicIpAddress publicIPAddress,
			String networkInterfaceName) {
		// Returns any network interface in the subscription with this name, whatever its resource
		// group, network or security group. Only when none exists is a new one built on the
		// network's default subnet, with a dynamic private IP, the given public IP and the
		// security group.
		for (NetworkInterface item : manager.networkManager().networkInterfaces().list()) {
			if (item.name().equals(networkInterfaceName)) {
				return item;
			}
		}

		NetworkInterface networkInterface = manager.networkManager().networkInterfaces()
				.define(networkInterfaceName).withRegion(resourceGroup.getRegion())
				.withExistingResourceGroup(resourceGroup.getName()).withExistingPrimaryNetwork(network)
				.withSubnet("default").withPrimaryPrivateIPAddressDynamic()
				.withExistingPrimaryPublicIPAddress(publicIPAddress)
				.withExistingNetworkSecurityGroup(securityGroup.getSecurityGroup()).create();

		// After creation the NIC is fetched by id until a call returns without
		// RapidDeployException, pausing one second between tries. An interrupt during the pause
		// ends the wait and is not passed on.
		if (networkInterface.id() != null) {
			boolean available = false;
			do {
				try {
					manager.networkManager().networkInterfaces().getById(networkInterface.id());
					available = true;
				} catch (RapidDeployException e) {
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e1) {
						available = true;
					}
				}
			} while (!available);
		}

		return networkInterface;
	}

	private static PublicIpAddress getPublicIpAddress(ComputeManager manager, AzureResourceGroupDao resourceGroup,
			String publicIpAddressName, String dnsName) {
		// Same reuse-then-create pattern as getNetworkInterface: any public IP in the subscription
		// with this name is returned as is. A new one gets a dynamic address and a DNS label from
		// the lowercased dnsName, so Web1 gives web1.
		for (PublicIpAddress item : manager.networkManager().publicIpAddresses().list()) {
			if (item.name().equals(publicIpAddressName)) {
				return item;
			}
		}

		PublicIpAddress publicIPAddress = manager.networkManager().publicIpAddresses().define(publicIpAddressName)
				.withRegion(resourceGroup.getRegion()).withExistingResourceGroup(resourceGroup.getName())
				.withLeafDomainLabel(dnsName.toLowerCase()).withDynamicIP().create();

		if (publicIPAddress.id() != null) {
			boolean available = false;
			do {
				try {
					manager.networkManager().publicIpAddresses().getById(publicIPAddress.id());
					available = true;
				} catch (RapidDeployException e) {
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e1) {
						available = true;
					}
				}
			} while (!available);
		}

		return publicIPAddress;
	}

	private static Network getPrimaryNetwork(ComputeManager manager, AzureResourceGroupDao resourceGroup,
			String networkName) {
		for (Network item : manager.networkManager().networks().listByResourceGroup(resourceGroup.getName())) {
			if (item.addressSpaces().contains("10.0.0.0/24") && item.subnets().containsKey("default")) {
				return item;
			}
		}

		Network network = manager.networkManager().networks().define(networkName).withRegion(resourceGroup.getRegion())
				.withExistingResourceGroup(resourceGroup.getName()).withAddressSpace("10.0.0.0/24")
				.withSubnet("default", "10.0.0.0/24").create();

		if (network.id() != null) {
			boolean available = false;
			do {
				try {
					manager.networkManager().networks().getById(network.id());
					available = true;
				} catch (RapidDeployException e) {
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e1) {
						available = true;
					}
				}
			} while (!available);
		}

		return network;
	}

	private static String getSshPublicKey(ComputeManager manager, AzureResourceGroupDao resourceGroup,
			String sshPublicKeyName) {
		SshPublicKeyResourceInner sshPublicKey = null;

		// Fetches the key resource from the resource group by name and returns its public key
		// text, or null for a blank name or a resource that yields no key.
		if (StringUtils.isNotBlank(sshPublicKeyName)) {
			sshPublicKey = manager.serviceClient().getSshPublicKeys()
					.getByResourceGroup(resourceGroup.getName(), sshPublicKeyName);
		}

		return sshPublicKey != null ? sshPublicKey.publicKey() : null;
	}

	private static void checkStorageAccount(AzureStorageAccountDao storageAccount) {
		// Requires both the DAO and the StorageAccount it wraps.
		if ((storageAccount == null) || (storageAccount.getStorageAccount() == null)) {
			throw new IllegalArgumentException("Storage account name is EMPTY!");
		}
	}

	public static AzureInstanceDao createInstance(ComputeManager manager, String instanceName, AzureSizeDao size,
			AzureResourceGroupDao resourceGroup, AzureSecurityGroupDao securityGroup,
			AzureStorageAccountDao storageAccount, AzureVMImageDao image, String username, String password,
			String sshPublicKeyName, AzureSecurityType securityType, String userData, String customData) {
		// Shortest marketplace-image overload: it passes no OS disk size onward.
		return createInstance(manager, instanceName, size, resourceGroup, securityGroup, storageAccount, image, username,
				password, sshPublicKeyName, securityType, userData, customData, null);
	}

	public static AzureInstanceDao createInstance(ComputeManager manager, String instanceName, AzureSizeDao size,
			AzureResourceGroupDao resourceGroup, AzureSecurityGroupDao securityGroup,
			AzureStorageAccountDao storageAccount, AzureVMImageDao image, String username, String password,
			String sshPublicKeyName, AzureSecurityType securityType, String userData, String customData,
			String osDiskSizeGB) {
		// Adds the OS disk size but forwards a null encryption type, so a Confidential VM created
		// here gets VMGUEST_STATE_ONLY in applySecurityType.
		return createInstance(manager, instanceName, size, resourceGroup, securityGroup, storageAccount, image, username,
				password, sshPublicKeyName, securityType, null, userData, customData, osDiskSizeGB);
	}

	public static AzureInstanceDao createInstance(ComputeManager manager, String instanceName, AzureSizeDao size,
			AzureResourceGroupDao resourceGroup, AzureSecurityGroupDao securityGroup,
			AzureStorageAccountDao storageAccount, AzureVMImageDao image, String username, String password,
			String sshPublicKeyName, AzureSecurityType securityType, AzureSecurityEncryptionType securityEncryptionType,
			String userData, String customData, String osDiskSizeGB) {
		// Marketplace-image variant of instance creation, with the same validation and network
		// steps as the gallery variant but no gallery region check. The image is referenced by its
		// image reference through the specific-version calls, so the chosen version is pinned.
		checkManager(manager);
		checkIfNotEmpty(instanceName, "Instance name is EMPTY!");
		checkIfNotEmpty(username, "Username is EMPTY!");

		String sshPublicKey = null;
		if (StringUtils.isNotBlank(sshPublicKeyName)) {
			sshPublicKey = getSshPublicKey(manager, resourceGroup, sshPublicKeyName);
			checkIfNotBlank(sshPublicKey, "SSH Public Key [" + sshPublicKeyName + "] NOT found!");
		} else {
			checkIfNotEmpty(password, "Password is EMPTY!");
		}

		checkSize(size);
		checkVMImage(image);
		checkResourceGroup(resourceGroup);
		checkSecurityGroup(securityGroup);
		checkStorageAccount(storageAccount);

		checkSecurityType(securityType);

		if (!securityGroup.getSecurityGroup().region().equals(resourceGroup.getRegion())) {
			throw new RapidDeployException("Security Group Region [" + securityGroup.getRegionName()
					+ "] does not match with the specified [" + resourceGroup.getRegionName() + "].");
		}

		if (!storageAccount.getStorageAccount().region().equals(resourceGroup.getRegion())) {
			throw new RapidDeployException("Storage Account Region [" + storageAccount.getRegionName()
					+ "] does not match with the specified [" + resourceGroup.getRegionName() + "].");
		}

		// Same V1 rule as the gallery path, applied to the marketplace image's generation string.
		if (!securityType.equals(AzureSecurityType.STANDARD)
				&& image.getHyperVGeneration().equals(HyperVGeneration.V1.toString())) {
			throw new RapidDeployException("Gallery Image Hyper Visor Version  [" + image.getHyperVGeneration()
					+ "] does not support Security Type [" + securityType + "].");
		}

		VirtualMachineImage vmImage = image.getVmImage();

		Network network = getPrimaryNetwork(manager, resourceGroup, instanceName + "-vnet");
		PublicIpAddress publicIPAddress = getPublicIpAddress(manager, resourceGroup, instanceName + "-ip", instanceName);
		NetworkInterface networkInterface = getNetworkInterface(manager, resourceGroup, securityGroup, network,
				publicIPAddress, instanceName + "-nic");

		VirtualMachine.DefinitionStages.WithFromImageCreateOptionsManaged withImageStage;
		VirtualMachine.DefinitionStages.WithProximityPlacementGroup withProximityPlacementGroup = manager
				.virtualMachines().define(instanceName).withRegion(resourceGroup.getRegion())
				.withExistingResourceGroup(resourceGroup.getResourceGroup())
				.withExistingPrimaryNetworkInterface(networkInterface);
		// Windows or Linux is read from the OS disk image of the marketplace image.
		if (vmImage.osDiskImage().operatingSystem().equals(OperatingSystemTypes.WINDOWS)) {
			withImageStage = withProximityPlacementGroup.withSpecificWindowsImageVersion(vmImage.imageReference())
					.withAdminUsername(username).withAdminPassword(password);
			VirtualMachine.DefinitionStages.WithCreate withCreate = applyCustomData(withImageStage, customData)
					.withSize(size.getName()).withExistingStorageAccount(storageAccount.getStorageAccount());
			withCreate = applySecurityType(withCreate, securityType, securityEncryptionType);
			// The final steps run in order: security type, then user data, then OS disk size, then
			// create(). Only this variant can set the OS disk size.
			return new AzureInstanceDao(applyOsDiskSize(applyUserData(withCreate, userData), osDiskSizeGB).create());
		}
		VirtualMachine.DefinitionStages.WithLinuxRootPasswordOrPublicKeyManagedOrUnmanaged withRootUsername = withProximityPlacementGroup
				.withSpecificLinuxImageVersion(vmImage.imageReference()).withRootUsername(username);
		VirtualMachine.DefinitionStages.WithLinuxCreateManagedOrUnmanaged withRootCredentials = StringUtils
				.isNotBlank(sshPublicKey) ? withRootUsername.withSsh(sshPublicKey)
						: withRootUsername.withRootPassword(password);
		VirtualMachine.DefinitionStages.WithCreate withCreate = applyCustomData(withRootCredentials, customData)
				.withSize(size.getName()).withExistingStorageAccount(storageAccount.getStorageAccount());
		withCreate = applySecurityType(withCreate, securityType, securityEncryptionType);
		return new AzureInstanceDao(applyOsDiskSize(applyUserData(withCreate, userData), osDiskSizeGB).create());
	}

	public static List<AzureGalleryDao> listGalleries(ComputeManager manager, AzureResourceGroupDao resourceGroup) {
		checkManager(manager);
		checkResourceGroup(resourceGroup);

		List<AzureGalleryDao> result = new ArrayList<>();
		// Lists only galleries in the given resource group; the overload below lists the whole
		// subscription.
		for (Gallery item : manager.galleries().listByResourceGroup(resourceGroup.getName())) {
			result.add(new AzureGalleryDao(item));
		}
		return result;
	}

	public static List<AzureGalleryDao> listGalleries(ComputeManager manager) {
		checkManager(manager);

		List<AzureGalleryDao> result = new ArrayList<>();
		for (Gallery item : manager.galleries().list()) {
			result.add(new AzureGalleryDao(item));
		}
		return result;
	}

	public static AzureGalleryDao getGallery(ComputeManager manager, String galleryName) {
		checkManager(manager);
		checkIfNotBlank(galleryName, "Gallery name is EMPTY!");

		// The first gallery in the subscription with the exact name wins, whatever its resource
		// group.
		for (Gallery item : manager.galleries().list()) {
			if (item.name().equals(galleryName)) {
				return new AzureGalleryDao(item);
			}
		}
		throw new RapidDeployException("Gallery [" + galleryName + "] not found!");
	}

	/**
	 * Polls getGallery every 10 seconds until it stops throwing RapidDeployException.
	 */
	public static void waitForAvailability(ComputeManager manager, AzureGalleryDao gallery) throws InterruptedException {
		boolean available = false;
		do {
			try {
				getGallery(manager, gallery.getName());
				available = true;
			} catch (RapidDeployException e) {
				Thread.sleep(10000);
			}
		} while (!available);
	}

	public static void deleteGallery(ComputeManager manager, AzureGalleryDao gallery) {
		checkManager(manager);
		checkGallery(gallery);

		// Deletes using the resource group and name held by the DAO and returns without waiting
		// for the gallery to disappear.
		manager.galleries().deleteByResourceGroup(gallery.getResourceGroupName(), gallery.getName());
	}

	public static void waitForUnavailability(ComputeManager manager, AzureGalleryDao gallery)
			throws InterruptedException {
		boolean deleted = false;
		do {
			try {
				getGallery(manager, gallery.getName());
				Thread.sleep(10000);
			} catch (RapidDeployException e) {
				deleted = true;
			}
		} while (!deleted);
	}

	public static AzureGalleryDao createGallery(ComputeManager manager, AzureResourceGroupDao resourceGroup,
			String galleryName) {
		checkManager(manager);
		checkResourceGroup(resourceGroup);
		checkIfNotBlank(galleryName, "Gallery name is EMPTY!");

		// Creates the gallery in the resource group's region and returns once create() completes.
		return new AzureGalleryDao(manager.galleries().define(galleryName).withRegion(resourceGroup.getRegion())
				.withExistingResourceGroup(resourceGroup.getResourceGroup()).create());
	}

	public static List<AzureGalleryImageDao> listGalleryImages(ComputeManager manager, AzureGalleryDao gallery) {
		checkManager(manager);
		checkGallery(gallery);

		List<AzureGalleryImageDao> result = new ArrayList<>();
		for (GalleryImage item : manager.galleryImages().listByGallery(gallery.getResourceGroupName(),
				gallery.getName())) {
			// Each image DAO is given the gallery's name, which lets later image and version
			// operations look the gallery up again from the DAO alone.
			result.add(new AzureGalleryImageDao(item, gallery.getName()));
		}
		return result;
	}

	public static AzureGalleryImageDao getGalleryImage(ComputeManager manager, AzureGalleryDao gallery,
			String imageName) {
		checkManager(manager);
		checkGallery(gallery);
		checkIfNotBlank(imageName, "Gallery Image name is EMPTY!");

		for (GalleryImage item : manager.galleryImages().listByGallery(gallery.getResourceGroupName(),
				gallery.getName())) {
			if (item.name().equals(imageName)) {
				return new AzureGalleryImageDao(item, gallery.getName());
			}
		}
		throw new RapidDeployException("Gallery Image [" + imageName + "] not found!");
	}

	public static void waitForAvailability(ComputeManager manager, AzureGalleryImageDao image)
			throws InterruptedException {
		boolean available = false;
		do {
			try {
				// Resolves the gallery by name first, then the image within it; a missing gallery
				// and a missing image both count as not yet available.
				AzureGalleryDao gallery = getGallery(manager, image.getGalleryName());
				getGalleryImage(manager, gallery, image.getName());
				available = true;
			} catch (RapidDeployException e) {
				Thread.sleep(10000);
			}
		} while (!available);
	}

	public static void deleteGalleryImage(ComputeManager manager, AzureGalleryImageDao image) {
		checkManager(manager);
		checkGalleryImage(image);

		// The gallery is resolved from the name stored in the image DAO to get its resource group.
		// If the gallery is gone, this throws RapidDeployException before any delete.
		AzureGalleryDao gallery = getGallery(manager, image.getGalleryName());
		manager.galleryImages().deleteByGallery(gallery.getResourceGroupName(), gallery.getName(), image.getName());
	}

	public static void waitForUnavailability(ComputeManager manager, AzureGalleryImageDao image)
			throws InterruptedException {
		boolean deleted = false;
		do {
			try {
				// A missing gallery also ends the loop, so it counts the same as a deleted image.
				AzureGalleryDao gallery = getGallery(manager, image.getGalleryName());
				getGalleryImage(manager, gallery, image.getName());
				Thread.sleep(10000);
			} catch (RapidDeployException e) {
				deleted = true;
			}
		} while (!deleted);
	}

	public static AzureGalleryImageDao createGalleryImage(ComputeManager manager,
			AzureResourceGroupDao resourceGroup, AzureGalleryDao gallery, String imageName, String publisher,
			String offer, String sku, String osType, String hyperVGeneration) {
		return createGalleryImage(manager, resourceGroup, gallery, imageName, publisher, offer, sku, osType,
				hyperVGeneration, null);
	}

	/**
	 * Creates a generalized image definition identified by publisher, offer and SKU. Any osType
	 * text other than the WINDOWS enum's text, null included, gives a Linux definition.
	 */
	public static AzureGalleryImageDao createGalleryImage(ComputeManager manager,
			AzureResourceGroupDao resourceGroup, AzureGalleryDao gallery, String imageName, String publisher,
			String offer, String sku, String osType, String hyperVGeneration, AzureGalleryImageSecurityType securityType) {
		checkManager(manager);
		checkResourceGroup(resourceGroup);
		checkGallery(gallery);
		checkIfNotBlank(imageName, "Gallery Image name is EMPTY!");
		checkIfNotBlank(publisher, "Image Publisher is EMPTY!");
		checkIfNotBlank(offer, "Image Offer is EMPTY!");
		checkIfNotBlank(sku, "Image SKU is EMPTY!");

		// A blank generation defaults to V1. V1 cannot carry a security type that has a feature
		// value, so such a request is rejected before the definition is started.
		HyperVGeneration hvgt = StringUtils.isNotBlank(hyperVGeneration) ? HyperVGeneration.fromString(hyperVGeneration)
				: HyperVGeneration.V1;

		if ((securityType != null) && (securityType.toFeatureValue() != null)) {
			if (HyperVGeneration.V1.equals(hvgt)) {
				throw new RapidDeployException("Gallery Image Hypervisor Generation [" + hvgt
						+ "] does not support Security Type [" + securityType + "].");
			}
		}

		if (OperatingSystemTypes.WINDOWS.toString().equals(osType)) {
			GalleryImage.DefinitionStages.WithCreate withCreate = manager.galleryImages().define(imageName)
					.withExistingGallery(gallery.getGallery()).withLocation(resourceGroup.getRegion())
					.withIdentifier(publisher, offer, sku).withGeneralizedWindows().withHyperVGeneration(hvgt);
			return new AzureGalleryImageDao(applyGalleryImageSecurityType(withCreate, securityType).create(),
					gallery.getName());
		}

		GalleryImage.DefinitionStages.WithCreate withCreate = manager.galleryImages().define(imageName)
				.withExistingGallery(gallery.getGallery()).withLocation(resourceGroup.getRegion())
				.withIdentifier(publisher, offer, sku).withGeneralizedLinux().withHyperVGeneration(hvgt);
		return new AzureGalleryImageDao(applyGalleryImageSecurityType(withCreate, securityType).create(),
				gallery.getName());
	}

	// Sets the SecurityType feature directly on the underlying gallery image model,
	// replacing any existing SecurityType feature.
	private static GalleryImage.DefinitionStages.WithCreate applyGalleryImageSecurityType(
			GalleryImage.DefinitionStages.WithCreate withCreate, AzureGalleryImageSecurityType securityType) {
		// A null type, or one whose feature value is null, leaves the definition as it is.
		if ((securityType == null) || (securityType.toFeatureValue() == null)) {
			return withCreate;
		}
		final GalleryImageInner inner = ((GalleryImage) withCreate).innerModel();
		// Copies the features into a new list rather than editing the inner model's list in place.
		// Existing features [SecurityType=X, Y] become [Y, SecurityType=new].
		final List<GalleryImageFeature> features = (inner.features() != null) ? new ArrayList<>(inner.features())
				: new ArrayList<>();
		features.removeIf(feature -> "SecurityType".equals(feature.name()));
		features.add(new GalleryImageFeature().withName("SecurityType").withValue(securityType.toFeatureValue()));
		inner.withFeatures(features);
		return withCreate;
	}

	public static List<AzureGalleryImageVersionDao> listGalleryImageVersions(ComputeManager manager,
			AzureGalleryDao gallery, AzureGalleryImageDao image) {
		checkManager(manager);
		checkGallery(gallery);
		checkGalleryImage(image);

		List<AzureGalleryImageVersionDao> result = new ArrayList<>();
		for (GalleryImageVersion item : manager.galleryImageVersions().listByGalleryImage(
				gallery.getResourceGroupName(), gallery.getName(), image.getName())) {
			// Version DAOs carry both the image and gallery names so they can be resolved again
			// later from the DAO.
			result.add(new AzureGalleryImageVersionDao(item, image.getName(), gallery.getName()));
		}
		return result;
	}

	public static AzureGalleryImageVersionDao getGalleryImageVersion(ComputeManager manager, AzureGalleryDao gallery,
			AzureGalleryImageDao image, String version) {
		checkManager(manager);
		checkGallery(gallery);
		checkGalleryImage(image);
		checkIfNotBlank(version, "Gallery Image Version is EMPTY!");

		for (GalleryImageVersion item : manager.galleryImageVersions().listByGalleryImage(
				gallery.getResourceGroupName(), gallery.getName(), image.getName())) {
			// Version names are matched case-sensitively, and the first match wins.
			if (Strings.CS.equals(version, item.name())) {
				return new AzureGalleryImageVersionDao(item, image.getName(), gallery.getName());
			}
		}
		throw new RapidDeployException("Gallery Image Version[" + version + "] not found!");
	}

	public static void waitForAvailability(ComputeManager manager, AzureGalleryImageVersionDao imageVersion)
			throws InterruptedException {
		boolean available = false;
		do {
			try {
				// Resolves the gallery, image and version again on each try; a miss at any of the
				// three levels waits another 10 seconds.
				AzureGalleryDao gallery = getGallery(manager, imageVersion.getGalleryName());
				AzureGalleryImageDao image = getGalleryImage(manager, gallery, imageVersion.getGalleryImageName());
				getGalleryImageVersion(manager, gallery, image, imageVersion.getName());
				available = true;
			} catch (RapidDeployException e) {
				Thread.sleep(10000);
			}
		} while (!available);
	}

	public static void deleteGalleryImageVersion(ComputeManager manager, AzureGalleryImageVersionDao imageVersion) {
		checkManager(manager);
		checkGalleryImageVersion(imageVersion);

		// Gallery and image are resolved by the names stored in the version DAO, so the delete
		// uses the gallery's current resource group.
		AzureGalleryDao gallery = getGallery(manager, imageVersion.getGalleryName());
		AzureGalleryImageDao image = getGalleryImage(manager, gallery, imageVersion.getGalleryImageName());
		manager.galleryImageVersions().deleteByGalleryImage(gallery.getResourceGroupName(), gallery.getName(),
				image.getName(), imageVersion.getName());
	}

	public static void waitForUnavailability(ComputeManager manager, AzureGalleryImageVersionDao imageVersion)
			throws InterruptedException {
		boolean deleted = false;
		do {
			try {
				AzureGalleryDao gallery = getGallery(manager, imageVersion.getGalleryName());
				AzureGalleryImageDao image = getGalleryImage(manager, gallery, imageVersion.getGalleryImageName());
				getGalleryImageVersion(manager, gallery, image, imageVersion.getName());
				Thread.sleep(10000);
			} catch (RapidDeployException e) {
				deleted = true;
			}
		} while (!deleted);
	}

	public static AzureGalleryImageVersionDao createGalleryImageVersion(ComputeManager manager,
			AzureGalleryDao gallery, AzureGalleryImageDao galleryImage, String imageVersion, String storageAccountType,
			int regionalReplicaCount, boolean excludeFromLatest, AzureImageDao sourceCustomImage) {
		checkManager(manager);
		checkGallery(gallery);
		checkGalleryImage(galleryImage);
		checkImage(sourceCustomImage);
		checkIfNotBlank(imageVersion, "Gallery Image version is EMPTY!");

		// Creates a version from a managed custom image, replicated only to the gallery's own
		// region with the given replica count, storage account type and exclude-from-latest flag.
		// The storage account type text is parsed with StorageAccountType.fromString.
		GalleryImageVersion version = manager.galleryImageVersions().define(imageVersion)
				.withExistingImage(gallery.getResourceGroupName(), gallery.getName(), galleryImage.getName())
				.withLocation(gallery.getRegion()).withSourceCustomImage(sourceCustomImage.getImage())
				.withRegionAvailability(List.of(new TargetRegion().withName(gallery.getRegionName())
						.withRegionalReplicaCount(regionalReplicaCount)
						.withStorageAccountType(StorageAccountType.fromString(storageAccountType))
						.withExcludeFromLatest(excludeFromLatest)))
				.create();
		return new AzureGalleryImageVersionDao(version, galleryImage.getName(), gallery.getName());
	}

	public static ComputeManager buildComputeManager(String azureProfile, String subscriptionId, String applicationId,
			String directoryId, String secretKey) {
		// Validates the four identifiers before anything else; the profile name itself may be
		// blank or null.
		if (StringUtils.isBlank(subscriptionId)) {
			throw new IllegalArgumentException("Subcription ID is EMPTY!");
		}
		if (StringUtils.isBlank(applicationId)) {
			throw new IllegalArgumentException("Application ID is EMPTY!");
		}
		if (StringUtils.isBlank(directoryId)) {
			throw new IllegalArgumentException("Directory ID is EMPTY!");
		}
		if (StringUtils.isBlank(secretKey)) {
			throw new IllegalArgumentException("Secret Key is EMPTY!");
		}

		// The public cloud is the default. A profile containing China, case-insensitively, picks
		// the China cloud first; otherwise one containing US picks US Government. A null profile
		// matches neither and stays on the public cloud.
		AzureEnvironment azureEnvironment = AzureEnvironment.AZURE;
		if (Strings.CI.contains(azureProfile, "China")) {
			azureEnvironment = AzureEnvironment.AZURE_CHINA;
		} else if (Strings.CI.contains(azureProfile, "US")) {
			azureEnvironment = AzureEnvironment.AZURE_US_GOVERNMENT;
		}

		// The directory id serves as the tenant for both the profile and the client secret
		// credential, which authenticates as the application id.
		AzureProfile profile = new AzureProfile(directoryId, subscriptionId, azureEnvironment);
		TokenCredential tokenCredential = new ClientSecretCredentialBuilder().clientId(applicationId)
				.clientSecret(secretKey).tenantId(directoryId).build();
		return ComputeManager.authenticate(tokenCredential, profile);
	}

	/**
	 * Linear scan over every VM with an exact, case-sensitive name match. It returns null when
	 * absent, and getCloudInstance turns that into RapidDeployException.
	 */
	private static VirtualMachine getVMByName(ComputeManager manager, String name) {
		if (StringUtils.isBlank(name)) {
			throw new IllegalArgumentException("Instance name is EMPTY!");
		}

		for (VirtualMachine vm : manager.virtualMachines().list()) {
			if (vm.name().equals(name)) {
				return vm;
			}
		}
		return null;
	}

	private static BlobServiceClient getBlobServiceClient(AzureStorageAccountDao storageAccount) {
		if (storageAccount == null) {
			throw new IllegalArgumentException("Storage account name is EMPTY!");
		}

		// Builds an HTTPS connection string from the account name and the key stored as key1. A
		// null or empty key map fails with RapidDeployException before any client exists.
		Map<String, String> keys = storageAccount.getKeys();
		if (MapUtils.isEmpty(keys)) {
			throw new RapidDeployException("Storage account [" + storageAccount.getName() + "] has no keys defined!");
		}

		return new BlobServiceClientBuilder()
				.connectionString("DefaultEndpointsProtocol=https;" + "AccountName=" + storageAccount.getName() + ";"
						+ "AccountKey=" + keys.get("key1"))
				.buildClient();
	}

	/**
	 * Rejects null, empty and whitespace-only values with IllegalArgumentException carrying the
	 * given message.
	 */
	private static void checkIfNotBlank(String value, String errorMsg) {
		if (StringUtils.isBlank(value)) {
			throw new IllegalArgumentException(errorMsg);
		}
	}

	/**
	 * Same test as checkIfNotBlank, so whitespace-only values are rejected here too.
	 */
	private static void checkIfNotEmpty(String value, String errorMsg) {
		if (StringUtils.isBlank(value)) {
			throw new IllegalArgumentException(errorMsg);
		}
	}

	private static void checkGallery(AzureGalleryDao gallery) {
		if ((gallery == null) || (gallery.getGallery() == null)) {
			throw new IllegalArgumentException("Gallery is EMPTY!");
		}
	}

	private static void checkGalleryImage(AzureGalleryImageDao galleryImage) {
		if ((galleryImage == null) || (galleryImage.getGalleryImage() == null)) {
			throw new IllegalArgumentException("Gallery Image is EMPTY!");
		}
	}

	private static void checkGalleryImageVersion(AzureGalleryImageVersionDao galleryImageVersion) {
		if ((galleryImageVersion == null) || (galleryImageVersion.getGalleryImageVersion() == null)) {
			throw new IllegalArgumentException("Gallery Image Version is EMPTY!");
		}
	}

	private static void checkSecurityGroup(AzureSecurityGroupDao securityGroup) {
		if ((securityGroup == null) || (securityGroup.getSecurityGroup() == null)) {
			throw new IllegalArgumentException("Security group is EMPTY!");
		}
	}

	private static void checkVMImage(AzureVMImageDao image) {
		if ((image == null) || (image.getVmImage() == null)) {
			throw new IllegalArgumentException("Image is EMPTY!");
		}
	}

	private static void checkResourceGroup(AzureResourceGroupDao resourceGroup) {
		// A resource group DAO is valid only with both a region name and a wrapped ResourceGroup.
		if ((resourceGroup == null) || (resourceGroup.getRegionName() == null)
				|| (resourceGroup.getResourceGroup() == null)) {
			throw new IllegalArgumentException("Resource group is EMPTY!");
		}
	}

	private static void checkSize(AzureSizeDao size) {
		if ((size == null) || (size.getSize() == null)) {
			throw new IllegalArgumentException("Size is EMPTY!");
		}
	}

	private static void checkSecurityType(AzureSecurityType securityType) {
		// A null type is rejected here, before any comparison with STANDARD would dereference it.
		if (securityType == null) {
			throw new IllegalArgumentException("Security Type is EMPTY!");
		}
	}

	private static void checkVHDURI(AzureImageDao image) {
		// Does not check the image for null; getStorageAccount calls checkImage before this.
		if (StringUtils.isBlank(image.getVirtualHardDiskURI())) {
			throw new IllegalArgumentException("Blob URI is EMPTY!");
		}
	}

	private static void checkImage(AzureImageDao image) {
		if ((image == null) || (image.getImage() == null)) {
			throw new IllegalArgumentException("Image is EMPTY!");
		}
	}

	private static void checkInstanceVM(AzureInstanceDao instance) {
		if ((instance == null) || (instance.getVirtualMachine() == null)) {
			throw new IllegalArgumentException("VM Instance object is EMPTY!");
		}
	}

	private static void checkManager(ComputeManager manager) {
		// Most public methods start here, so a null manager fails at once with
		// IllegalArgumentException rather than deeper in an SDK call.
		if (manager == null) {
			throw new IllegalArgumentException("Manager object is EMPTY!");
		}
	}
}
