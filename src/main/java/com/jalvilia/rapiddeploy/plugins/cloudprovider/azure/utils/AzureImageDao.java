/*
 * Flattens an Azure image description into plain serializable strings and numbers, built from
 * either a virtual machine plus its disk or a custom image. Each constructor reads the SDK object
 * once, copies the fields it finds, and keeps the source objects in the storageProfile, disk or
 * image fields. After construction the flat fields are read through the getters, getImageData and
 * toString without going back to the SDK. The static getImageName builds the
 * publisher/offer/sku/version label that AzureInstanceDao also uses for its image name.
 */
package com.jalvilia.rapiddeploy.plugins.cloudprovider.azure.utils;

import com.azure.resourcemanager.compute.models.Disk;
import com.azure.resourcemanager.compute.models.ImageReference;
import com.azure.resourcemanager.compute.models.StorageProfile;
import com.azure.resourcemanager.compute.models.VirtualMachine;
import com.azure.resourcemanager.compute.models.VirtualMachineCustomImage;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Azure Image Data Access Object
 *
 */
public class AzureImageDao implements Serializable {    

    private static final long serialVersionUID = 5503844961950287628L;
    /**
     * The constructor used decides which of these are set: the VM and disk constructor fills
     * storageProfile and disk, and the custom image constructor fills image, so the others stay
     * null.
     */
    private StorageProfile storageProfile;
    private Disk disk;
    private VirtualMachineCustomImage image;
    
    private String id;
    private String name;
    private String regionName;
    private String type;
    
    /**
     * Disk size in gigabytes, taken from the disk's sizeInGB or the image's OS disk diskSizeGB; it
     * stays null when neither source supplies it.
     */
    private Integer sizeGB;
    private String hostCaching;
    private String operatingSystem;
    private String sourceImageName;
    private String virtualHardDiskURI;
    
    private String hyperVGeneration;

    /**
     * Constructor
     */
    public AzureImageDao() {
        // default constructor
    }
    
    /**
     * Constructor from a VirtualMachine and its disk
     * @param vm      VM object
     * @param disk    disk object
     */
    public AzureImageDao(VirtualMachine vm, Disk disk) {
        // VM fields and disk fields are filled independently, so either argument may be null and
        // the other still contributes; a null VM leaves region, OS, VHD, caching and source image
        // null.
        if (null != vm) {
            setRegionName(vm.regionName());  
            if (null != vm.storageProfile()) {
                setStorageProfile(vm.storageProfile());
                if (null != vm.storageProfile().osDisk()) {
                    // String.valueOf turns a missing OS type into the text "null" rather than
                    // leaving the field null.
                    setOperatingSystem(String.valueOf(vm.storageProfile().osDisk().osType()));
                    // When the OS disk reports no VHD, the URI field stays null.
                    if (null != vm.storageProfile().osDisk().vhd()) {
                        setVirtualHardDiskURI(vm.storageProfile().osDisk().vhd().uri());
                    }
                    setHostCaching(vm.storageProfile().osDisk().caching().toString());
                }    
                // This runs whenever a storage profile exists; a null image reference yields an
                // empty string here, not null.
                setSourceImageName(getImageName(vm.storageProfile().imageReference()));
            }
        }
        // The disk is stored before the null check, so getDisk returns exactly what was passed,
        // including null.
        setDisk(disk);
        if (null != disk) {
            setId(disk.id());
            setName(disk.name());
            // Type here is the disk SKU's storage account type as text, not the resource type that
            // the custom image constructor stores.
            setType(String.valueOf(disk.sku().accountType()));
            setSizeGB(disk.sizeInGB());
            // The generation stays null when the disk does not report one.
            setHyperVGeneration(disk.hyperVGeneration() != null ? disk.hyperVGeneration().toString() : null);
        } 
    }
    
