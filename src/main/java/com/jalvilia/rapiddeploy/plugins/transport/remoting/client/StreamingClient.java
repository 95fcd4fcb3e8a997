/*
 * Uploads local content to a remote path through the inherited upload helpers, and can also start
 * a remoting Connector on a given locator. sendStream resolves a locator and throws when none is
 * found. It then copies the locator's host and port into the inherited fields. Next it picks the
 * multi-file or single-stream upload according to what the inherited isMultipleFilesCopy reports
 * for the local path, and the boolean it returns comes straight from the chosen helper.
 */
package com.jalvilia.rapiddeploy.plugins.transport.remoting.client;

import com.jalvilia.rapiddeploy.exceptions.CommandExecutionException;
import com.jalvilia.rapiddeploy.plugins.transport.remoting.JBossRemotingTransportDomain;

import java.io.File;
import java.util.UUID;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jboss.remoting.InvokerLocator;
import org.jboss.remoting.transport.Connector;

/**
 * Client to upload files
 */
public class StreamingClient extends AbstractStreamingClient implements RemoteSendable
{
	protected Log log = LogFactory.getLog(getClass());
	private String localFilePath;
	private String remoteFilePath;

	/**
	 * Holds the connector created by setupServer; each call replaces it with a new one.
	 */
	private Connector callbackServerConnector;

	public StreamingClient() throws CommandExecutionException {
		super(null, null, null);
	}

	public StreamingClient(String host, JBossRemotingTransportDomain domain, String localFilePath, String remoteFilePath, File logFile)
		throws CommandExecutionException
	{
		super(host, domain, logFile);
		this.localFilePath = localFilePath;
		this.remoteFilePath = remoteFilePath;
	}

	@Override
	public boolean sendStream(boolean agentComponent, UUID nodeAgentUUID) throws CommandExecutionException
	{
		// Delegates with guiToken true.
		return sendStream(agentComponent, nodeAgentUUID, true);
	}

	@Override
	public boolean sendStream(boolean agentComponent, UUID nodeAgentUUID, boolean guiToken) throws CommandExecutionException
	{
		InvokerLocator locator = getLocator();
		if (locator == null)
		{
			throw new CommandExecutionException("The host: " + host + " is not registered with RapidDeploy. Check that it is running.");
		}
		port = locator.getPort();
		host = locator.getHost();
		// The local path alone decides the branch; the remote path is passed unchanged to either
		// helper.
		if (isMultipleFilesCopy(localFilePath))
		{
			return uploadMultipleFiles(locator, agentComponent, nodeAgentUUID, guiToken, localFilePath, remoteFilePath, true);
		}
		else
		{
			return uploadFileAsStream(locator, agentComponent, nodeAgentUUID, guiToken, localFilePath, remoteFilePath);
		}
	}

	@Override
	public String getLocalFilePath() {
		return localFilePath;
	}

	@Override
	public void setLocalFilePath(String localFilePath) {
		this.localFilePath = localFilePath;
	}

	@Override
	public String getRemoteFilePath() {
		return remoteFilePath;
	}

	@Override
	public void setRemoteFilePath(String remoteFilePath) {
		this.remoteFilePath = remoteFilePath;
	}

	public void setupServer(InvokerLocator locator) throws Exception
	{
		log.debug("Starting remoting server with locator uri of: " + locator);

		callbackServerConnector = new Connector();
		callbackServerConnector.setInvokerLocator(locator.getLocatorURI());
		// The locator URI is set before create and start, so the connector is built and started
		// for that address.
		callbackServerConnector.create();
		callbackServerConnector.start();
	}
}
