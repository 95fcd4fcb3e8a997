// Stand-in for the WebSphere admin client API (not on Maven Central); the calls answer from the in-memory cell (StandInCell).
package com.ibm.websphere.management.configservice;

public class ConfigDataId {

	private final String contextUri;
	private final String href;

	public ConfigDataId(String contextUri, String href) {
		this.contextUri = contextUri;
		this.href = href;
	}

	public String getContextUri() {
		return contextUri;
	}

	public String getHref() {
		return href;
	}
}
