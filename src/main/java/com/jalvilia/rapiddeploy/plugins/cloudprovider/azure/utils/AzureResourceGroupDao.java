package com.jalvilia.rapiddeploy.plugins.cloudprovider.azure.utils;

import com.azure.core.management.Region;
import com.azure.resourcemanager.resources.models.ResourceGroup;

import java.io.Serializable;

/**
 * A Resource Group data access object wrapper
 */
public class AzureResourceGroupDao implements Serializable {

    private static final long serialVersionUID = 3371045581297723606L;
    private ResourceGroup resourceGroup;

    private String name;
    private String regionName;

    public AzureResourceGroupDao(ResourceGroup resourceGroup) {
        this.resourceGroup = resourceGroup;
        this.name = resourceGroup.name();
        this.regionName = resourceGroup.regionName();
    }

    public ResourceGroup getResourceGroup() {
        return resourceGroup;
    }

    public String getName() {
        return name;
    }

    public String getRegionName() {
        return regionName;
    }

    public Region getRegion() {
        return Region.fromName(regionName);
    }

    @Override
    public String toString() {
        return "[name=" + name + ",region=" + regionName + "]";
    }
}
