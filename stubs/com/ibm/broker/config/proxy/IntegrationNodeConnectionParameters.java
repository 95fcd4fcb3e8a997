// Stand-in for the IBM Integration Bus / App Connect integration API (not on Maven Central): compile-time surface only; calls fail without the vendor library.
package com.ibm.broker.config.proxy;

public class IntegrationNodeConnectionParameters {

	public IntegrationNodeConnectionParameters(String hostName, int port) {
	}

	public void setAdvancedConnectionParameters(int arg1, int arg2) {
	}

	public void setUserID(String userId) {
	}

	public void setPassword(String password) {
	}
}
