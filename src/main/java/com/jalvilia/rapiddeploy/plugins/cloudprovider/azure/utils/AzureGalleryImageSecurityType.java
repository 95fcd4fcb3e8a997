/*
 * Maps VM security options between display labels and image feature values. fromString matches
 * display labels case-sensitively and falls back to STANDARD. toFeatureValue gives the feature
 * value for each option, with none for STANDARD. isSatisfiedBy uses that value to decide whether
 * an image's feature value and Hyper-V generation fit this option.
 */
package com.jalvilia.rapiddeploy.plugins.cloudprovider.azure.utils;

import java.util.EnumSet;

import org.apache.commons.lang3.Strings;

/**
 * Security Type for security options of VM
 */
public enum AzureGalleryImageSecurityType {
	STANDARD, TRUSTED_LAUNCH, CONFIDENTIAL;

	/**
	 * Matches against the toString labels, not the constant names: "Trusted Launch" gives
	 * TRUSTED_LAUNCH, while "TRUSTED_LAUNCH", unknown text or null give STANDARD.
	 */
	public static AzureGalleryImageSecurityType fromString(final String text) {
		for ( final AzureGalleryImageSecurityType securityType : EnumSet.allOf(AzureGalleryImageSecurityType.class) ) {
			if ( Strings.CS.equals(text, securityType.toString()) )
				return securityType;
		}
		return STANDARD;
	}

	@Override
	public String toString() {
		if ( equals(TRUSTED_LAUNCH) )
			return "Trusted Launch";
		else if ( equals(CONFIDENTIAL) )
			return "Confidential";
		return "Standard";
	}

	public String toFeatureValue() {
		if ( equals(TRUSTED_LAUNCH) )
			return "TrustedLaunchSupported";
		else if ( equals(CONFIDENTIAL) )
			return "ConfidentialVmSupported";
		// STANDARD has no feature value, so it matches only a null featureValue in isSatisfiedBy's
		// first check.
		return null;
	}

	public boolean isSatisfiedBy(final String featureValue,
			final String hyperVGeneration) {
		// Example: STANDARD with a null featureValue returns true here; STANDARD with
		// "TrustedLaunchSupported" and generation "v2" returns true below, because the generation
		// comparison ignores case.
		if ( Strings.CS.equals(toFeatureValue(), featureValue) )
			return true;
		else
			// standard image also supports trusted launch if hyperV generation V2
			return equals(AzureGalleryImageSecurityType.STANDARD) && Strings.CI.equals("V2", hyperVGeneration) &&
             Strings.CS.equals(AzureGalleryImageSecurityType.TRUSTED_LAUNCH.toFeatureValue(), featureValue);
	}
}
