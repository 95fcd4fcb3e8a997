// Stand-in for the WebSphere admin client API (not on Maven Central): compile-time surface only; calls fail without the vendor library.
package com.ibm.websphere.management;

public class Session {

	private String userName;

	public Session() {
	}

	public Session(String userName, boolean flag) {
		this.userName = userName;
	}

	public String getSessionId() {
		throw new UnsupportedOperationException("The WebSphere admin client library (com.ibm.ws.admin.client jar) is required");
	}

	public String getUserName() {
		return userName;
	}
}
