/*
 * Wraps the Azure resource-manager SDK in static helpers for a deployment tool. They build a
 * ComputeManager from service-principal credentials, find or create virtual machines, marketplace
 * and custom images, galleries, storage accounts and network pieces, and copy or delete page
 * blobs. Most public methods first run the private check helpers, which throw
 * IllegalArgumentException on null or blank input. They then scan an SDK list by name, wrap the
 * match in a Dao object, and throw RapidDeployException when nothing matches. The waitFor methods
 * poll those same lookups and read RapidDeployException as "not there", so lookups and polling
 * depend on that exception type. The three createInstance overloads share one order: validate,
 * compare regions, reuse or create the network, public IP and NIC, then walk the fluent VM
 * definition.
 */
package com.jalvilia.rapiddeploy.plugins.cloudprovider.azure.utils;

import com.azure.core.credential.TokenCredential;
import com.azure.core.management.AzureEnvironment;
import com.azure.core.management.Region;
import com.azure.core.management.profile.AzureProfile;
import com.azure.identity.ClientSecretCredentialBuilder;
import com.azure.resourcemanager.compute.ComputeManager;
import com.azure.resourcemanager.compute.fluent.ComputeManagementClient;
import com.azure.resourcemanager.compute.fluent.models.SshPublicKeyResourceInner;
import com.azure.resourcemanager.compute.models.Disk;
import com.azure.resourcemanager.compute.models.Gallery;
import com.azure.resourcemanager.compute.models.GalleryImage;
import com.azure.resourcemanager.compute.models.GalleryImageVersion;
import com.azure.resourcemanager.compute.models.HyperVGeneration;
import com.azure.resourcemanager.compute.models.HyperVGenerationTypes;
import com.azure.resourcemanager.compute.models.OperatingSystemStateTypes;
import com.azure.resourcemanager.compute.models.OperatingSystemTypes;
import com.azure.resourcemanager.compute.models.PowerState;
import com.azure.resourcemanager.compute.models.StorageAccountType;
import com.azure.resourcemanager.compute.models.TargetRegion;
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

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Strings;

/**
 * Holds no fields; every method is static and works only from its arguments and the Azure services
 * the passed ComputeManager reaches.
 */
public class AzureUtils {

	/**
	 * Pages through every VM the manager can list and wraps each in an AzureInstanceDao in SDK
	 * order; if there are none, the result is an empty list rather than an exception.
	 */
	public static List<AzureInstanceDao> listCloudInstances(ComputeManager manager) {
		checkManager(manager);
		List<AzureInstanceDao> instances = new ArrayList<AzureInstanceDao>();
		for (VirtualMachine vm : manager.virtualMachines().list()) {
			instances.add(new AzureInstanceDao(vm));
		}
		return instances;
	}

