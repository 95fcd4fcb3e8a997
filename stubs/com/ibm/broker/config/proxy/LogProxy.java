// Stand-in for the IBM Integration Bus / App Connect integration API (IntegrationAPI.jar, not on Maven Central): an in-memory integration node per host:port that answers from what it was given.
package com.ibm.broker.config.proxy;

import java.util.Enumeration;
import java.util.Vector;

public class LogProxy {

	private final Vector<LogEntry> entries;

	LogProxy(Vector<LogEntry> entries) {
		this.entries = entries;
	}

	public Enumeration<LogEntry> elements() throws ConfigManagerProxyPropertyNotInitializedException {
		return new Vector<LogEntry>(entries).elements();
	}
}
