package com.jalvilia.rapiddeploy.plugins.cloudprovider.azure.utils;

import com.azure.resourcemanager.compute.models.VirtualMachineExtension;

import java.io.Serializable;

/**
 * A VM Extension data access object wrapper
 */
public class AzureResourceExtensionDao implements Serializable {

    private static final long serialVersionUID = 6013880172937815440L;

    private String name;
    private String publisherName;
    private String typeName;
    private String versionName;

    public AzureResourceExtensionDao(VirtualMachineExtension extension) {
        this.name = extension.name();
        this.publisherName = extension.publisherName();
        this.typeName = extension.typeName();
        this.versionName = extension.versionName();
    }

    @Override
    public String toString() {
        return "[name=" + name + ",publisher=" + publisherName + ",type=" + typeName + ",version=" + versionName + "]";
    }
}
