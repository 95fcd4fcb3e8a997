// Stand-in for the WebSphere admin client API (not on Maven Central): compile-time surface only; calls fail without the vendor library.
package com.ibm.websphere.management.configservice;

public class SystemAttributes {

	public static boolean isSystemAttribute(String attrName) {
		throw new UnsupportedOperationException("The WebSphere admin client library (com.ibm.ws.admin.client jar) is required");
	}
}
