package com.jalvilia.rapiddeploy.plugins.cloudprovider.aws.utils.dao;

import org.apache.commons.lang3.StringUtils;

import software.amazon.awssdk.services.ec2.model.Address;

/**
 * An Elastic IP of the account. Its text, "public IP - instance ID", is what the server screen
 * lists; the screen takes the address back from the part before the first "-".
 */
public class Ec2ElasticIp {

    private final String publicIp;
    private final String allocationId;
    private final String instanceId;

    public Ec2ElasticIp(Address address) {
        this.publicIp = address.publicIp();
        this.allocationId = address.allocationId();
        this.instanceId = address.instanceId();
    }

    public String getAllocationId() {
        return allocationId;
    }

    /** The instance the address is associated with, or null. */
    public String getInstanceId() {
        return instanceId;
    }

    @Override
    public String toString() {
        return publicIp + " - " + StringUtils.defaultString(instanceId);
    }
}
