/*
 * Serializable snapshot of a network security rule. The rule constructor keeps the SDK rule and
 * copies its name, access, direction, protocol and priority into plain fields, plus its source and
 * destination address prefixes and port ranges. The no-argument constructor leaves every field
 * null for filling through the setters. toString renders the copied fields, not the rule object.
 */
package com.jalvilia.rapiddeploy.plugins.cloudprovider.azure.utils;

import com.azure.resourcemanager.network.models.NetworkSecurityRule;

import java.io.Serializable;

public class AzureEndPointDao implements Serializable {
    private static final long serialVersionUID = 4977465081565737230L;

    /**
     * The SDK rule kept alongside the copied fields; replacing it through setRule does not refresh
     * those fields.
     */
    private NetworkSecurityRule rule;
    private String name;
    private String access;
    private String direction;
    private String protocol;
    private Integer priority;
    private String fromAddress;
    private String fromPortRange;
    private String toAddress;
    private String toPortRange;

    public AzureEndPointDao() {
    }

    /**
     * With a null rule only the rule field is set, so every copied field stays null.
     */
    public AzureEndPointDao(final NetworkSecurityRule rule) {
        setRule(rule);
        if ( rule != null ) {
            setName(rule.name());
            // String.valueOf turns a missing value into the text "null" rather than a null
            // reference, so access, direction and protocol are never null after this constructor
            // runs with a non-null rule.
            setAccess(String.valueOf(rule.access()));
            setDirection(String.valueOf(rule.direction()));
            setProtocol(String.valueOf(rule.protocol()));
            setPriority(rule.priority());
            // "from" fields hold the rule's source side and "to" fields its destination side, for
            // both address prefix and port range.
            setFromAddress(rule.sourceAddressPrefix());
            setFromPortRange(rule.sourcePortRange());
            setToAddress(rule.destinationAddressPrefix());
            setToPortRange(rule.destinationPortRange());
        }
    }

    public NetworkSecurityRule getRule() {
        return rule;
    }

    public void setRule(final NetworkSecurityRule networkSecurityRule) {
        this.rule = networkSecurityRule;
    }

    public String getName() {
        return name;
    }

    public void setName(final String name) {
        this.name = name;
    }

    public String getProtocol() {
        return protocol;
    }

    public void setProtocol(String protocol) {
        this.protocol = protocol;
    }

    public String getAccess() {
        return access;
    }

    public void setAccess(final String access) {
        this.access = access;
    }

    public String getDirection() {
        return direction;
    }

    public void setDirection(String direction) {
        this.direction = direction;
    }

    public String getFromAddress() {
        return fromAddress;
    }

    public void setFromAddress(String fromAddress) {
        this.fromAddress = fromAddress;
    }

    public String getFromPortRange() {
        return fromPortRange;
    }

    public void setFromPortRange(String fromPortRange) {
        this.fromPortRange = fromPortRange;
    }

    public String getToAddress() {
        return toAddress;
    }

    public void setToAddress(String toAddress) {
        this.toAddress = toAddress;
    }

    public String getToPortRange() {
        return toPortRange;
    }

    public void setToPortRange(String toPortRange) {
        this.toPortRange = toPortRange;
    }

    public Integer getPriority() {
        return priority;
    }

    public void setPriority(Integer priority) {
        this.priority = priority;
    }

    @Override
    public String toString() {
        try {
            // Renders fields in a fixed bracketed order, for example "[name=r1,access=Allow,...]";
            // a null field prints as "null".
            return "[name=" + name +
                    ",access=" + access +
                    ",direction=" + direction +
                    ",protocol=" + protocol +
                    ",priority=" + priority +
                    ",fromAddress=" + fromAddress +
                    ",fromPortRange=" + fromPortRange +
                    ",toAddress=" + toAddress +
                    ",toPortRange=" + toPortRange +
                    "]";
        }
        catch (Exception e) {
            return super.toString(); //Just in case...
        }
    }
}
