/*
 * Copies a network security group's id, name, region and type into plain fields, and turns each of
 * the group's default security rules into an AzureEndPointDao held in endPoints. The source group
 * is kept in securityGroup. The end point list starts empty and is exposed directly, so callers
 * add to it or replace it through getEndPoints and setEndPoints.
 */
package com.jalvilia.rapiddeploy.plugins.cloudprovider.azure.utils;

import com.azure.resourcemanager.network.models.NetworkSecurityGroup;
import com.azure.resourcemanager.network.models.NetworkSecurityRule;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections.MapUtils;

/**
 * A Security Group data access object wrapper
 * 
 */
public class AzureSecurityGroupDao implements Serializable {    

    private static final long serialVersionUID = -6745928882265097077L;
    private NetworkSecurityGroup securityGroup;
   
    private String id;
    private String name;
    private String regionName;
    private String type;
    /**
     * Starts as an empty list so the constructor can add to it, and so a group without default
     * rules yields an empty list rather than null.
     */
    private List<AzureEndPointDao> endPoints = new ArrayList<>();
    
    /**
     * Constructor
     */
    public AzureSecurityGroupDao() {
        // default constructor
    }
    
    /**
     * Constructor from a NSG
     * @param nsg    NSG object
     */
    public AzureSecurityGroupDao(NetworkSecurityGroup nsg) {
        setSecurityGroup(nsg);
        if (null != nsg) {
            setId(nsg.id());
            setName(nsg.name());
            setRegionName(nsg.regionName());  
            setType(nsg.type());
            // Only the default rules map is read, and a null or empty map adds nothing. One
            // AzureEndPointDao is added for each rule, in the order the map returns its values.
            if (MapUtils.isNotEmpty(nsg.defaultSecurityRules())) {
                for (NetworkSecurityRule rule: nsg.defaultSecurityRules().values()) {
                    getEndPoints().add(new AzureEndPointDao(rule));
                }
            }
        }
    }
    
    public NetworkSecurityGroup getSecurityGroup() {
        return securityGroup;
    }

    public void setSecurityGroup(NetworkSecurityGroup securityGroup) {
        this.securityGroup = securityGroup;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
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

    /**
     * Returns the live list, not a copy, so changes the caller makes show up in this DAO.
     */
    public List<AzureEndPointDao> getEndPoints() {
        return endPoints;
    }

    public void setEndPoints(List<AzureEndPointDao> endPoints) {
        this.endPoints = endPoints;
    }    
    
    @Override
    public String toString() {
        try {
            // The end points are not part of this text.
            return "[id=" + id + ",name=" + name + ",regionName=" + regionName + ",type=" + type + "]";
        } catch (Exception e) {
            return super.toString();
        }
    }
}