	/**
	 * Uses getVMByName, which scans all VMs for an exact, case-sensitive name. The
	 * RapidDeployException for a missing VM is the signal the instance polling methods catch, so
	 * other failures must not be turned into that type here.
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
	 * Blocks until getCloudInstance finds the VM, sleeping 10000 ms between attempts with no
	 * attempt limit. Only RapidDeployException means "not yet"; an IllegalArgumentException from a
	 * null manager or blank name escapes on the first round.
	 */
	public static void waitForAvailability(ComputeManager manager, AzureInstanceDao instance) throws InterruptedException {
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
	 * Loads the OS disk by the managed-disk id in the VM's storage profile and pairs it with the
	 * VM, so the VM must use a managed OS disk for this lookup to work.
	 */
	public static AzureImageDao getCloudInstanceImage(ComputeManager manager, AzureInstanceDao instance) {
		checkManager(manager);
		checkInstanceVM(instance);
		VirtualMachine vm = instance.getVirtualMachine();
		Disk disk = manager.disks().getById(vm.storageProfile().osDisk().managedDisk().id());
		return new AzureImageDao(vm, disk);
	}

	/**
	 * Compares each entry of availableSizes() to the VM's current size string with case-sensitive
	 * equals. If the current size is not in that list, it throws instead of returning null.
	 */
	public static AzureSizeDao getCloudInstanceSize(AzureInstanceDao instance) {
		checkInstanceVM(instance);
		VirtualMachine vm = instance.getVirtualMachine();
		for (VirtualMachineSize vmSize : vm.availableSizes()) {
			if (vmSize.name().equals(vm.size().toString())) {
				return new AzureSizeDao(vmSize);
			}
		}
		throw new RapidDeployException("VM Instance Size [" + vm.size() + "] not found!");
	}

	/**
	 * Blank size names are rejected before any remote call; otherwise the first size in the
	 * resource group's region whose name equals sizeName exactly is returned.
	 */
	public static AzureSizeDao getCloudSize(ComputeManager manager, AzureResourceGroupDao resourceGroup,
			String sizeName) {
		checkManager(manager);
		checkResourceGroup(resourceGroup);
		checkIfNotBlank(sizeName, "Size name is BLANK!");
		for (VirtualMachineSize vmSize : manager.virtualMachines().sizes().listByRegion(resourceGroup.getRegion())) {
			if (vmSize.name().equals(sizeName)) {
				return new AzureSizeDao(vmSize);
			}
		}
		throw new RapidDeployException(
				"VM Size [" + sizeName + "] not found in region [" + resourceGroup.getRegionName() + "]!");
	}

	/**
	 * Only the resource group's region is used; the private overload does the listing after the
	 * arguments are checked here.
	 */
	public static Collection<AzureSizeDao> listCloudInstanceSizes(ComputeManager manager,
			AzureResourceGroupDao resourceGroup) {
		checkManager(manager);
		checkResourceGroup(resourceGroup);
		return listCloudInstanceSizes(manager, resourceGroup.getRegion());
	}

	/**
	 * Lists sizes for the fixed West Europe region, whatever region the caller's resources are in.
	 */
	public static Collection<AzureSizeDao> listDefaultCloudInstanceSizes(ComputeManager manager) {
		checkManager(manager);
		return listCloudInstanceSizes(manager, Region.EUROPE_WEST);
	}

	/**
	 * Does no argument checks of its own, so every caller must check the manager first, as both
	 * public overloads do.
	 */
	private static Collection<AzureSizeDao> listCloudInstanceSizes(ComputeManager manager, Region region) {
		List<AzureSizeDao> sizes = new ArrayList<AzureSizeDao>();
		for (VirtualMachineSize vmSize : manager.virtualMachines().sizes().listByRegion(region)) {
			sizes.add(new AzureSizeDao(vmSize));
		}
		return sizes;
	}

	/**
	 * Wraps the values of the extension map keyed by name, so the list order follows that map's
	 * iteration order.
	 */
	public static List<AzureResourceExtensionDao> listCloudInstanceExtensions(AzureInstanceDao instance) {
		checkInstanceVM(instance);
		VirtualMachine vm = instance.getVirtualMachine();
		List<AzureResourceExtensionDao> extensions = new ArrayList<AzureResourceExtensionDao>();
		for (VirtualMachineExtension extension : vm.listExtensions().values()) {
			extensions.add(new AzureResourceExtensionDao(extension));
		}
		return extensions;
	}

	/**
	 * Reads only the security rules of the NSG attached to the VM's primary network interface;
	 * rules on other interfaces are not included. Each rule becomes one AzureEndPointDao.
	 */
	public static List<AzureEndPointDao> listCloudInstanceEndPoints(AzureInstanceDao instance) {
		checkInstanceVM(instance);
		VirtualMachine vm = instance.getVirtualMachine();
		List<AzureEndPointDao> endpoints = new ArrayList<AzureEndPointDao>();
		for (NetworkSecurityRule rule : vm.getPrimaryNetworkInterface().getNetworkSecurityGroup().securityRules()
				.values()) {
			endpoints.add(new AzureEndPointDao(rule));
		}
		return endpoints;
	}

	/**
	 * The fluent ComputeManager has no SSH-key collection, so the code casts serviceClient() to
	 * ComputeManagementClient and calls the inner SSH public key API, limited here to one resource
	 * group by name.
	 */
	public static Collection<AzureSshPublicKeyDao> listSshPublicKeys(ComputeManager manager,
			AzureResourceGroupDao resourceGroup) {
		checkManager(manager);
		checkResourceGroup(resourceGroup);
		ArrayList<AzureSshPublicKeyDao> sshPublicKeys = new ArrayList<AzureSshPublicKeyDao>();
		for (SshPublicKeyResourceInner sshPublicKey : ((ComputeManagementClient) manager.serviceClient())
				.getSshPublicKeys().listByResourceGroup(resourceGroup.getName())) {
			sshPublicKeys.add(new AzureSshPublicKeyDao(sshPublicKey));
		}
		return sshPublicKeys;
	}

	/**
	 * Same cast and wrapping as the resource-group overload, but lists SSH public keys across the
	 * whole subscription.
	 */
	public static Collection<AzureSshPublicKeyDao> listSshPublicKeys(ComputeManager manager) {
		checkManager(manager);
		ArrayList<AzureSshPublicKeyDao> sshPublicKeys = new ArrayList<AzureSshPublicKeyDao>();
		for (SshPublicKeyResourceInner sshPublicKey : ((ComputeManagementClient) manager.serviceClient())
				.getSshPublicKeys().list()) {
			sshPublicKeys.add(new AzureSshPublicKeyDao(sshPublicKey));
		}
		return sshPublicKeys;
	}

	/**
	 * Restarts only a VM whose power state equals RUNNING; in any other state the call returns
	 * without doing anything.
	 */
	public static void restartInstance(AzureInstanceDao instance) {
		checkInstanceVM(instance);
		VirtualMachine vm = instance.getVirtualMachine();
		if (vm.powerState().equals(PowerState.RUNNING)) {
			vm.restart();
		}
	}

	/**
	 * Starts the VM only from DEALLOCATED or STOPPED; RUNNING and transitional states return
	 * without action. It does its own null check in place of checkInstanceVM, so the error message
	 * differs.
	 */
	public static void startInstance(AzureInstanceDao instance) {
		if (instance == null || instance.getVirtualMachine() == null) {
			throw new IllegalArgumentException("Azure VM object is EMPTY!");
		}
		VirtualMachine vm = instance.getVirtualMachine();
		PowerState state = vm.powerState();
		if (state.equals(PowerState.DEALLOCATED) || state.equals(PowerState.STOPPED)) {
			vm.start();
		}
	}

	/**
	 * Deallocates in every state except DEALLOCATED, so a STOPPED VM is deallocated too, which
	 * also releases its compute allocation.
	 */
	public static void shutdownInstance(AzureInstanceDao instance) {
		if (instance == null || instance.getVirtualMachine() == null) {
			throw new IllegalArgumentException("Azure VM object is EMPTY!");
		}
		VirtualMachine vm = instance.getVirtualMachine();
		if (!vm.powerState().equals(PowerState.DEALLOCATED)) {
			vm.deallocate();
		}
	}

	/**
	 * Removes the VM and, on request, its OS disk and its primary NIC with that NIC's public IP.
	 * Data disks, other NICs, the virtual network and the NSG are left in place.
	 */
	public static void deleteInstance(ComputeManager manager, AzureInstanceDao instance, boolean removeDisk,
			boolean removeNetwork) {
		checkManager(manager);
		checkInstanceVM(instance);
		VirtualMachine vm = instance.getVirtualMachine();
		// All ids are read from the VM object before it is deleted, because the VM is the only
		// source used for them and it no longer exists once deleteById returns.
		String vmId = vm.id();
		String osDiskId = vm.storageProfile().osDisk().managedDisk().id();
		String networkInterfaceId = vm.getPrimaryNetworkInterface().id();
		String publicIPAddressId = vm.getPrimaryPublicIPAddressId();
		// The VM goes first because Azure refuses to delete a disk or NIC that is still attached
		// to a VM; the disk and network deletes rely on that order.
		manager.virtualMachines().deleteById(vmId);
		if (removeDisk) {
			manager.disks().deleteById(osDiskId);
		}
		if (removeNetwork) {
			// The NIC is deleted before its public IP, since an address still bound to a NIC
			// cannot be removed.
			manager.networkManager().networkInterfaces().deleteById(networkInterfaceId);
			manager.networkManager().publicIpAddresses().deleteById(publicIPAddressId);
		}
	}
	
	/**
	 * Inverse of waitForAvailability: it sleeps 10000 ms while the lookup still succeeds and
	 * returns at the first RapidDeployException. Any other exception ends the wait by propagating.
	 */
	public static void waitForUnavailability(ComputeManager manager, AzureInstanceDao instance) throws InterruptedException {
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
	 * Deletes by the resource id of the wrapped custom image, so the name stored on the Dao plays
	 * no part here.
	 */
	public static void deleteCustomImage(ComputeManager manager, AzureImageDao image) {
		checkManager(manager);
		checkImage(image);
		manager.virtualMachineCustomImages().deleteById(image.getImage().id());
	}

	/**
	 * Polls getCustomImage by name every 10000 ms until it throws RapidDeployException. An image
	 * with the same name in another resource group keeps the loop waiting, because that lookup
	 * searches the whole subscription.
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
	 * Only the resource group's region is used; publishers are listed per region, not per group.
	 */
	public static List<String> listPublisherNames(ComputeManager manager, AzureResourceGroupDao resourceGroup) {
		checkManager(manager);
		checkResourceGroup(resourceGroup);
		List<String> publisherNames = new ArrayList<String>();
		for (VirtualMachinePublisher publisher : manager.virtualMachineImages().publishers()
				.listByRegion(resourceGroup.getRegion())) {
			publisherNames.add(publisher.name());
		}
		return publisherNames;
	}

	/**
	 * Finds the first publisher with a case-sensitive Strings.CS match in the region, then returns
	 * the names of all its offers. An unknown publisher throws RapidDeployException instead of
	 * returning an empty list.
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
		List<String> offerNames = new ArrayList<String>();
		for (VirtualMachineOffer offer : vmPublisher.offers().list()) {
			offerNames.add(offer.name());
		}
		return offerNames;
	}

	/**
	 * Walks publisher, then offer, each matched case-sensitively on name with the first match
	 * kept, and returns the SKU names of that offer. A miss at either level throws
	 * RapidDeployException naming the missing part.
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
		List<String> skus = new ArrayList<String>();
		for (VirtualMachineSku sku : vmOffer.skus().list()) {
			skus.add(sku.name());
		}
		return skus;
	}

	/**
	 * Same publisher and offer walk as listSKUs, plus a case-sensitive SKU match.
	 * Strings.CS.equals is null-safe, so a null or unknown skuName ends in "SKU not found" and not
	 * a NullPointerException.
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

		// Versions come back in the order the SDK lists the SKU's images, with no sorting.
		List<String> versions = new ArrayList<String>();
		for (VirtualMachineImage image : vmSku.images().list()) {
			versions.add(image.version());
		}
		return versions;
	}

	/**
	 * Unlike listOfferNames, this ignores case when matching the publisher. It scans all offers
	 * and SKUs of the first matching publisher and returns at most one image per SKU.
	 */
	public static List<AzureVMImageDao> listVMImages(ComputeManager manager, AzureResourceGroupDao resourceGroup,
			String publisherName) {
		checkManager(manager);
		checkResourceGroup(resourceGroup);
		checkIfNotEmpty(publisherName, "Publisher name is EMPTY!");
		List<AzureVMImageDao> images = new ArrayList<AzureVMImageDao>();
		for (VirtualMachinePublisher publisher : manager.virtualMachineImages().publishers()
				.listByRegion(resourceGroup.getRegion())) {
			if (publisher.name().equalsIgnoreCase(publisherName)) {
				for (VirtualMachineOffer offer : publisher.offers().list()) {
					for (VirtualMachineSku sku : offer.skus().list()) {
						// Keep only the "latest" image or the highest version of each SKU
						VirtualMachineImage latestVMImage = null;
						for (VirtualMachineImage vmImage : sku.images().list()) {
							// An image whose version is "latest" in any case wins at once and ends
							// the scan. For images [v1, latest, v3] the pick goes v1, then latest,
							// and v3 is never examined.
							if (vmImage.version().equalsIgnoreCase("latest")) {
								latestVMImage = vmImage;
								break;
							}
							if (latestVMImage != null
									&& Version.compareTo(latestVMImage.version(), vmImage.version()) >= 0) {
								continue;
							}
							latestVMImage = vmImage;
						}
						// A SKU with no images leaves the pick null and adds nothing to the
						// result.
						if (latestVMImage != null) {
							images.add(new AzureVMImageDao(latestVMImage));
						}
					}
				}
				// Stops after the first publisher whose name matches, so only one publisher's
				// images are returned.
				break;
			}
		}
		return images;
	}

	/**
	 * A null version makes the full overload pick the "latest" image or the highest version.
	 */
	public static AzureVMImageDao getVMImage(ComputeManager manager, AzureResourceGroupDao resourceGroup,
			String publisherName, String offerName, String skuName) {
		return getVMImage(manager, resourceGroup, publisherName, offerName, skuName, null);
	}

	/**
	 * The publisher is matched ignoring case, while the offer and SKU use exact equals. A miss at
	 * any level throws RapidDeployException; a SKU with no images returns null.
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
		for (VirtualMachinePublisher vmPub : manager.virtualMachineImages().publishers()
				.listByRegion(resourceGroup.getRegion())) {
			if (vmPub.name().equalsIgnoreCase(publisherName)) {
				publisher = vmPub;
				break;
			}
		}
		if (publisher == null) {
			throw new RapidDeployException("Publisher [" + publisherName + "] not found!");
		}
		for (VirtualMachineOffer vmOffer : publisher.offers().list()) {
			if (vmOffer.name().equals(offerName)) {
				offer = vmOffer;
				break;
			}
		}
		if (offer == null) {
			throw new RapidDeployException("Publisher [" + publisherName + "] offer [" + offerName + "] not found!");
		}
		for (VirtualMachineSku vmSku : offer.skus().list()) {
			if (vmSku.name().equals(skuName)) {
				sku = vmSku;
				break;
			}
		}
		if (sku == null) {
			throw new RapidDeployException("Publisher [" + publisherName + "] offer [" + offerName + "] SKU ["
					+ skuName + "] not found!");
		}
		VirtualMachineImage latestVMImage = null;
		for (VirtualMachineImage vmImage : sku.images().list()) {
			// An exact version match returns at once, but only if it is reached before an image
			// named latest. With images [latest, 1.2.3] and version "1.2.3", the first round hits
			// the latest check and breaks, so the latest image is returned.
			if (StringUtils.isNotBlank(version) && Strings.CS.equals(version, vmImage.version())) {
				return new AzureVMImageDao(vmImage);
			}
			if (vmImage.version().equalsIgnoreCase("latest")) {
				latestVMImage = vmImage;
				break;
			}
			// When no exact match is found, the same highest-version rule as listVMImages applies:
			// the candidate replaces the pick only when Version.compareTo rates it higher.
			if (latestVMImage != null && Version.compareTo(latestVMImage.version(), vmImage.version()) >= 0) {
				continue;
			}
			latestVMImage = vmImage;
		}
		if (latestVMImage != null) {
			return new AzureVMImageDao(latestVMImage);
		}
		// Returns null, not an exception, when the SKU lists no images; callers have to handle
		// that.
		return null;
	}

	/**
	 * Lists the custom images the manager can see across the subscription, without filtering by
	 * resource group.
	 */
	public static List<AzureImageDao> listVMCustomImages(ComputeManager manager) {
		checkManager(manager);
		List<AzureImageDao> images = new ArrayList<AzureImageDao>();
		for (VirtualMachineCustomImage vmCustomImage : manager.virtualMachineCustomImages().list()) {
			images.add(new AzureImageDao(vmCustomImage));
		}
		return images;
	}

	/**
	 * Does its own null check with a different message from checkManager. The first custom image
	 * whose name matches exactly, case-sensitively, wins, so images with the same name in two
	 * resource groups resolve to whichever is listed first.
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
	 * Polls getCustomImage by name every 10000 ms until it stops throwing RapidDeployException.
	 * There is no attempt limit.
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
	 * Returns the read-access URL that the disk's grantAccess call produces, valid for the given
	 * number of seconds; the value is passed through unchanged.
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
	 * Revokes the access granted by grantAccessToDisk on the same disk.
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
	 * Starts a server-side copy of sourceUri into containerName/blobName in the given account and
	 * returns a BlobCopyPollDao holding both URIs and the copy poller. The caller waits for
	 * completion through that poller; this method returns as soon as the copy has been started.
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
		// getBlobServiceClient authenticates with the account's key1, so the storage account must
		// carry keys or this fails with RapidDeployException before any container work.
		BlobServiceClient blobServiceClient = getBlobServiceClient(storageAccount);
		BlobContainerClient blobContainerClient = blobServiceClient.getBlobContainerClient(containerName);
		// Creates the container when it is missing, so the first copy into a new container needs
		// no separate setup.
		blobContainerClient.createIfNotExists();
		// The destination URI is the account's blob endpoint with containerName, "/" and blobName
		// appended, so getBlob() must end with a slash for the result to be a well-formed URI.
		String blobUri = storageAccount.getBlob() + containerName + "/" + blobName;
		BlobClient blobClient = blobContainerClient.getBlobClient(blobName);
		// With overwrite the existing blob is deleted before the copy starts; without it, an
		// existing blob aborts the call with RapidDeployException.
		if (overwrite) {
			blobClient.deleteIfExists();
		} else {
			if (blobClient.exists()) {
				throw new RapidDeployException("Blob [" + blobUri + "] already exist!");
			}
		}
		// The URI-to-URL round trip throws URISyntaxException or MalformedURLException for a bad
		// source before the copy starts. The Duration passed to beginCopy sets the poller's
		// interval to one second.
		return new BlobCopyPollDao(sourceUri, blobUri,
				blobClient.beginCopy(new URI(sourceUri).toURL().toString(), Duration.ofSeconds(1)));
	}

	/**
	 * BlobUrlParts splits the URI into container and blob name, but the client is built from the
	 * given storage account, not from the URI's host, so the URI must point into that account.
	 * Returns false when the blob did not exist.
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
	 * Scans every storage account in the subscription for an exact, case-sensitive name; a null
	 * name matches nothing and ends in RapidDeployException.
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
	 * Finds the account whose primary blob endpoint is a case-sensitive prefix of the image's VHD
	 * URI. Accounts reporting no endpoints or no primary endpoint are skipped instead of failing.
	 */
	public static AzureStorageAccountDao getStorageAccount(ComputeManager manager, AzureImageDao image) {
		checkManager(manager);
		checkImage(image);
		checkVHDURI(image);
		String blobURI = image.getVirtualHardDiskURI();
		for (StorageAccount storageAccount : manager.storageManager().storageAccounts().list()) {
			if (storageAccount.endPoints() != null && storageAccount.endPoints().primary() != null
					&& Strings.CS.startsWith(blobURI, storageAccount.endPoints().primary().blob())) {
				return new AzureStorageAccountDao(storageAccount);
			}
		}
		throw new RapidDeployException(
				"Storage Account for Image Blob [" + image.getVirtualHardDiskURI() + "] not found!");
	}

	/**
	 * A blank hyperVGeneration defaults to V1; otherwise the string goes to
	 * HyperVGenerationTypes.fromString. Both branches build the same definition in the resource
	 * group's region and mark the source VHD as generalized; only the Windows or Linux OS setting
	 * differs.
	 */
	public static AzureImageDao createCustomImage(ComputeManager manager, String imageName,
			AzureResourceGroupDao resourceGroup, String hyperVGeneration, boolean isWindows, String sourceVhdUrl) {
		checkManager(manager);
		checkIfNotBlank(imageName, "Image name is EMPTY!");
		checkResourceGroup(resourceGroup);
		checkIfNotBlank(sourceVhdUrl, "Source VHD URI is EMPTY!");
		HyperVGenerationTypes hvgt = StringUtils.isNotBlank(hyperVGeneration)
				? HyperVGenerationTypes.fromString(hyperVGeneration)
				: HyperVGenerationTypes.V1;
		if (isWindows) {
			return new AzureImageDao(manager.virtualMachineCustomImages().define(imageName)
					.withRegion(resourceGroup.getRegion()).withExistingResourceGroup(resourceGroup.getResourceGroup())
					.withHyperVGeneration(hvgt).withWindowsFromVhd(sourceVhdUrl, OperatingSystemStateTypes.GENERALIZED)
					.create());
		}
		return new AzureImageDao(manager.virtualMachineCustomImages().define(imageName)
				.withRegion(resourceGroup.getRegion()).withExistingResourceGroup(resourceGroup.getResourceGroup())
				.withHyperVGeneration(hvgt).withLinuxFromVhd(sourceVhdUrl, OperatingSystemStateTypes.GENERALIZED)
				.create());
	}

	/**
	 * Keeps accounts whose region name equals the resource group's, as a string comparison, and
	 * whose primary or secondary status is AVAILABLE.
	 */
	public static List<AzureStorageAccountDao> listAvailableStorages(ComputeManager manager,
			AzureResourceGroupDao resourceGroup) {
		checkManager(manager);
		checkResourceGroup(resourceGroup);
		List<AzureStorageAccountDao> storages = new ArrayList<AzureStorageAccountDao>();
		for (StorageAccount storageAccount : manager.storageManager().storageAccounts().list()) {
			if (storageAccount.regionName().equals(resourceGroup.getRegionName())
					&& (storageAccount.accountStatuses().primary().equals(AccountStatus.AVAILABLE)
							|| storageAccount.accountStatuses().secondary().equals(AccountStatus.AVAILABLE))) {
				storages.add(new AzureStorageAccountDao(storageAccount));
			}
		}
		return storages;
	}

	public static List<AzureStorageAccountDao> listStorageAccounts(ComputeManager manager) {
		checkManager(manager);
		List<AzureStorageAccountDao> storages = new ArrayList<AzureStorageAccountDao>();
		for (StorageAccount storageAccount : manager.storageManager().storageAccounts().list()) {
			storages.add(new AzureStorageAccountDao(storageAccount));
		}
		return storages;
	}

	/**
	 * Creates a general-purpose account in the resource group's region. It passes the group by
	 * name, where image and VM creation pass the ResourceGroup object.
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

	/**
	 * Wraps every resource group the manager can list, in SDK order.
	 */
	public static List<AzureResourceGroupDao> listResourceGroups(ComputeManager manager) {
		checkManager(manager);
		List<AzureResourceGroupDao> resourceGroups = new ArrayList<AzureResourceGroupDao>();
		for (ResourceGroup resourceGroup : manager.resourceManager().resourceGroups().list()) {
			resourceGroups.add(new AzureResourceGroupDao(resourceGroup));
		}
		return resourceGroups;
	}

	/**
	 * Rejects null, empty and whitespace-only names, then returns the first group whose name
	 * matches exactly, case-sensitively.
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

	/**
	 * Lists every network security group in the subscription, across all resource groups.
	 */
	public static List<AzureSecurityGroupDao> listSecurityGroups(ComputeManager manager) {
		checkManager(manager);
		List<AzureSecurityGroupDao> securityGroups = new ArrayList<AzureSecurityGroupDao>();
		for (NetworkSecurityGroup securityGroup : manager.networkManager().networkSecurityGroups().list()) {
			securityGroups.add(new AzureSecurityGroupDao(securityGroup));
		}
		return securityGroups;
	}

	/**
	 * Only null and empty names are rejected here, so a whitespace-only name goes on to the scan
	 * and ends in "not found".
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
	 * Builds a VM from a custom image. The SSH key name decides the credentials: when given, the
	 * key must exist in the resource group and no password is required; otherwise a password is
	 * required. The security group, storage account and image must all be in the resource group's
	 * region.
	 */
	public static AzureInstanceDao createInstance(ComputeManager manager, String instanceName, AzureSizeDao size,
			AzureResourceGroupDao resourceGroup, AzureSecurityGroupDao securityGroup,
			AzureStorageAccountDao storageAccount, AzureImageDao image, String username, String password,
			String sshPublicKeyName, String userData, String customData) {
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
		checkImage(image);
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
		if (!image.getImage().region().equals(resourceGroup.getRegion())) {
			throw new RapidDeployException("Image Region [" + image.getRegionName()
					+ "] does not match with the specified [" + resourceGroup.getRegionName() + "].");
		}

		// Network pieces are named after the instance; for instance "web1" the code reuses or
		// creates "web1-vnet", "web1-ip" with DNS label "web1", and "web1-nic". They must be ready
		// before the VM definition, which takes the NIC as an existing interface.
		Network network = getPrimaryNetwork(manager, resourceGroup, instanceName + "-vnet");
		PublicIpAddress publicIPAddress = getPublicIpAddress(manager, resourceGroup, instanceName + "-ip", instanceName);
		NetworkInterface networkInterface = getNetworkInterface(manager, resourceGroup, securityGroup, network,
				publicIPAddress, instanceName + "-nic");

		VirtualMachine.DefinitionStages.WithProximityPlacementGroup withProximityPlacementGroup = manager
				.virtualMachines().define(instanceName).withRegion(resourceGroup.getRegion())
				.withExistingResourceGroup(resourceGroup.getResourceGroup()).withExistingPrimaryNetworkInterface(networkInterface);
		// The OS type of the custom image's OS disk picks the branch. Windows takes the admin
		// username and password; every other type takes the Linux root user with a key or a
		// password.
		if (image.getImage().osDiskImage().osType().equals(OperatingSystemTypes.WINDOWS)) {
			VirtualMachine.DefinitionStages.WithFromImageCreateOptionsManaged withImageStage = withProximityPlacementGroup
					.withGeneralizedWindowsCustomImage(image.getImage().id())
					.withAdminUsername(username)
					.withAdminPassword(password);
			// Custom data is applied before size and storage account, and user data is applied
			// last. That order matches where the fluent stages offer each option.
			VirtualMachine.DefinitionStages.WithCreate withCreate = applyCustomData(withImageStage, customData)
					.withSize(size.getName())
					.withExistingStorageAccount(storageAccount.getStorageAccount());
			return new AzureInstanceDao(applyUserData(withCreate, userData).create());
		} else {
			VirtualMachine.DefinitionStages.WithLinuxRootPasswordOrPublicKeyManaged withRootUsername = 
			withProximityPlacementGroup.withGeneralizedLinuxCustomImage(image.getImage().id())
							.withRootUsername(username);
			// The SSH key is used when getSshPublicKey returned text; otherwise the root password
			// is set.
			VirtualMachine.DefinitionStages.WithLinuxCreateManaged withRootCredentials = StringUtils
					.isNotBlank(sshPublicKey) ? withRootUsername.withSsh(sshPublicKey)
							: withRootUsername.withRootPassword(password);
			VirtualMachine.DefinitionStages.WithCreate withCreate = applyCustomData(withRootCredentials, customData)
					.withSize(size.getName())
					.withExistingStorageAccount(storageAccount.getStorageAccount());
			return new AzureInstanceDao(applyUserData(withCreate, userData).create());
		}
	}

	/**
	 * Gallery overload: same credential rules and network setup as the custom-image version. Here
	 * the gallery's region is compared with the resource group's, but the gallery image and
	 * version regions are not, and the version's resource id is used as the generalized image
	 * source.
	 */
	public static AzureInstanceDao createInstance(ComputeManager manager, String instanceName, AzureSizeDao size,
			AzureResourceGroupDao resourceGroup, AzureSecurityGroupDao securityGroup,
			AzureStorageAccountDao storageAccount, AzureGalleryDao gallery, AzureGalleryImageDao image,
			AzureGalleryImageVersionDao version, String username, String password, String sshPublicKeyName,
			String userData, String customData) {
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
		Network network = getPrimaryNetwork(manager, resourceGroup, instanceName + "-vnet");
		PublicIpAddress publicIPAddress = getPublicIpAddress(manager, resourceGroup, instanceName + "-ip", instanceName);
		NetworkInterface networkInterface = getNetworkInterface(manager, resourceGroup, securityGroup, network,
				publicIPAddress, instanceName + "-nic");

		VirtualMachine.DefinitionStages.WithProximityPlacementGroup withProximityPlacementGroup = manager
				.virtualMachines().define(instanceName).withRegion(resourceGroup.getRegion())
				.withExistingResourceGroup(resourceGroup.getResourceGroup()).withExistingPrimaryNetworkInterface(networkInterface);
		// The branch compares the gallery image's OS type string with the WINDOWS enum's string
		// case-sensitively; any other value, including null, takes the Linux path.
		if (image.getOsType().equals(OperatingSystemTypes.WINDOWS.toString())) {
			VirtualMachine.DefinitionStages.WithFromImageCreateOptionsManaged withImageStage = withProximityPlacementGroup
					.withGeneralizedWindowsGalleryImageVersion(version.getId())
					.withAdminUsername(username)
					.withAdminPassword(password);
			VirtualMachine.DefinitionStages.WithCreate withCreate = applyCustomData(withImageStage, customData)
					.withSize(size.getName())
					.withExistingStorageAccount(storageAccount.getStorageAccount());
			return new AzureInstanceDao(applyUserData(withCreate, userData).create());
		} else {
			VirtualMachine.DefinitionStages.WithLinuxRootPasswordOrPublicKeyManaged withRootUsername = 
			withProximityPlacementGroup.withGeneralizedLinuxGalleryImageVersion(version.getId())
							.withRootUsername(username);
			VirtualMachine.DefinitionStages.WithLinuxCreateManaged withRootCredentials = StringUtils
					.isNotBlank(sshPublicKey) ? withRootUsername.withSsh(sshPublicKey)
							: withRootUsername.withRootPassword(password);
			VirtualMachine.DefinitionStages.WithCreate withCreate = applyCustomData(withRootCredentials, customData)
					.withSize(size.getName())
					.withExistingStorageAccount(storageAccount.getStorageAccount());
			return new AzureInstanceDao(applyUserData(withCreate, userData).create());
		}
	}

	/**
	 * A blank userData leaves the stage unchanged. Otherwise the text is Base64-encoded before it
	 * is set, because createInstance callers pass plain text.
	 */
	private static VirtualMachine.DefinitionStages.WithCreate applyUserData(
	        VirtualMachine.DefinitionStages.WithCreate withCreate, String userData) {

	    if (StringUtils.isNotBlank(userData)) {
	        return withCreate.withUserData(encodeBase64(userData));
	    }

	    return withCreate;
	}

	/**
	 * Encodes the UTF-8 bytes with the standard Base64 alphabet and padding; for example "hi"
	 * becomes the bytes 0x68 0x69 and then "aGk=". A null argument throws NullPointerException, so
	 * callers test for blank first.
	 */
	private static String encodeBase64(String data) {
	    return Base64.getEncoder()
	            .encodeToString(data.getBytes(StandardCharsets.UTF_8));
	}
	
	/**
	 * Takes the Windows stage type, and the Linux stages passed in from createInstance compile
	 * only because they are assignable to it. Blank customData leaves the stage unchanged;
	 * otherwise the text is Base64-encoded.
	 */
	private static VirtualMachine.DefinitionStages.WithFromImageCreateOptionsManaged applyCustomData(VirtualMachine.DefinitionStages.WithFromImageCreateOptionsManaged withImageStage, String customData) {
	    if (StringUtils.isNotBlank(customData)) {
	        return withImageStage.withCustomData(encodeBase64(customData));
	    }
	    return withImageStage;
	}

	/**
	 * Reuses any NIC in the subscription with the exact name, whatever its resource group,
	 * network, public IP or NSG. Only when none exists does it create one on the network's
	 * "default" subnet with a dynamic private IP, the given public IP and the given NSG.
	 */
	private static NetworkInterface getNetworkInterface(ComputeManager manager, AzureResourceGroupDao resourceGroup,
			AzureSecurityGroupDao securityGroup, Network network, PublicIpAddress publicIPAddress,
			String networkInterfaceName) {
		for (NetworkInterface networkInterface : manager.networkManager().networkInterfaces().list()) {
			if (networkInterface.name().equals(networkInterfaceName)) {
				return networkInterface;
			}
		}
		NetworkInterface networkInterface = manager.networkManager().networkInterfaces().define(networkInterfaceName)
				.withRegion(resourceGroup.getRegion()).withExistingResourceGroup(resourceGroup.getName())
				.withExistingPrimaryNetwork(network).withSubnet("default").withPrimaryPrivateIPAddressDynamic()
				.withExistingPrimaryPublicIPAddress(publicIPAddress)
				.withExistingNetworkSecurityGroup(securityGroup.getSecurityGroup()).create();
		// After creation it re-reads the NIC by id, retrying every 1000 ms while the read throws
		// RapidDeployException. An interrupt during the sleep ends the wait and returns the NIC
		// anyway.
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

	/**
	 * Reuses any public IP in the subscription with the exact name. Otherwise it creates a dynamic
	 * address whose DNS label is dnsName in lower case, so "Web1" becomes "web1".
	 */
	private static PublicIpAddress getPublicIpAddress(ComputeManager manager, AzureResourceGroupDao resourceGroup,
			String publicIpAddressName, String dnsName) {
		for (PublicIpAddress publicIPAddress : manager.networkManager().publicIpAddresses().list()) {
			if (publicIPAddress.name().equals(publicIpAddressName)) {
				return publicIPAddress;
			}
		}
		PublicIpAddress publicIPAddress = manager.networkManager().publicIpAddresses().define(publicIpAddressName)
				.withRegion(resourceGroup.getRegion()).withExistingResourceGroup(resourceGroup.getName())
				.withLeafDomainLabel(dnsName.toLowerCase()).withDynamicIP().create();
		// Re-reads the new address by id, with the same one-second retry and interrupt handling as
		// getNetworkInterface.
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
		// Reuse an existing network of the resource group with the default address space
		for (Network network : manager.networkManager().networks().listByResourceGroup(resourceGroup.getName())) {
			if (network.addressSpaces().contains("10.0.0.0/24")) {
				return network;
			}
		}
		Network network = manager.networkManager().networks().define(networkName).withRegion(resourceGroup.getRegion())
				.withExistingResourceGroup(resourceGroup.getName()).withAddressSpace("10.0.0.0/24")
				.withSubnet("default", "10.0.0.0/24").create();
		// Re-reads the network by id, with the same one-second retry as the NIC and public IP
		// creation.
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

	/**
	 * Reads the key from the resource group through the inner SSH public key client. Returns the
	 * key text, or null when the name is blank or no resource comes back; createInstance then
	 * rejects a null or blank result.
	 */
	private static String getSshPublicKey(ComputeManager manager, AzureResourceGroupDao resourceGroup,
			String sshPublicKeyName) {
		SshPublicKeyResourceInner sshPublicKey = null;
		if (StringUtils.isNotBlank(sshPublicKeyName)) {
			sshPublicKey = ((ComputeManagementClient) manager.serviceClient()).getSshPublicKeys()
					.getByResourceGroup(resourceGroup.getName(), sshPublicKeyName);
		}

		return (sshPublicKey != null ? sshPublicKey.publicKey() : null);
	}

	/**
	 * Rejects a null Dao and a Dao without a wrapped StorageAccount; the message mentions the
	 * name, but only those two objects are checked.
	 */
	private static void checkStorageAccount(AzureStorageAccountDao storageAccount) {
		if (storageAccount == null || storageAccount.getStorageAccount() == null) {
			throw new IllegalArgumentException("Storage account name is EMPTY!");
		}
	}

	/**
	 * Builds a VM from a marketplace image reference. checkSecurityType rejects null and
	 * CONFIDENTIAL, and any remaining type other than STANDARD needs an image whose Hyper-V
	 * generation is not V1. For example, TRUSTED_LAUNCH with a V1 image throws, while a V2 image
	 * passes.
	 */
	public static AzureInstanceDao createInstance(ComputeManager manager, String instanceName, AzureSizeDao size,
			AzureResourceGroupDao resourceGroup, AzureSecurityGroupDao securityGroup,
			AzureStorageAccountDao storageAccount, AzureVMImageDao image, String username, String password,
			String sshPublicKeyName, AzureSecurityType securityType, String userData, String customData) {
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
		if (!securityType.equals(AzureSecurityType.STANDARD)
				&& image.getHyperVGeneration().equals(HyperVGeneration.V1.toString())) {
			throw new RapidDeployException("Gallery Image Hyper Visor Version  [" + image.getHyperVGeneration()
					+ "] does not support Security Type [" + securityType + "].");
		}

		// The wrapped SDK image supplies both the OS type for the branch and the image reference
		// passed to the specific-version stage.
		VirtualMachineImage vmImage = image.getVmImage();
		Network network = getPrimaryNetwork(manager, resourceGroup, instanceName + "-vnet");
		PublicIpAddress publicIPAddress = getPublicIpAddress(manager, resourceGroup, instanceName + "-ip", instanceName);
		NetworkInterface networkInterface = getNetworkInterface(manager, resourceGroup, securityGroup, network,
				publicIPAddress, instanceName + "-nic");

		VirtualMachine.DefinitionStages.WithProximityPlacementGroup withProximityPlacementGroup = manager
				.virtualMachines().define(instanceName).withRegion(resourceGroup.getRegion())
				.withExistingResourceGroup(resourceGroup.getResourceGroup()).withExistingPrimaryNetworkInterface(networkInterface);
		if (vmImage.osDiskImage().operatingSystem().equals(OperatingSystemTypes.WINDOWS)) {
			VirtualMachine.DefinitionStages.WithFromImageCreateOptionsManaged withImageStage = withProximityPlacementGroup
					.withSpecificWindowsImageVersion(vmImage.imageReference())
					.withAdminUsername(username)
					.withAdminPassword(password);
			
			// The stage is held as Object so the trusted-launch chain can replace it. Both paths
			// are then cast back to WithCreate for user data and create().
			Object o = applyCustomData(withImageStage, customData)
			    .withSize(size.getName())
			    .withExistingStorageAccount(storageAccount.getStorageAccount());

			// Only TRUSTED_LAUNCH adds trusted launch with secure boot and vTPM; STANDARD goes to
			// creation without these settings.
			if (securityType.equals(AzureSecurityType.TRUSTED_LAUNCH)) {
			    o = ((VirtualMachine.DefinitionStages.WithCreate) o).withTrustedLaunch().withSecureBoot().withVTpm();
			}

			return new AzureInstanceDao(
			        applyUserData((VirtualMachine.DefinitionStages.WithCreate) o, userData).create());
		} else {
			// Linux specific-version images return the ManagedOrUnmanaged stage types. Apart from
			// those types, the flow follows the Windows branch, with SSH key or root password
			// chosen as in the other overloads.
			VirtualMachine.DefinitionStages.WithLinuxRootPasswordOrPublicKeyManagedOrUnmanaged withRootUsername =
			withProximityPlacementGroup.withSpecificLinuxImageVersion(vmImage.imageReference())
							.withRootUsername(username);
					VirtualMachine.DefinitionStages.WithLinuxCreateManagedOrUnmanaged withRootCredentials = StringUtils
							.isNotBlank(sshPublicKey) ? withRootUsername.withSsh(sshPublicKey)
									: withRootUsername.withRootPassword(password);
					
					Object o = applyCustomData(withRootCredentials, customData)
					    .withSize(size.getName())
					    .withExistingStorageAccount(storageAccount.getStorageAccount());
					
					if (securityType.equals(AzureSecurityType.TRUSTED_LAUNCH)) {
					    o = ((VirtualMachine.DefinitionStages.WithCreate) o).withTrustedLaunch().withSecureBoot().withVTpm();
					}
					
					return new AzureInstanceDao(
					        applyUserData((VirtualMachine.DefinitionStages.WithCreate) o, userData).create());
		}
	}

	/**
	 * Lists galleries in one resource group, by the group's name.
	 */
	public static List<AzureGalleryDao> listGalleries(ComputeManager manager, AzureResourceGroupDao resourceGroup) {
		checkManager(manager);
		checkResourceGroup(resourceGroup);
		List<AzureGalleryDao> result = new ArrayList<AzureGalleryDao>();
		for (Gallery item : manager.galleries().listByResourceGroup(resourceGroup.getName())) {
			result.add(new AzureGalleryDao(item));
		}
		return result;
	}

	/**
	 * Lists every gallery in the subscription.
	 */
	public static List<AzureGalleryDao> listGalleries(ComputeManager manager) {
		checkManager(manager);
		List<AzureGalleryDao> result = new ArrayList<AzureGalleryDao>();
		for (Gallery item : manager.galleries().list()) {
			result.add(new AzureGalleryDao(item));
		}
		return result;
	}

	/**
	 * Scans all galleries in the subscription and returns the first whose name matches exactly.
	 * The gallery-image and version helpers re-resolve galleries through this method, so
	 * same-named galleries in two resource groups resolve to whichever is listed first.
	 */
	public static AzureGalleryDao getGallery(ComputeManager manager, String galleryName) {
		checkManager(manager);
		checkIfNotBlank(galleryName, "Gallery name is EMPTY!");
		for (Gallery gallery : manager.galleries().list()) {
			if (gallery.name().equals(galleryName)) {
				return new AzureGalleryDao(gallery);
			}
		}
		throw new RapidDeployException("Gallery [" + galleryName + "] not found!");
	}

	/**
	 * Polls getGallery every 10000 ms until the name is found.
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

	/**
	 * Deletes using the resource group and name held by the Dao, not by re-resolving the gallery.
	 */
	public static void deleteGallery(ComputeManager manager, AzureGalleryDao gallery) {
		checkManager(manager);
		checkGallery(gallery);
		manager.galleries().deleteByResourceGroup(gallery.getResourceGroupName(), gallery.getName());
	}

	/**
	 * Polls every 10000 ms until getGallery throws RapidDeployException; a same-named gallery
	 * elsewhere in the subscription keeps the loop waiting.
	 */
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

	/**
	 * Creates the gallery in the resource group's region.
	 */
	public static AzureGalleryDao createGallery(ComputeManager manager, AzureResourceGroupDao resourceGroup,
			String galleryName) {
		checkManager(manager);
		checkResourceGroup(resourceGroup);
		checkIfNotBlank(galleryName, "Gallery name is EMPTY!");
		return new AzureGalleryDao(manager.galleries().define(galleryName).withRegion(resourceGroup.getRegion())
				.withExistingResourceGroup(resourceGroup.getResourceGroup()).create());
	}

	/**
	 * The gallery name is stored on each image Dao because later calls re-resolve the gallery from
	 * that name alone.
	 */
	public static List<AzureGalleryImageDao> listGalleryImages(ComputeManager manager, AzureGalleryDao gallery) {
		checkManager(manager);
		checkGallery(gallery);
		List<AzureGalleryImageDao> result = new ArrayList<AzureGalleryImageDao>();
		for (GalleryImage item : manager.galleryImages().listByGallery(gallery.getResourceGroupName(),
				gallery.getName())) {
			result.add(new AzureGalleryImageDao(item, gallery.getName()));
		}
		return result;
	}

	/**
	 * Returns the first image in the gallery whose name matches exactly; a miss throws
	 * RapidDeployException.
	 */
	public static AzureGalleryImageDao getGalleryImage(ComputeManager manager, AzureGalleryDao gallery,
			String imageName) {
		checkManager(manager);
		checkGallery(gallery);
		checkIfNotBlank(imageName, "Gallery Image name is EMPTY!");
		for (GalleryImage image : manager.galleryImages().listByGallery(gallery.getResourceGroupName(),
				gallery.getName())) {
			if (image.name().equals(imageName)) {
				return new AzureGalleryImageDao(image, gallery.getName());
			}
		}
		throw new RapidDeployException("Gallery Image [" + imageName + "] not found!");
	}

	/**
	 * Re-resolves the gallery on every round, so a gallery that cannot be found yet also counts as
	 * "not yet" and the loop keeps sleeping 10000 ms.
	 */
	public static void waitForAvailability(ComputeManager manager, AzureGalleryImageDao image)
			throws InterruptedException {
		boolean available = false;
		do {
			try {
				AzureGalleryDao gallery = getGallery(manager, image.getGalleryName());
				getGalleryImage(manager, gallery, image.getName());
				available = true;
			} catch (RapidDeployException e) {
				Thread.sleep(10000);
			}
		} while (!available);
	}

	/**
	 * The gallery is found again by the name stored on the image, so the image's gallery must
	 * still be resolvable by that name.
	 */
	public static void deleteGalleryImage(ComputeManager manager, AzureGalleryImageDao image) {
		checkManager(manager);
		checkGalleryImage(image);
		AzureGalleryDao gallery = getGallery(manager, image.getGalleryName());
		manager.galleryImages().deleteByGallery(gallery.getResourceGroupName(), gallery.getName(), image.getName());
	}

	/**
	 * Any RapidDeployException ends the wait, including one raised because the gallery itself is
	 * gone.
	 */
	public static void waitForUnavailability(ComputeManager manager, AzureGalleryImageDao image)
			throws InterruptedException {
		boolean deleted = false;
		do {
			try {
				AzureGalleryDao gallery = getGallery(manager, image.getGalleryName());
				getGalleryImage(manager, gallery, image.getName());
				Thread.sleep(10000);
			} catch (RapidDeployException e) {
				deleted = true;
			}
		} while (!deleted);
	}

	/**
	 * osType is compared case-sensitively with the WINDOWS enum's string; anything else, including
	 * null, creates a generalized Linux definition. A blank hyperVGeneration defaults to V1, and
	 * publisher, offer and sku form the image identifier.
	 */
	public static AzureGalleryImageDao createGalleryImage(ComputeManager manager, AzureResourceGroupDao resourceGroup,
			AzureGalleryDao gallery, String imageName, String publisher, String offer, String sku, String osType,
			String hyperVGeneration) {
		checkManager(manager);
		checkResourceGroup(resourceGroup);
		checkGallery(gallery);
		checkIfNotBlank(imageName, "Gallery Image name is EMPTY!");
		checkIfNotBlank(publisher, "Image Publisher is EMPTY!");
		checkIfNotBlank(offer, "Image Offer is EMPTY!");
		checkIfNotBlank(sku, "Image SKU is EMPTY!");
		HyperVGeneration hvgt = StringUtils.isNotBlank(hyperVGeneration)
				? HyperVGeneration.fromString(hyperVGeneration)
				: HyperVGeneration.V1;
		if (OperatingSystemTypes.WINDOWS.toString().equals(osType)) {
			return new AzureGalleryImageDao(manager.galleryImages().define(imageName).withExistingGallery(gallery.getGallery())
					.withLocation(resourceGroup.getRegion()).withIdentifier(publisher, offer, sku)
					.withGeneralizedWindows().withHyperVGeneration(hvgt).create(),
					gallery.getName());
		} else {
			return new AzureGalleryImageDao(manager.galleryImages().define(imageName).withExistingGallery(gallery.getGallery())
					.withLocation(resourceGroup.getRegion()).withIdentifier(publisher, offer, sku).withGeneralizedLinux()
					.withHyperVGeneration(hvgt).create(),
					gallery.getName());
		}
	}

	/**
	 * Each version Dao records both the image name and the gallery name so it can be re-resolved
	 * later through getGallery and getGalleryImage.
	 */
	public static List<AzureGalleryImageVersionDao> listGalleryImageVersions(ComputeManager manager,
			AzureGalleryDao gallery, AzureGalleryImageDao image) {
		checkManager(manager);
		checkGallery(gallery);
		checkGalleryImage(image);
		List<AzureGalleryImageVersionDao> result = new ArrayList<AzureGalleryImageVersionDao>();
		for (GalleryImageVersion item : manager.galleryImageVersions().listByGalleryImage(gallery.getResourceGroupName(),
				gallery.getName(), image.getName())) {
			result.add(new AzureGalleryImageVersionDao(item, image.getName(), gallery.getName()));
		}
		return result;
	}

	/**
	 * Matches the version string against each version's resource name, case-sensitively; a miss
	 * throws RapidDeployException.
	 */
	public static AzureGalleryImageVersionDao getGalleryImageVersion(ComputeManager manager, AzureGalleryDao gallery,
			AzureGalleryImageDao image, String version) {
		checkManager(manager);
		checkGallery(gallery);
		checkGalleryImage(image);
		checkIfNotBlank(version, "Gallery Image Version is EMPTY!");
		for (GalleryImageVersion item : manager.galleryImageVersions()
				.listByGalleryImage(gallery.getResourceGroupName(), gallery.getName(), image.getName())) {
			if (Strings.CS.equals(version, item.name())) {
				return new AzureGalleryImageVersionDao(item, image.getName(), gallery.getName());
			}
		}
		throw new RapidDeployException("Gallery Image Version[" + version + "] not found!");
	}

	/**
	 * Every round re-resolves the gallery, then the image, then the version. A
	 * RapidDeployException at any of the three levels means "not yet" and leads to another 10000
	 * ms sleep.
	 */
	public static void waitForAvailability(ComputeManager manager, AzureGalleryImageVersionDao imageVersion)
			throws InterruptedException {
		boolean available = false;
		do {
			try {
				AzureGalleryDao gallery = getGallery(manager, imageVersion.getGalleryName());
				AzureGalleryImageDao image = getGalleryImage(manager, gallery, imageVersion.getGalleryImageName());
				getGalleryImageVersion(manager, gallery, image, imageVersion.getName());
				available = true;
			} catch (RapidDeployException e) {
				Thread.sleep(10000);
			}
		} while (!available);
	}

	/**
	 * The gallery and image are looked up again from the names stored on the version, and either
	 * lookup can throw RapidDeployException before the delete is sent.
	 */
	public static void deleteGalleryImageVersion(ComputeManager manager, AzureGalleryImageVersionDao imageVersion) {
		checkManager(manager);
		checkGalleryImageVersion(imageVersion);
		AzureGalleryDao gallery = getGallery(manager, imageVersion.getGalleryName());
		AzureGalleryImageDao image = getGalleryImage(manager, gallery, imageVersion.getGalleryImageName());
		manager.galleryImageVersions().deleteByGalleryImage(gallery.getResourceGroupName(), gallery.getName(),
				image.getName(), imageVersion.getName());
	}

	/**
	 * Ends at the first RapidDeployException from any of the three lookups, so a missing gallery
	 * or image also counts as the version being deleted.
	 */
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

	/**
	 * Creates the version from a custom image in the gallery's region and replicates it to exactly
	 * one target region, the gallery's own. That region uses the given replica count, the storage
	 * account type parsed from its string, and the exclude-from-latest flag.
	 */
	public static AzureGalleryImageVersionDao createGalleryImageVersion(ComputeManager manager, AzureGalleryDao gallery,
			AzureGalleryImageDao galleryImage, String imageVersion, String storageAccountType,
			int regionalReplicaCount, boolean excludeFromLatest, AzureImageDao sourceCustomImage) {
		checkManager(manager);
		checkGallery(gallery);
		checkGalleryImage(galleryImage);
		checkImage(sourceCustomImage);
		checkIfNotBlank(imageVersion, "Gallery Image version is EMPTY!");
		return new AzureGalleryImageVersionDao(manager.galleryImageVersions().define(imageVersion)
				.withExistingImage(gallery.getResourceGroupName(), gallery.getName(), galleryImage.getName())
				.withLocation(gallery.getRegion()).withSourceCustomImage(sourceCustomImage.getImage())
				.withRegionAvailability(
						List.of(new TargetRegion().withName(gallery.getRegionName())
								.withRegionalReplicaCount(regionalReplicaCount)
								.withStorageAccountType(StorageAccountType.fromString(storageAccountType))
								.withExcludeFromLatest(excludeFromLatest)))
						.create(),
				galleryImage.getName(), gallery.getName());
	}

	/**
	 * The four credential strings must be non-blank. The directory id serves both as the profile's
	 * tenant and as the credential's tenant, with the application id as client id.
	 */
	public static ComputeManager buildComputeManager(String azureProfile, String subscriptionId, String applicationId,
			String directoryId, String secretKey) {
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
		AzureEnvironment azureEnvironment = AzureEnvironment.AZURE;
		// A case-insensitive substring test chooses the cloud, and "China" is checked before "US".
		// So "AzureUSGovernment" selects the US Government cloud, while a null or unmatched
		// profile keeps the public cloud.
		if (Strings.CI.contains(azureProfile, "China")) {
			azureEnvironment = AzureEnvironment.AZURE_CHINA;
		} else if (Strings.CI.contains(azureProfile, "US")) {
			azureEnvironment = AzureEnvironment.AZURE_US_GOVERNMENT;
		}
		AzureProfile profile = new AzureProfile(directoryId, subscriptionId, azureEnvironment);
		TokenCredential tokenCredential = new ClientSecretCredentialBuilder().clientId(applicationId)
				.clientSecret(secretKey).tenantId(directoryId).build();
		return ComputeManager.authenticate(tokenCredential, profile);
	}

	/**
	 * Linear scan over every VM; returns null instead of throwing, so callers decide how a missing
	 * VM is reported.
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

	/**
	 * Builds the client from an HTTPS connection string using the account name and only the map
	 * entry under "key1"; other keys are ignored. A null or empty key map is rejected with
	 * RapidDeployException.
	 */
	private static BlobServiceClient getBlobServiceClient(AzureStorageAccountDao storageAccount) {
		if (storageAccount == null) {
			throw new IllegalArgumentException("Storage account name is EMPTY!");
		}
		if (MapUtils.isEmpty(storageAccount.getKeys())) {
			throw new RapidDeployException("Storage account [" + storageAccount.getName() + "] has no keys defined!");
		}
		return new BlobServiceClientBuilder().connectionString("DefaultEndpointsProtocol=https" + ";AccountName="
				+ storageAccount.getName() + ";AccountKey=" + storageAccount.getKeys().get("key1")).buildClient();
	}

	/**
	 * Rejects null, empty and whitespace-only strings with the caller's message as an
	 * IllegalArgumentException.
	 */
	private static void checkIfNotBlank(String value, String errorMsg) {
		if (StringUtils.isBlank(value)) {
			throw new IllegalArgumentException(errorMsg);
		}
	}

	/**
	 * Uses the same isBlank test as checkIfNotBlank, so whitespace-only values fail here too.
	 */
	private static void checkIfNotEmpty(String value, String errorMsg) {
		if (StringUtils.isBlank(value)) {
			throw new IllegalArgumentException(errorMsg);
		}
	}

	/**
	 * Requires both the Dao and its wrapped Gallery; region and name are read from the Dao later.
	 */
	private static void checkGallery(AzureGalleryDao gallery) {
		if (gallery == null || gallery.getGallery() == null) {
			throw new IllegalArgumentException("Gallery is EMPTY!");
		}
	}

	private static void checkGalleryImage(AzureGalleryImageDao galleryImage) {
		if (galleryImage == null || galleryImage.getGalleryImage() == null) {
			throw new IllegalArgumentException("Gallery Image is EMPTY!");
		}
	}

	private static void checkGalleryImageVersion(AzureGalleryImageVersionDao galleryImageVersion) {
		if (galleryImageVersion == null || galleryImageVersion.getGalleryImageVersion() == null) {
			throw new IllegalArgumentException("Gallery Image Version is EMPTY!");
		}
	}

	private static void checkSecurityGroup(AzureSecurityGroupDao securityGroup) {
		if (securityGroup == null || securityGroup.getSecurityGroup() == null) {
			throw new IllegalArgumentException("Security group is EMPTY!");
		}
	}

	private static void checkVMImage(AzureVMImageDao image) {
		if (image == null || image.getVmImage() == null) {
			throw new IllegalArgumentException("Image is EMPTY!");
		}
	}

	/**
	 * Requires the Dao, a region name and the wrapped ResourceGroup; the group's name is not
	 * checked, although many callers pass getName() on to the SDK.
	 */
	private static void checkResourceGroup(AzureResourceGroupDao resourceGroup) {
		if (resourceGroup == null || resourceGroup.getRegionName() == null
				|| resourceGroup.getResourceGroup() == null) {
			throw new IllegalArgumentException("Resource group is EMPTY!");
		}
	}

	private static void checkSize(AzureSizeDao size) {
		if (size == null || size.getSize() == null) {
			throw new IllegalArgumentException("Size is EMPTY!");
		}
	}

	/**
	 * Rejects null and CONFIDENTIAL, so only the other AzureSecurityType values reach the
	 * marketplace-image createInstance.
	 */
	private static void checkSecurityType(AzureSecurityType securityType) {
		if (securityType == null) {
			throw new IllegalArgumentException("Security Type is EMPTY!");
		}
		if (securityType.equals(AzureSecurityType.CONFIDENTIAL)) {
			throw new IllegalArgumentException("Security Type [" + securityType + "] is NOT suported!");
		}
	}

	/**
	 * Dereferences the image without a null check, so callers run checkImage first, as
	 * getStorageAccount does.
	 */
	private static void checkVHDURI(AzureImageDao image) {
		if (StringUtils.isBlank(image.getVirtualHardDiskURI())) {
			throw new IllegalArgumentException("Blob URI is EMPTY!");
		}
	}

	/**
	 * Requires both the Dao and its wrapped custom image, which the callers use for the id, region
	 * and OS type.
	 */
	private static void checkImage(AzureImageDao image) {
		if (image == null || image.getImage() == null) {
			throw new IllegalArgumentException("Image is EMPTY!");
		}
	}

	/**
	 * Requires both the Dao and its wrapped VirtualMachine; callers read the VM directly
	 * afterwards.
	 */
	private static void checkInstanceVM(AzureInstanceDao instance) {
		if (instance == null || instance.getVirtualMachine() == null) {
			throw new IllegalArgumentException("VM Instance object is EMPTY!");
		}
	}

	private static void checkManager(ComputeManager manager) {
		if (manager == null) {
			throw new IllegalArgumentException("Manager object is EMPTY!");
		}
	}

}