    /**
     * Constructor from a custom image
     * @param image    custom image object
     */
    public AzureImageDao(VirtualMachineCustomImage image) {
        // The image is kept even when null, and in that case every other field stays null.
        setImage(image);
        if (null != image) {
            setId(image.id());
            setName(image.name());
            setRegionName(image.regionName());  
            setType(image.type());
            // A custom image is its own source, so its name doubles as the source image name.
            setSourceImageName(image.name());
            // OS, VHD blob URI, caching and size all come from the OS disk image; without one they
            // remain null.
            if (null != image.osDiskImage()) {
                setOperatingSystem(String.valueOf(image.osDiskImage().osType()));
                setVirtualHardDiskURI(image.osDiskImage().blobUri());
                // String.valueOf gives the text "null" when no caching value is reported.
                setHostCaching(String.valueOf(image.osDiskImage().caching()));
                setSizeGB(image.osDiskImage().diskSizeGB());
            }
            // The generation stays null when the image does not report one.
            setHyperVGeneration(image.hyperVGeneration() != null ? image.hyperVGeneration().toString() : null);
        }
    }
    
    public StorageProfile getStorageProfile() {
        return storageProfile;
    }

    public void setStorageProfile(StorageProfile storageProfile) {
        this.storageProfile = storageProfile;
    }
    
    public Disk getDisk() {
        return disk;
    }

    public void setDisk(Disk disk) {
        this.disk = disk;
    }
    
    public VirtualMachineCustomImage getImage() {
        return image;
    }

    public void setImage(VirtualMachineCustomImage image) {
        this.image = image;
    }
    
    public String getId() {
        return id;
    }
    
    public void setId(String imageId) {
        this.id = imageId;
    }
    
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getRegionName() {
        return regionName;
    }

    public void setRegionName(String regionName) {
        this.regionName = regionName;
    }
    
    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
    
    public String getOperatingSystem() {
        return operatingSystem;
    }

    public void setOperatingSystem(String operatingSystem) {
        this.operatingSystem = operatingSystem;
    }

    public String getSourceImageName() {
        return sourceImageName;
    }

    public void setSourceImageName(String sourceImageName) {
        this.sourceImageName = sourceImageName;
    }

    public String getVirtualHardDiskURI() {
        return virtualHardDiskURI;
    }

    public void setVirtualHardDiskURI(String virtualHardDiskURI) {
        this.virtualHardDiskURI = virtualHardDiskURI;
    }
    
    public String getHostCaching() {
        return hostCaching;
    }

    public void setHostCaching(String hostCaching) {
        this.hostCaching = hostCaching;
    }

    public Integer getSizeGB() {
        return sizeGB;
    }

    public void setSizeGB(Integer sizeGB) {
        this.sizeGB = sizeGB;
    }
    
    public String getHyperVGeneration() {
        return hyperVGeneration;
    }

    public void setHyperVGeneration(String hyperVGeneration) {
        this.hyperVGeneration = hyperVGeneration;
    }
        
    /**
     * Gets the DAO data as a list of lines for display
     * @return      Array list of Azure image data
     */
    public List<String> getImageData() {
        // Lines come in this fixed order; null fields print as "null" through string
        // concatenation. Region, id and caching are not included, unlike in toString.
        List<String> imageData = new ArrayList<>();
        imageData.add("Name: " + name);
        imageData.add("Type:" + type);
        imageData.add("Operating System: " + operatingSystem);
        imageData.add("HyperV Gen:" + hyperVGeneration);
        imageData.add("Source Image: " + sourceImageName);
        imageData.add("VHD: " + virtualHardDiskURI);
        imageData.add("Size GB: " + sizeGB);
        return imageData;
    }
    
    @Override
    public String toString() {
        try {
            return "[id=" + id + ",name=" + name + ",type=" + type + ",SizeGB=" + sizeGB + ",OS=" + operatingSystem + 
                    ",hyperVGeneration=" + hyperVGeneration + ",Img=" + sourceImageName + ",vhd=" + virtualHardDiskURI + ",caching=" + hostCaching + "]";
        } catch (Exception e) {
            return super.toString();
        }
    }
    
    /**
     * Gets a generated image name from the passed reference.
     * @param imageReference      the passed image reference object
     * @return  the generated image name
     */
    public static String getImageName(ImageReference imageReference) {
        // Example: publisher P, offer O, sku S and version latest give "P/O/S/latest". A null
        // reference gives an empty string, and a null part is appended as "null".
        StringBuilder sb = new StringBuilder();
        if (null != imageReference) {
            sb.append(imageReference.publisher()).append("/").append(imageReference.offer()).append("/").append(imageReference.sku()).append("/").append(imageReference.version());
        }
        return sb.toString();
    }
}
