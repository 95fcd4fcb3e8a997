// Stand-in for the IBM Integration Bus / App Connect integration API (IntegrationAPI.jar, not on Maven Central): an in-memory integration node per host:port that answers from what it was given.
package com.ibm.broker.config.proxy;

import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

public class DeployResult {

	private final CompletionCodeType completionCode;
	private final List<LogEntry> responses;

	DeployResult(CompletionCodeType completionCode, List<LogEntry> responses) {
		this.completionCode = completionCode;
		this.responses = responses;
	}

	public CompletionCodeType getCompletionCode() {
		return completionCode;
	}

	public Enumeration<LogEntry> getDeployResponses() {
		return Collections.enumeration(responses);
	}
}
