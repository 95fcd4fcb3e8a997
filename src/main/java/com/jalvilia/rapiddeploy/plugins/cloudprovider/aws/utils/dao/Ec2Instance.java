/*
 * Flattens an AWS SDK EC2 Instance into a serializable bean of display-ready strings. The
 * constructor reads the SDK object once. It joins multi-valued data (security group names, block
 * device names, volume IDs) into comma-separated text and builds a display name from the ID and
 * the Name tag. Getters and setters expose the fields, and getDataMap turns the non-blank ones
 * into label/value pairs. The isStopped, isStopping and isRunning checks compare the stored state
 * string, while volume size and availability zone are filled only through their setters.
 */
package com.jalvilia.rapiddeploy.plugins.cloudprovider.aws.utils.dao;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

import software.amazon.awssdk.services.ec2.model.GroupIdentifier;
import software.amazon.awssdk.services.ec2.model.Instance;
import software.amazon.awssdk.services.ec2.model.InstanceBlockDeviceMapping;
import software.amazon.awssdk.services.ec2.model.InstanceStateName;
import software.amazon.awssdk.services.ec2.model.Tag;

public final class Ec2Instance implements Serializable {

    private static final long serialVersionUID = 3009860080780521248L;

    private String instanceId;
    /**
     * Starts empty rather than null so the display name gets empty brackets, not "null", when no
     * Name tag exists.
     */
    private String instanceName = "";
    private String instanceDisplayName;
    private String instanceState;
    private String publicDns;
    private String publicIp;
    private String amiId;
    private String instanceType;
    private String platform;
    private String keyName;
    private String securityGroup;
    private String startTime;
    /**
     * Device name and volume ID start empty so the constructor can append to them, and isNotBlank
     * tells whether a separator is needed yet.
     */
    private String deviceName = "";
    private String volumeId = "";
    /**
     * Stays null until setVolumeSize is called; getDataMap leaves out the Volume size entry while
     * it is null.
     */
    private Integer volumeSize;
    private String availabilityZone = "";

    /**
     * A null instance leaves every field at its initializer: null for most, empty string for name,
     * device, volume and zone.
     */
    public Ec2Instance(Instance instance) {
        if (instance != null) {
            this.instanceId = instance.instanceId();
            this.amiId = instance.imageId();
            this.instanceType = instance.instanceTypeAsString();
            this.keyName = instance.keyName();
            // Group names are joined with ", ", so groups web and ssh give "web, ssh"; an instance
            // with no groups gives "".
            String securityGroups = "";
            for (GroupIdentifier group : instance.securityGroups()) {
                if (StringUtils.isNotBlank(securityGroups)) {
                    securityGroups = securityGroups + ", ";
                }
                securityGroups = securityGroups + group.groupName();
            }
            this.securityGroup = securityGroups;
            // The loop does not break, so if several tags had key "Name" the last one wins; with
            // none, instanceName stays "".
            for (Tag t : instance.tags()) {
                if ("Name".equals(t.key())) {
                    this.instanceName = t.value();
                }
            }
            // Stores the state in the SDK's lowercase string form, which is the form the
            // isStopped, isStopping and isRunning checks compare against.
            this.instanceState = instance.state().nameAsString();
            this.startTime = instance.launchTime().toString();
            this.publicDns = instance.publicDnsName();
            this.publicIp = instance.publicIpAddress();
            this.platform = instance.platformAsString();
            // Device names and volume IDs are built in step, so the nth entry of each list comes
            // from the same mapping; they are joined with "," and no space, e.g.
            // "/dev/xvda,/dev/xvdb" with "vol-a,vol-b".
            for (InstanceBlockDeviceMapping device : instance.blockDeviceMappings()) {
                if (StringUtils.isNotBlank(this.deviceName)) {
                    this.deviceName = this.deviceName + ",";
                }
                this.deviceName = this.deviceName + device.deviceName();
                if (StringUtils.isNotBlank(this.volumeId)) {
                    this.volumeId = this.volumeId + ",";
                }
                this.volumeId = this.volumeId + device.ebs().volumeId();
            }
            // For example ID i-1 with Name tag web gives "i-1 [web]", and without a Name tag gives
            // "i-1 []".
            this.instanceDisplayName = this.instanceId + " [" + this.instanceName + "]";
        }
    }

    /**
     * A null or blank platform is replaced by "linux" and written back through the setter. Because
     * getDataMap reads the field directly, its Platform entry for such instances appears only
     * after this getter has run once.
     */
    public String getPlatform() {
        if (StringUtils.isBlank(platform)) {
            this.setPlatform("linux");
        }
        return platform;
    }

    public void setPlatform(String platform) {
        this.platform = platform;
    }

    public String getInstanceDisplayName() {
        return instanceDisplayName;
    }

    public void setInstanceDisplayName(String instanceDisplayName) {
        this.instanceDisplayName = instanceDisplayName;
    }

