// Stand-in for the IBM Integration Bus / App Connect integration API (not on Maven Central): compile-time surface only; calls fail without the vendor library.
package com.ibm.broker.config.proxy;

import java.io.IOException;

public abstract class ExecutionGroupProxy {

	public abstract DeployResult deploy(String barFile, boolean incremental, long timeoutMillis)
			throws ConfigManagerProxyLoggedException, ConfigManagerProxyPropertyNotInitializedException, IOException;

	public abstract CompletionCodeType getLastCompletionCode();

	public abstract void startMessageFlows() throws ConfigManagerProxyLoggedException, ConfigManagerProxyPropertyNotInitializedException;

	public abstract void stopMessageFlows() throws ConfigManagerProxyLoggedException, ConfigManagerProxyPropertyNotInitializedException;
}
