/*
 * Takes a snapshot of an Azure virtual machine's identity, location, size, image, public address
 * and power state as strings, built from the SDK VirtualMachine in one constructor pass. The power
 * state is kept only as text. The is* methods parse it back with PowerState.fromString on each
 * call and compare it to the SDK constants. getDataMap and toString present the stored fields for
 * display without touching the VM again. The image label comes from AzureImageDao.getImageName, so
 * both classes format image names the same way.
 */
package com.jalvilia.rapiddeploy.plugins.cloudprovider.azure.utils;

import com.azure.resourcemanager.compute.models.PowerState;
import com.azure.resourcemanager.compute.models.VirtualMachine;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * A VM data access object wrapper
 * 
 */
public class AzureInstanceDao implements Serializable {    

    private static final long serialVersionUID = 4679014316347181709L;
    
    /**
     * The source VM, kept alongside the copied fields; none of the other getters read it after
     * construction.
     */
    private VirtualMachine virtualMachine;
    
    private String virtualMachineId;
    private String instanceName;
    private String regionName;
    private String imageName;
    private String sizeName;
    /**
     * Text form of the VM's PowerState, or the text of PowerState.UNKNOWN when the VM reports
     * none; the is* checks depend on this form.
     */
    private String status;
    private String publicIP;
    private String publicDNS;
    private String resourceGroupName;
    
    /**
     * Default constructor
     */
    public AzureInstanceDao() {
        // default constructor
    }
    
    /**
     * Constructor from an VM object.
     * @param vm    VM object
     */
    public AzureInstanceDao(VirtualMachine vm) {
        // vm must be non-null here, because the calls below read it without a check.
        setVirtualMachine(vm);
        setVirtualMachineId(vm.vmId());
        setInstanceName(vm.name());
        setRegionName(vm.regionName());
        setResourceGroupName(vm.resourceGroupName());
        // Storing UNKNOWN instead of null keeps status non-blank after this constructor, so
        // getDataMap lists it and the is* checks return false instead of parsing a null.
        if (null != vm.powerState()) {
            setStatus(String.valueOf(vm.powerState()));
        } else {
            setStatus(PowerState.UNKNOWN.toString());
        }
        // A missing storage profile leaves imageName null. A profile without an image reference
        // gives an empty name, which getDataMap then skips as blank.
        if (null != vm.storageProfile()) {
            setImageName(AzureImageDao.getImageName(vm.storageProfile().imageReference()));
        }
        if (null != vm.size()) {
            setSizeName(vm.size().toString());
        }
        // The DNS name and the IP both come from the primary public address; a VM without one
        // leaves both null.
        if (null != vm.getPrimaryPublicIPAddress()) {
            setPublicDNS(vm.getPrimaryPublicIPAddress().fqdn());
            setPublicIP(vm.getPrimaryPublicIPAddress().ipAddress());
        }
    }
    
    public VirtualMachine getVirtualMachine() {
        return virtualMachine;
    }

    public void setVirtualMachine(VirtualMachine virtualMachine) {
        this.virtualMachine = virtualMachine;
    }

    public String getVirtualMachineId() {
        return virtualMachineId;
    }

    public void setVirtualMachineId(String virtualMachineId) {
        this.virtualMachineId = virtualMachineId;
    }

    public String getInstanceName() {
        return instanceName;
    }

    public void setInstanceName(String instanceName) {
        this.instanceName = instanceName;
    }

    public String getRegionName() {
        return regionName;
    }

    public void setRegionName(String regionName) {
        this.regionName = regionName;
    }

    public String getImageName() {
        return imageName;
    }

    public void setImageName(String imageName) {
        this.imageName = imageName;
    }

    public String getSizeName() {
        return sizeName;
    }

    public void setSizeName(String size) {
        this.sizeName = size;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getPublicIP() {
        return publicIP;
    }

    public void setPublicIP(String publicIP) {
        this.publicIP = publicIP;
    }

    public String getPublicDNS() {
        return publicDNS;
    }

    public void setPublicDNS(String publicDNS) {
        this.publicDNS = publicDNS;
    }
    
    public String getResourceGroupName() {
        return resourceGroupName;
    }

    public void setResourceGroupName(String resourceGroup) {
        this.resourceGroupName = resourceGroup;
    }
    
    @Override
    public String toString() {
        try {
            return "[id=" + virtualMachineId + ",name=" + instanceName + 
                    ",regionName=" + regionName + ",image=" + imageName + 
                    ",sizeName=" + sizeName + ",IP=" + publicIP + ",DNS=" + publicDNS + 
                    ",Group=" + resourceGroupName + ",Status=" + status  + "]";
        } catch (Exception e) {
            return super.toString();
        }
    }
    
    /**
     * Gets the non-blank instance data as a Map
     * @return     The map of the instance data
     */
    public Map<String,String> getDataMap() {
        // Only non-blank fields are added, so null, empty or whitespace values drop out, and the
        // HashMap gives no fixed order. Keys end in ": ", the resource group is labelled "Resource
        // Name: ", and the VM id is never included.
        Map<String, String> dataMap = new HashMap<>();
        if (StringUtils.isNotBlank(instanceName)) {
            dataMap.put("Instance Name: ", instanceName);
        }
        if (StringUtils.isNotBlank(sizeName)) {
            dataMap.put("Size: ", sizeName);
        }
        if (StringUtils.isNotBlank(status)) {
            dataMap.put("Status: ", status);
        }
        if (StringUtils.isNotBlank(publicDNS)) {
            dataMap.put("Public DNS: ", publicDNS);
        }
        if (StringUtils.isNotBlank(publicIP)) {
            dataMap.put("Public Ip: ", publicIP);
        }
        if (StringUtils.isNotBlank(imageName)) {
            dataMap.put("Image Name: ", imageName);
        }
        if (StringUtils.isNotBlank(resourceGroupName)) {
            dataMap.put("Resource Name: ", resourceGroupName);
        }
        if (StringUtils.isNotBlank(regionName)) {
            dataMap.put("Region: ", regionName);
        }
        return dataMap;
    }
    
    /**
     * Is the VM running.
     * @return  true if the VM is running and false otherwise.
     */
    public boolean isRunning() {
        // A status set through setStatus must use the same text form the constructor writes, or
        // the parsed value will not equal RUNNING.
        PowerState status = PowerState.fromString(getStatus());
        return status != null && status.equals(PowerState.RUNNING);
    }
    
    /**
     * Is the VM Starting.
     * @return  true if the VM is starting and false otherwise.
     */
    public boolean isStarting() {
        PowerState status = PowerState.fromString(getStatus());
        return status != null && status.equals(PowerState.STARTING);
    }
    
    /**
     * Is the VM Stopped.
     * @return  true if the VM is stopped and false otherwise.
     */
    public boolean isStopped() {
        PowerState status = PowerState.fromString(getStatus());
        // A deallocated VM counts as stopped too, so isStopped and isDeallocated can both be true;
        // test isDeallocated first when the two must be told apart.
        return status != null && (status.equals(PowerState.STOPPED) || status.equals(PowerState.DEALLOCATED));
    }
    
    /**
     * Is the VM deallocated.
     * @return  true if the VM is in deallocated state and false otherwise.
     */
    public boolean isDeallocated() {
        PowerState status = PowerState.fromString(getStatus());
        return status != null && status.equals(PowerState.DEALLOCATED);
    }
}
