// Stand-in for the IBM Integration Bus / App Connect integration API (IntegrationAPI.jar, not on Maven Central): an in-memory integration node per host:port that answers from what it was given.
package com.ibm.broker.config.proxy;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ExecutionGroupProxy {

	private final BrokerProxy node;
	private final String name;
	private final Map<String, List<String>> deployedBars = new LinkedHashMap<String, List<String>>();
	/** The creation of the integration server is its first completed request. */
	private CompletionCodeType lastCompletionCode = CompletionCodeType.success;

	ExecutionGroupProxy(BrokerProxy node, String name) {
		this.node = node;
		this.name = name;
	}

	/**
	 * Deploys the BAR file's entries; a non-incremental deployment first removes what the integration server holds.
	 */
	public DeployResult deploy(String barFile, boolean incremental, long timeoutMillis)
			throws ConfigManagerProxyLoggedException, ConfigManagerProxyPropertyNotInitializedException, IOException {
		List<String> entries = new ArrayList<String>();
		try (ZipFile bar = new ZipFile(barFile)) {
			Enumeration<? extends ZipEntry> zipEntries = bar.entries();
			while (zipEntries.hasMoreElements()) {
				entries.add(zipEntries.nextElement().getName());
			}
		}
		if (!incremental) {
			deployedBars.clear();
		}
		deployedBars.put(new File(barFile).getName(), entries);
		lastCompletionCode = CompletionCodeType.success;
		LogEntry entry = node.record("BAR file " + new File(barFile).getName() + " deployed to integration server " + name
				+ (incremental ? "" : " (replacing its contents)") + ": " + entries + "; it holds " + deployedBars.keySet());
		return new DeployResult(lastCompletionCode, Collections.singletonList(entry));
	}

	public CompletionCodeType getLastCompletionCode() {
		return lastCompletionCode;
	}

	public void startMessageFlows() throws ConfigManagerProxyLoggedException, ConfigManagerProxyPropertyNotInitializedException {
		node.record("Message flows of integration server " + name + " started");
	}

	public void stopMessageFlows() throws ConfigManagerProxyLoggedException, ConfigManagerProxyPropertyNotInitializedException {
		node.record("Message flows of integration server " + name + " stopped");
	}
}
