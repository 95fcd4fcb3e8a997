/*
 * Builds a FileInfo for one remote file by probing it through the inherited stream helpers. The
 * remote length is always requested first and doubles as the existence test. Only when it is
 * non-null are the optional size, last-modified and checksum values filled in, each according to
 * its own flag, so one call makes between one and three remote requests.
 */
package com.jalvilia.rapiddeploy.plugins.transport.remoting.client;

import com.jalvilia.rapiddeploy.domain.file.FileInfo;
import com.jalvilia.rapiddeploy.exceptions.CommandExecutionException;
import com.jalvilia.rapiddeploy.plugins.transport.remoting.JBossRemotingTransportDomain;

import java.io.File;
import java.util.UUID;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jboss.remoting.InvokerLocator;

/**
 * Client to get properties of a remote file
 */
public class RetrieveFileInfoClient extends AbstractStreamingClient
{
	protected Log log = LogFactory.getLog(getClass());

	private String remoteFilePath;

	public RetrieveFileInfoClient() throws CommandExecutionException {
		super(null, null, null);
	}

	public RetrieveFileInfoClient(String host, JBossRemotingTransportDomain domain, String remoteFilePath, File logFile) throws CommandExecutionException
	{
		super(host, domain, logFile);
		this.remoteFilePath = remoteFilePath;
	}

	public FileInfo getFileInfo(boolean agentComponent, UUID nodeAgentUUID, boolean fetchSize, boolean fetchLastModified, boolean fetchChecksum)
		throws CommandExecutionException 
	{
		// The guiToken argument, fixed to true here, sits third in the full overload, ahead of the
		// three fetch flags, so argument order matters when calling it directly.
		return getFileInfo(agentComponent, nodeAgentUUID, true, fetchSize, fetchLastModified, fetchChecksum);
	}

	public FileInfo getFileInfo(boolean agentComponent, UUID nodeAgentUUID, boolean guiToken, boolean fetchSize, boolean fetchLastModified, boolean fetchChecksum)
		throws CommandExecutionException 
	{
		InvokerLocator locator = getLocator();
		if (locator == null)
		{
			throw new CommandExecutionException("The host: " + host + " is not registered with RapidDeploy. Check that it is running.");
		}
		port = locator.getPort();
		host = locator.getHost();
		// When the length probe returns null, this object is returned with only its path set, and
		// setExist is never called on it.
		FileInfo fileInfo = new FileInfo(remoteFilePath);
		// Example: with fetchSize false, fetchLastModified true, fetchChecksum false and a length
		// of 1024, exist is set and size is left unset. One more remote call then fetches the
		// last-modified time.
		Long size = getStreamLength(locator, agentComponent, nodeAgentUUID, guiToken, remoteFilePath);
		if (size != null)
		{
			fileInfo.setExist(true);
			if (fetchSize)
			{
				fileInfo.setSize(size);
			}
			if (fetchLastModified)
			{
				fileInfo.setLastChanged(getStreamLastModified(locator, agentComponent, nodeAgentUUID, guiToken, remoteFilePath));
			}
			if (fetchChecksum)
			{
				fileInfo.setCheckSum(getStreamMD5Checksum(locator, agentComponent, nodeAgentUUID, guiToken, remoteFilePath));
			}
		}
		return fileInfo;
	}

	public String getRemoteFilePath() {
		return remoteFilePath;
	}

	public void setRemoteFilePath(String remoteFilePath) {
		this.remoteFilePath = remoteFilePath;
	}
}
