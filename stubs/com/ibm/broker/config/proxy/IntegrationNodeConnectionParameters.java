// Stand-in for the IBM Integration Bus / App Connect integration API (IntegrationAPI.jar, not on Maven Central): an in-memory integration node per host:port that answers from what it was given.
package com.ibm.broker.config.proxy;

public class IntegrationNodeConnectionParameters {

	private final String hostName;
	private final int port;
	private String userId;

	public IntegrationNodeConnectionParameters(String hostName, int port) {
		this.hostName = hostName;
		this.port = port;
	}

	public void setAdvancedConnectionParameters(int connectionTimeoutMillis, int operationTimeoutMillis) {
	}

	public void setUserID(String userId) {
		this.userId = userId;
	}

	public void setPassword(String password) {
	}

	String getHostName() {
		return hostName;
	}

	int getPort() {
		return port;
	}

	String getUserID() {
		return userId;
	}
}
