// Stand-in for the WebSphere admin client API (not on Maven Central): compile-time surface only; calls fail without the vendor library.
package com.ibm.websphere.management.configservice;

import javax.management.AttributeList;
import javax.management.AttributeNotFoundException;
import javax.management.ObjectName;

public class ConfigServiceHelper {

	public static ConfigDataId getConfigDataId(ObjectName objectName) {
		throw new UnsupportedOperationException("The WebSphere admin client library (com.ibm.ws.admin.client jar) is required");
	}

	public static String getConfigDataType(ObjectName objectName) {
		throw new UnsupportedOperationException("The WebSphere admin client library (com.ibm.ws.admin.client jar) is required");
	}

	public static String getDisplayName(ObjectName objectName) {
		throw new UnsupportedOperationException("The WebSphere admin client library (com.ibm.ws.admin.client jar) is required");
	}

	public static Object getAttributeValue(AttributeList attrList, String attrName) throws AttributeNotFoundException {
		throw new UnsupportedOperationException("The WebSphere admin client library (com.ibm.ws.admin.client jar) is required");
	}

	public static void removeAttribute(AttributeList attrList, String attrName) {
		throw new UnsupportedOperationException("The WebSphere admin client library (com.ibm.ws.admin.client jar) is required");
	}
}
