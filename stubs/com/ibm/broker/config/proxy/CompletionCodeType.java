// Stand-in for the IBM Integration Bus / App Connect integration API (IntegrationAPI.jar, not on Maven Central): an in-memory integration node per host:port that answers from what it was given.
package com.ibm.broker.config.proxy;

public class CompletionCodeType {

	public static final CompletionCodeType success = new CompletionCodeType("success");
	public static final CompletionCodeType submitted = new CompletionCodeType("submitted");
	public static final CompletionCodeType pending = new CompletionCodeType("pending");
	public static final CompletionCodeType initiated = new CompletionCodeType("initiated");
	public static final CompletionCodeType failure = new CompletionCodeType("failure");

	private final String name;

	private CompletionCodeType(String name) {
		this.name = name;
	}

	@Override
	public String toString() {
		return name;
	}
}
