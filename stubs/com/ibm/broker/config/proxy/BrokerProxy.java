// Stand-in for the IBM Integration Bus / App Connect integration API (not on Maven Central): compile-time surface only; calls fail without the vendor library.
package com.ibm.broker.config.proxy;

import java.util.Vector;

public abstract class BrokerProxy {

	public static BrokerProxy getInstance(IntegrationNodeConnectionParameters parameters) throws ConfigManagerProxyLoggedException {
		throw new ConfigManagerProxyLoggedException("The IBM Integration API (IntegrationAPI.jar of IIB/ACE) is required");
	}

	public static void enableAdministrationAPITracing(String traceFile) throws ConfigManagerProxyLoggedException {
		throw new ConfigManagerProxyLoggedException("The IBM Integration API (IntegrationAPI.jar of IIB/ACE) is required");
	}

	public static void disableAdministrationAPITracing() {
		throw new UnsupportedOperationException("The IBM Integration API (IntegrationAPI.jar of IIB/ACE) is required");
	}

	public abstract boolean hasBeenPopulatedByBroker(boolean flag);

	public abstract void disconnect();

	public abstract ExecutionGroupProxy getExecutionGroupByName(String name) throws ConfigManagerProxyPropertyNotInitializedException;

	public abstract ExecutionGroupProxy createExecutionGroup(String name) throws ConfigManagerProxyLoggedException;

	public abstract void deleteExecutionGroup(String name)
			throws ConfigManagerProxyLoggedException, ConfigManagerProxyPropertyNotInitializedException;

	public abstract Vector<LogEntry> getLastBIPMessages();

	public abstract LogProxy getLog() throws ConfigManagerProxyPropertyNotInitializedException;

	public abstract void setHTTPListenerProperty(String key, String value) throws ConfigManagerProxyLoggedException;

	public abstract void setConfigurableServiceProperty(String key, String value) throws ConfigManagerProxyLoggedException;
}
