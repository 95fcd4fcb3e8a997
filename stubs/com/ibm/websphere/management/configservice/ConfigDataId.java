// Stand-in for the WebSphere admin client API (not on Maven Central): compile-time surface only; calls fail without the vendor library.
package com.ibm.websphere.management.configservice;

public abstract class ConfigDataId {

	public abstract String getContextUri();

	public abstract String getHref();
}
