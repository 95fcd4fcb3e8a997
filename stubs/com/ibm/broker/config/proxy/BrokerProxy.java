// Stand-in for the IBM Integration Bus / App Connect integration API (IntegrationAPI.jar, not on Maven Central): an in-memory integration node per host:port that answers from what it was given.
package com.ibm.broker.config.proxy;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class BrokerProxy {

	private static final Log log = LogFactory.getLog(BrokerProxy.class);
	private static final Map<String, BrokerProxy> NODES = new HashMap<String, BrokerProxy>();
	private static String traceFile;

	private final String name;
	private final Map<String, ExecutionGroupProxy> executionGroups = new LinkedHashMap<String, ExecutionGroupProxy>();
	private final Map<String, String> httpListenerProperties = new LinkedHashMap<String, String>();
	private final Map<String, String> configurableServiceProperties = new LinkedHashMap<String, String>();
	private final Vector<LogEntry> entries = new Vector<LogEntry>();
	private Vector<LogEntry> lastBIPMessages = new Vector<LogEntry>();
	private boolean connected;

	private BrokerProxy(String name) {
		this.name = name;
	}

	public static synchronized BrokerProxy getInstance(IntegrationNodeConnectionParameters parameters) throws ConfigManagerProxyLoggedException {
		String name = parameters.getHostName() + ":" + parameters.getPort();
		BrokerProxy node = NODES.get(name);
		if (node == null) {
			node = new BrokerProxy(name);
			NODES.put(name, node);
		}
		node.connected = true;
		node.record("Connected to the integration node " + name + " as " + parameters.getUserID());
		return node;
	}

	public static void enableAdministrationAPITracing(String traceFile) throws ConfigManagerProxyLoggedException {
		BrokerProxy.traceFile = traceFile;
		log.info("IIB stand-in: administration API tracing to " + traceFile);
	}

	public static void disableAdministrationAPITracing() {
		log.info("IIB stand-in: administration API tracing to " + traceFile + " stopped");
		traceFile = null;
	}

	public boolean hasBeenPopulatedByBroker(boolean wait) {
		return connected;
	}

	public void disconnect() {
		connected = false;
		record("Disconnected from the integration node " + name);
	}

	public ExecutionGroupProxy getExecutionGroupByName(String name) throws ConfigManagerProxyPropertyNotInitializedException {
		return executionGroups.get(name);
	}

	public ExecutionGroupProxy createExecutionGroup(String name) throws ConfigManagerProxyLoggedException {
		ExecutionGroupProxy executionGroup = new ExecutionGroupProxy(this, name);
		executionGroups.put(name, executionGroup);
		record("Integration server " + name + " created");
		return executionGroup;
	}

	public void deleteExecutionGroup(String name) throws ConfigManagerProxyLoggedException, ConfigManagerProxyPropertyNotInitializedException {
		executionGroups.remove(name);
		record("Integration server " + name + " deleted");
	}

	public Vector<LogEntry> getLastBIPMessages() {
		return lastBIPMessages;
	}

	public LogProxy getLog() throws ConfigManagerProxyPropertyNotInitializedException {
		return new LogProxy(entries);
	}

	public void setHTTPListenerProperty(String key, String value) throws ConfigManagerProxyLoggedException {
		httpListenerProperties.put(key, value);
		record("HTTP listener property " + key + " set to " + value);
	}

	public void setConfigurableServiceProperty(String key, String value) throws ConfigManagerProxyLoggedException {
		configurableServiceProperties.put(key, value);
		record("Configurable service property " + key + " set to " + value);
	}

	LogEntry record(String message) {
		LogEntry entry = new LogEntry(message);
		entries.add(entry);
		lastBIPMessages = new Vector<LogEntry>();
		lastBIPMessages.add(entry);
		log.info("IIB stand-in " + name + ": " + message);
		return entry;
	}
}
