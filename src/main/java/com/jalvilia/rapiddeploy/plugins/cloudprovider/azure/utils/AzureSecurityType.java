package com.jalvilia.rapiddeploy.plugins.cloudprovider.azure.utils;

import java.util.EnumSet;

import org.apache.commons.lang3.Strings;

public enum AzureSecurityType {
    STANDARD, TRUSTED_LAUNCH, CONFIDENTIAL;
        
    /**
     * From String
     * @param text    The passed String 
     * @return  The Security Type
     */
    public static AzureSecurityType fromString(String text) {
        // The match is exact and case-sensitive against the display text, such as "Trusted
        // Launch", not the constant name.
        for (AzureSecurityType securityType : EnumSet.allOf(AzureSecurityType.class)) {
            if (Strings.CS.equals(text, securityType.toString())) {
                return securityType;
            }
        }
        // Unknown or null text falls back to STANDARD rather than failing.
        return AzureSecurityType.STANDARD;
    }
    
    /**
     * The String value of the Security Type
     * @return  The Name of the Type
     */
    @Override
    public String toString() {
        // This display text is what fromString() matches, so changing it changes which input
        // strings parse.
        if (equals(AzureSecurityType.TRUSTED_LAUNCH)) {
            return "Trusted Launch";
        } else if (equals(AzureSecurityType.CONFIDENTIAL)) {
            return "Confidential";
        } else {
            return "Standard";
        }
    }
}
