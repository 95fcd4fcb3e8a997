// Stand-in for the WebSphere admin client API (not on Maven Central); the calls answer from the in-memory cell (StandInCell).
package com.ibm.websphere.management;

public class Session {

	private static long count;

	private final String userName;
	private final String sessionId;

	public Session() {
		this(null, false);
	}

	public Session(String userName, boolean flag) {
		this.userName = userName;
		synchronized (Session.class) {
			this.sessionId = (userName == null ? "" : userName) + "_" + (++count);
		}
	}

	public String getSessionId() {
		return sessionId;
	}

	public String getUserName() {
		return userName;
	}
}
