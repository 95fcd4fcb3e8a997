// Stand-in for the IBM Integration Bus / App Connect integration API (IntegrationAPI.jar, not on Maven Central): an in-memory integration node per host:port that answers from what it was given.
package com.ibm.broker.config.proxy;

public class ConfigManagerProxyLoggedException extends ConfigManagerProxyException {

	public ConfigManagerProxyLoggedException(String message) {
		super(message);
	}
}
