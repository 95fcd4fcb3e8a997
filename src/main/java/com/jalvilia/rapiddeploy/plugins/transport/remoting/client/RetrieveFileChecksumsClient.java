/*
 * Fetches the checksum of one remote file whose path is held on the instance. The full
 * retrieveChecksum resolves a locator with the inherited getLocator and throws a
 * CommandExecutionException when there is none. It stores the locator's host and port in the
 * inherited fields and returns what the inherited getStreamMD5Checksum gives for the stored path.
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
 * Client to retrieve the MD5 checksum of a remote file
 */
public class RetrieveFileChecksumsClient extends AbstractStreamingClient
{
	protected Log log = LogFactory.getLog(getClass());
	private String remoteFilePath;

	public RetrieveFileChecksumsClient() throws CommandExecutionException {
		// The remote path stays null until setRemoteFilePath is called.
		super(null, null, null);
	}

	public RetrieveFileChecksumsClient(String host, JBossRemotingTransportDomain domain, String remoteFilePath, File logFile)
		throws CommandExecutionException
	{
		super(host, domain, logFile);
		this.remoteFilePath = remoteFilePath;
	}

	public String retrieveChecksum(boolean agentComponent, UUID nodeAgentUUID) throws CommandExecutionException
	{
		// Same as the full form with guiToken true.
		return retrieveChecksum(agentComponent, nodeAgentUUID, true);
	}

	public String retrieveChecksum(boolean agentComponent, UUID nodeAgentUUID, boolean guiToken) throws CommandExecutionException
	{
		InvokerLocator locator = getLocator();
		if (locator == null)
		{
			throw new CommandExecutionException("The host: " + host + " is not registered with RapidDeploy. Check that it is running.");
		}
		// host and port are replaced by the locator's values before the checksum call.
		port = locator.getPort();
		host = locator.getHost();
		return getStreamMD5Checksum(locator, agentComponent, nodeAgentUUID, guiToken, remoteFilePath);
	}

	public String getRemoteFilePath() {
		return remoteFilePath;
	}

	public void setRemoteFilePath(String remoteFilePath) {
		this.remoteFilePath = remoteFilePath;
	}
}
