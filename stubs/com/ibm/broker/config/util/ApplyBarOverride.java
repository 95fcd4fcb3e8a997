// Stand-in for the IBM Integration Bus / App Connect integration API (not on Maven Central): compile-time surface only; calls fail without the vendor library.
package com.ibm.broker.config.util;

public class ApplyBarOverride {

	public static int execute(String[] args) {
		throw new UnsupportedOperationException("The IBM Integration API (IntegrationAPI.jar of IIB/ACE) is required");
	}
}
