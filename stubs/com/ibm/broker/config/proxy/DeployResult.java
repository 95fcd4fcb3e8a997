// Stand-in for the IBM Integration Bus / App Connect integration API (not on Maven Central): compile-time surface only; calls fail without the vendor library.
package com.ibm.broker.config.proxy;

import java.util.Enumeration;

public abstract class DeployResult {

	public abstract CompletionCodeType getCompletionCode();

	public abstract Enumeration<LogEntry> getDeployResponses();
}
