// Stand-in for the IBM Integration Bus / App Connect integration API (not on Maven Central): compile-time surface only; calls fail without the vendor library.
package com.ibm.broker.config.proxy;

public class ConfigManagerProxyPropertyNotInitializedException extends ConfigManagerProxyException {

	public ConfigManagerProxyPropertyNotInitializedException(String message) {
		super(message);
	}
}
