/*
 * Copies a virtual machine size's name, core count, memory, maximum data disk count, and OS and
 * resource disk sizes into plain fields. A null size is still stored and leaves every copied field
 * null. Otherwise the values come straight from the SDK size, with memory and disk sizes in
 * megabytes.
 */
package com.jalvilia.rapiddeploy.plugins.cloudprovider.azure.utils;

import com.azure.resourcemanager.compute.models.VirtualMachineSize;

import java.io.Serializable;

/**
 * Azure Size Data Access Object
 * 
 */
public class AzureSizeDao implements Serializable {    

    private static final long serialVersionUID = 7843491427484986903L;
    /**
     * The SDK size object this DAO came from, kept alongside the copied values.
     */
    private VirtualMachineSize size;
    private String name;
    private Integer cores;
    private Integer memoryInMB;
    private Integer maxDataDiskCount;
    /**
     * OS disk size in megabytes, read from osDiskSizeInMB.
     */
    private Integer osDiskDiskSizeInMB;
    private Integer resourceDiskSizeInMB;
    
    /**
     * Default Constructor
     */
    public AzureSizeDao() {
        super();
    }
    
    /**
     * Constructor from a VM size
     * @param size    VM size object
     */
    public AzureSizeDao(VirtualMachineSize size) {
        // The size object is stored before the null check, so getSize returns null when null was
        // passed.
        setSize(size);
        if (null != size) {
            setName(size.name());
            setCores(size.numberOfCores());
            setMemoryInMB(size.memoryInMB());
            setMaxDataDiskCount(size.maxDataDiskCount());
            setOsDiskDiskSizeInMB(size.osDiskSizeInMB());
            setResourceDiskSizeInMB(size.resourceDiskSizeInMB());
        }
    }
    
    public VirtualMachineSize getSize() {
        return size;
    }

    public void setSize(VirtualMachineSize size) {
        this.size = size;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Integer getCores() {
        return cores;
    }

    public void setCores(Integer cores) {
        this.cores = cores;
    }

    public Integer getMemoryInMB() {
        return memoryInMB;
    }

    public void setMemoryInMB(Integer memoryInMB) {
        this.memoryInMB = memoryInMB;
    }

    public Integer getMaxDataDiskCount() {
        return maxDataDiskCount;
    }

    public void setMaxDataDiskCount(Integer maxDataDiskCount) {
        this.maxDataDiskCount = maxDataDiskCount;
    }

    public Integer getOsDiskDiskSizeInMB() {
        return osDiskDiskSizeInMB;
    }

    public void setOsDiskDiskSizeInMB(Integer osDiskDiskSizeInMB) {
        this.osDiskDiskSizeInMB = osDiskDiskSizeInMB;
    }
    
    public Integer getResourceDiskSizeInMB() {
        return resourceDiskSizeInMB;
    }

    public void setResourceDiskSizeInMB(Integer resourceDiskSizeInMB) {
        this.resourceDiskSizeInMB = resourceDiskSizeInMB;
    }
    
    @Override
    public String toString() {
        try {
            // All six copied values appear in this text, and null ones print as "null".
            return "[name=" +  name + ",cores=" + cores + ",memMB=" + memoryInMB + ",maxDisks=" + maxDataDiskCount + 
                    ",osDiskSizeMB=" + osDiskDiskSizeInMB + ",rsrcDiskSizeMB=" + resourceDiskSizeInMB + "]";
        } catch (Exception e) {
            return super.toString();
        }
    }
}
