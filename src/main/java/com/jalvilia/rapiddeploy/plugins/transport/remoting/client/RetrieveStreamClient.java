/*
 * Downloads one remote file to a local path, both held on the instance. The full getStream
 * resolves a locator through the inherited getLocator and throws a CommandExecutionException when
 * none exists. It then copies the locator's host and port into the inherited fields and passes
 * both paths to the inherited downloadFile.
 */
package com.jalvilia.rapiddeploy.plugins.transport.remoting.client;

import com.jalvilia.rapiddeploy.exceptions.CommandExecutionException;
import com.jalvilia.rapiddeploy.plugins.transport.remoting.JBossRemotingTransportDomain;

import java.io.File;
import java.util.UUID;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jboss.remoting.InvokerLocator;

/**
 * Client to fetch a file
 */
public class RetrieveStreamClient extends AbstractStreamingClient
{
	protected Log log = LogFactory.getLog(getClass());
	private String localFilePath;
	private String remoteFilePath;

	public RetrieveStreamClient() throws CommandExecutionException {
		// Both paths, the host and the domain start null; only the two paths can be filled in
		// later through setters.
		super(null, null, null);
	}

	public RetrieveStreamClient(String host, JBossRemotingTransportDomain domain, String localFilePath, String remoteFilePath, File logFile)
		throws CommandExecutionException
	{
		super(host, domain, logFile);
		this.localFilePath = localFilePath;
		this.remoteFilePath = remoteFilePath;
	}

	public void getStream(boolean agentComponent, UUID nodeAgentUUID) throws CommandExecutionException
	{
		// Delegates with guiToken true.
		getStream(agentComponent, nodeAgentUUID, true);
	}

	public void getStream(boolean agentComponent, UUID nodeAgentUUID, boolean guiToken) throws CommandExecutionException
	{
		InvokerLocator locator = getLocator();
		if (locator == null)
		{
			// A failed lookup stops the call before downloadFile is reached, and the message shows
			// host as it was before resolution.
			throw new CommandExecutionException("The host: " + host + " is not registered with RapidDeploy. Check that it is running.");
		}
		port = locator.getPort();
		host = locator.getHost();
		downloadFile(locator, agentComponent, nodeAgentUUID, guiToken, localFilePath, remoteFilePath);
	}

	public String getLocalFilePath() {
		return localFilePath;
	}

	public void setLocalFilePath(String localFilePath) {
		this.localFilePath = localFilePath;
	}

	public String getRemoteFilePath() {
		return remoteFilePath;
	}

	public void setRemoteFilePath(String remoteFilePath) {
		this.remoteFilePath = remoteFilePath;
	}
}
