// Stand-in for the WebSphere admin client API (not on Maven Central); the calls answer from the in-memory cell (StandInCell).
package com.ibm.websphere.management.configservice;

public class SystemAttributes {

	/** The attributes that the config service adds to every object it returns. */
	public static boolean isSystemAttribute(String attrName) {
		return attrName.startsWith("_Websphere_Config_");
	}
}
