/*
 * Serializable snapshot of one gallery image version, labelled with gallery and image names that
 * the caller supplies. The constructor always stores both names and copies the id, name, location,
 * type, provisioning state and end-of-life date from the SDK version when one is given.
 * getVersionData turns the fields into display lines, and toString gives a compact bracketed form.
 */
package com.jalvilia.rapiddeploy.plugins.cloudprovider.azure.utils;

import com.azure.resourcemanager.compute.models.GalleryImageVersion;

import java.io.Serializable;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.List;

public class AzureGalleryImageVersionDao implements Serializable {
    private static final long serialVersionUID = -5296598999072460843L;

    /**
     * The SDK version kept alongside the copied fields; replacing it through
     * setGalleryImageVersion does not refresh those fields.
     */
    private GalleryImageVersion galleryImageVersion;
    private String galleryName;
    /**
     * Comes from the constructor argument, not from the version object.
     */
    private String galleryImageName;
    private String id;
    private String name;
    private String regionName;
    private String type;
    private String provisioningState;
    private OffsetDateTime endOfLifeDate;

    public AzureGalleryImageVersionDao() {
    }

    /**
     * The image name comes before the gallery name in the arguments, so swapping them mislabels
     * every display line.
     */
    public AzureGalleryImageVersionDao(final GalleryImageVersion galleryImageVersion, String galleryImageName, final String galleryName) {
        setGalleryName(galleryName);
        setGalleryImageName(galleryImageName);
        // A null version leaves only the two names set.
        if ( galleryImageVersion != null ) {
            setGalleryImageVersion(galleryImageVersion);
            setId(galleryImageVersion.id());
            setName(galleryImageVersion.name());
            // The version's location is stored as its region name.
            setRegionName(galleryImageVersion.location());
            setType(galleryImageVersion.type());
            setProvisioningState(galleryImageVersion.provisioningState());
            setEndOfLifeDate(galleryImageVersion.endOfLifeDate());
        }
    }

    public GalleryImageVersion getGalleryImageVersion() {
        return galleryImageVersion;
    }

    public void setGalleryImageVersion(GalleryImageVersion galleryImageVersion) {
        this.galleryImageVersion = galleryImageVersion;
    }

    public String getGalleryName() {
        return galleryName;
    }

    public void setGalleryName(String galleryName) {
        this.galleryName = galleryName;
    }

    public String getGalleryImageName() {
        return galleryImageName;
    }

    public void setGalleryImageName(String galleryImageName) {
        this.galleryImageName = galleryImageName;
    }

    public String getId() {
        return id;
    }

    public void setId(final String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(final String name) {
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

    public void setType(final String type) {
        this.type = type;
    }

    public String getProvisioningState() {
        return provisioningState;
    }

    public void setProvisioningState(String provisioningState) {
        this.provisioningState = provisioningState;
    }

    public OffsetDateTime getEndOfLifeDate() {
        return endOfLifeDate;
    }

    public void setEndOfLifeDate(OffsetDateTime endOfLifeDate) {
        this.endOfLifeDate = endOfLifeDate;
    }

    /**
     * Fixed-order display lines; for example name "1.0.0" gives "Version: 1.0.0", and the region
     * line has no space after its colon, as in "Location:westeurope".
     */
    public List<String> getVersionData() {
        final List<String> data = new ArrayList<>();
        data.add("Gallery: " + galleryName);
        data.add("Image: " + galleryImageName);
        data.add("Version: " + name);
        data.add("Location:" + regionName);
        data.add("Type: " + type);
        data.add("Provisioning State: " + provisioningState);
        // The end-of-life line is added only when a date is present, so the list has six or seven
        // entries.
        if (endOfLifeDate != null)data.add("End Of Life: " + endOfLifeDate);
        return data;
    }

    @Override
    public String toString() {
        try {
            // Leaves out endOfLifeDate and the SDK object.
            return "[id=" + id +
                    ",galleryName=" + galleryName +
                    ",galleryImageName=" + galleryImageName +
                    ",name=" + name +
                    ",regionName=" + regionName +
                    ",type=" + type +
                    ",provisioningState=" + provisioningState +
                    "]";
        }
        catch (Exception e) {
            return super.toString(); //Just in case...
        }
    }
}
