package com.jalvilia.rapiddeploy.plugins.cloudprovider.azure.utils;

import java.util.EnumSet;

import org.apache.commons.lang3.Strings;

public enum AzureSecurityEncryptionType {

    VMGUEST_STATE_ONLY, DISK_WITH_VMGUEST_STATE;
    
    /**
     * From String
     * @param text    The passed String 
     * @return  The Security Encryption Type
     */
    public static AzureSecurityEncryptionType fromString(String text) {
        // The match is exact and case-sensitive against the display text from toString(), not the
        // constant name.
        for (AzureSecurityEncryptionType encryptionType : EnumSet.allOf(AzureSecurityEncryptionType.class)) {
            if (Strings.CS.equals(text, encryptionType.toString())) {
                return encryptionType;
            }
        }
        // Unknown or null text falls back to VMGUEST_STATE_ONLY rather than failing.
        return AzureSecurityEncryptionType.VMGUEST_STATE_ONLY;
    }
    
    /**
     * The String value of the Security Encryption Type
     * @return  The Name of the Type
     */
    @Override
    public String toString() {
        // This display text is what fromString() matches, so changing it changes which input
        // strings parse.
        if (equals(AzureSecurityEncryptionType.DISK_WITH_VMGUEST_STATE)) {
            return "DiskWithVMGuestState";
        } else {
            return "VMGuestStateOnly";
        }
    }
}