    public String getInstanceId() {
        return instanceId;
    }

    public void setInstanceId(String instanceId) {
        this.instanceId = instanceId;
    }

    public String getAmiId() {
        return amiId;
    }

    public void setAmiId(String amiId) {
        this.amiId = amiId;
    }

    public String getInstanceType() {
        return instanceType;
    }

    public void setInstanceType(String instanceType) {
        this.instanceType = instanceType;
    }

    public String getKeyName() {
        return keyName;
    }

    public void setKeyName(String keyName) {
        this.keyName = keyName;
    }

    public String getSecurityGroup() {
        return securityGroup;
    }

    public void setSecurityGroup(String securityGroup) {
        this.securityGroup = securityGroup;
    }

    public String getInstanceName() {
        return instanceName;
    }

    public void setInstanceName(String instanceName) {
        this.instanceName = instanceName;
    }

    public String getStartTime() {
        return startTime;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    public String getInstanceState() {
        return instanceState;
    }

    public void setInstanceState(String instanceState) {
        this.instanceState = instanceState;
    }

    public String getPublicDns() {
        return publicDns;
    }

    public void setPublicDns(String publicDns) {
        this.publicDns = publicDns;
    }

    public String getPublicIp() {
        // Null is converted to "" and stored, so callers never receive null from this getter,
        // though the field may still hold null until the first call.
        if (publicIp == null) {
            publicIp = "";
        }
        return publicIp;
    }

    public void setPublicIp(String publicIp) {
        this.publicIp = publicIp;
    }

    /**
     * Builds a fresh label-to-value map with an entry only for non-blank string fields, and for
     * volume size only when it is non-null (0 is still shown). Each key carries its own ": "
     * suffix. Being a HashMap, its iteration order does not follow the order of the puts.
     */
    public Map<String, String> getDataMap() {
        Map<String, String> dataMap = new HashMap<String, String>();
        if (StringUtils.isNotBlank(this.instanceId)) {
            dataMap.put("Instance ID: ", this.instanceId);
        }
        if (StringUtils.isNotBlank(this.instanceName)) {
            dataMap.put("Instance name: ", this.instanceName);
        }
        if (StringUtils.isNotBlank(this.instanceType)) {
            dataMap.put("Instance type: ", this.instanceType);
        }
        if (StringUtils.isNotBlank(this.instanceState)) {
            dataMap.put("Status: ", this.instanceState);
        }
        if (StringUtils.isNotBlank(this.platform)) {
            dataMap.put("Platform: ", this.platform);
        }
        if (StringUtils.isNotBlank(this.deviceName)) {
            dataMap.put("Device name: ", this.deviceName);
        }
        if (StringUtils.isNotBlank(this.volumeId)) {
            dataMap.put("Volume ID: ", this.volumeId);
        }
        if (StringUtils.isNotBlank(this.startTime)) {
            dataMap.put("Last launch time: ", this.startTime);
        }
        if (StringUtils.isNotBlank(this.publicDns)) {
            dataMap.put("Public DNS: ", this.publicDns);
        }
        if (StringUtils.isNotBlank(this.publicIp)) {
            dataMap.put("Public IP: ", this.publicIp);
        }
        if (StringUtils.isNotBlank(this.amiId)) {
            dataMap.put("AMI ID: ", this.amiId);
        }
        if (StringUtils.isNotBlank(this.keyName)) {
            dataMap.put("Key Pair: ", this.keyName);
        }
        if (StringUtils.isNotBlank(this.securityGroup)) {
            dataMap.put("Security Groups: ", this.securityGroup);
        }
        if (StringUtils.isNotBlank(this.getAvailabilityZone())) {
            dataMap.put("Availability Zone: ", this.getAvailabilityZone());
        }
        if (this.getVolumeSize() != null) {
            dataMap.put("Volume size: ", this.getVolumeSize().toString());
        }

        return dataMap;
    }

    /**
     * Each check is true only when the stored state equals the enum's lowercase string exactly; a
     * null state makes all three false.
     */
    public boolean isStopped() {
        return InstanceStateName.STOPPED.toString().equals(instanceState);
    }

    public boolean isStopping() {
        return InstanceStateName.STOPPING.toString().equals(instanceState);
    }

    public boolean isRunning() {
        return InstanceStateName.RUNNING.toString().equals(instanceState);
    }

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public String getVolumeId() {
        return volumeId;
    }

    public void setVolumeId(String volumeId) {
        this.volumeId = volumeId;
    }

    public Integer getVolumeSize() {
        return volumeSize;
    }

    public void setVolumeSize(Integer volumeSize) {
        this.volumeSize = volumeSize;
    }

    public String getAvailabilityZone() {
        return availabilityZone;
    }

    public void setAvailabilityZone(String availabilityZone) {
        this.availabilityZone = availabilityZone;
    }
}
