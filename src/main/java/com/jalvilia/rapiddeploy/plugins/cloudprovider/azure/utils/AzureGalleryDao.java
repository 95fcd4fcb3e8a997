/*
 * Serializable snapshot of an Azure compute gallery. The gallery constructor keeps the SDK Gallery
 * and copies its resource group, id, name, region name and provisioning state. The end-of-life
 * date is set only through its setter. getGalleryData turns the fields into labelled display
 * lines. getRegion rebuilds a Region from the stored region name on each call.
 */
package com.jalvilia.rapiddeploy.plugins.cloudprovider.azure.utils;

import com.azure.core.management.Region;
import com.azure.resourcemanager.compute.models.Gallery;

import java.io.Serializable;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.List;

public class AzureGalleryDao implements Serializable {
    private static final long serialVersionUID = -5296598999072460843L;

    private Gallery gallery;
    private String resourceGroupName;
    private String regionName;
    private String id;
    private String name;
    private String provisioningState;
    /**
     * Never set by the constructor, so it stays null unless setEndOfLifeDate is called;
     * getGalleryData then omits its line.
     */
    private OffsetDateTime endOfLifeDate;

    public AzureGalleryDao() {
    }

    /**
     * A null gallery leaves every field null, including the gallery reference itself.
     */
    public AzureGalleryDao(final Gallery gallery) {
        if ( gallery != null ) {
            setResourceGroupName(gallery.resourceGroupName());
            setGallery(gallery);
            setId(gallery.id());
            setName(gallery.name());
            setRegionName(gallery.regionName());
            setProvisioningState(gallery.provisioningState());
        }
    }

    public Gallery getGallery() {
        return gallery;
    }

    public void setGallery(final Gallery gallery) {
        this.gallery = gallery;
    }

    public String getResourceGroupName() {
        return resourceGroupName;
    }

    public void setResourceGroupName(final String resourceGroup) {
        this.resourceGroupName = resourceGroup;
    }

    /**
     * Derived from regionName on each call rather than stored, so it follows any later
     * setRegionName.
     */
    public Region getRegion() {
        return Region.fromName(getRegionName());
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
     * One "Label: value" line per field, for example name "g1" gives "Name: g1"; null fields print
     * as "null", and the end-of-life line is added only when a date has been set.
     */
    public List<String> getGalleryData(){
        final List<String> data = new ArrayList<>();
        data.add("Name: " + name);
        data.add("Resource Group: " + resourceGroupName);
        data.add("Region: " + regionName);
        data.add("Provisioning State: " + provisioningState);
        if (endOfLifeDate != null)data.add("End Of Life: " + endOfLifeDate);
        return data;
    }

    @Override
    public String toString() {
        try {
            // Leaves out endOfLifeDate and the SDK object.
            return "[id=" + id +
                    ",name=" + name +
                    ",regionName=" + regionName +
                    ",resourceGroupName=" + resourceGroupName +
                    ",provisioningState=" + provisioningState +
                    "]";
        }
        catch (Exception e) {
            return super.toString(); //Just in case...
        }
    }
}
