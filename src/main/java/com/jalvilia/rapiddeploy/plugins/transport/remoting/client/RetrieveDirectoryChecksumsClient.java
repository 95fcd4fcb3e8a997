/*
 * Fetches a map of checksums for the files under one remote directory, filtered by the include and
 * exclude fileset patterns held on the instance. Each call first resolves a remoting locator
 * through the inherited getLocator and refuses to continue when none is found. It then copies that
 * locator's host and port into the inherited fields. Finally it hands the stored directory path
 * and patterns to the inherited retrieveDirectoryMD5Checksums.
 */
package com.jalvilia.rapiddeploy.plugins.transport.remoting.client;

import com.jalvilia.rapiddeploy.exceptions.CommandExecutionException;
import com.jalvilia.rapiddeploy.plugins.transport.remoting.JBossRemotingTransportDomain;

import java.io.File;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jboss.remoting.InvokerLocator;

/**
 * Client to retrieve the MD5 checksums of all the files in a remote directory from a configured remoting server
 */
public class RetrieveDirectoryChecksumsClient extends AbstractStreamingClient
{
	protected Log log = LogFactory.getLog(getClass());

	private String remoteDirPath;
	private String filesetIncludes;
	private String filesetExcludes;

	public RetrieveDirectoryChecksumsClient() throws CommandExecutionException {
		// With this constructor the host, domain, log file and fileset patterns all stay null, and
		// only the directory path can be supplied afterwards through its setter.
		super(null, null, null);
	}

	public RetrieveDirectoryChecksumsClient(
		String host, JBossRemotingTransportDomain domain, String remoteDirPath,
		String filesetIncludes, String filesetExcludes, File logFile) throws CommandExecutionException
	{
		super(host, domain, logFile);
		this.remoteDirPath = remoteDirPath;
		this.filesetIncludes = filesetIncludes;
		this.filesetExcludes = filesetExcludes;
	}

	public Map<String, String> retrieveChecksums(boolean agentComponent, UUID nodeAgentUUID) throws CommandExecutionException
	{
		// Same as the full form with guiToken passed as true.
		return retrieveChecksums(agentComponent, nodeAgentUUID, true);
	}

	public Map<String, String> retrieveChecksums(boolean agentComponent, UUID nodeAgentUUID, boolean guiToken) throws CommandExecutionException
	{
		InvokerLocator locator = getLocator();
		if (locator == null)
		{
			// The message uses the value host held before this call, because host is only
			// overwritten from the locator further down.
			throw new CommandExecutionException("The host: " + host + " is not registered with RapidDeploy. Check that it is running.");
		}
		// From here on, host and port hold the resolved locator's values rather than whatever was
		// there before.
		port = locator.getPort();
		host = locator.getHost();
		return retrieveDirectoryMD5Checksums(locator, agentComponent, nodeAgentUUID, guiToken, remoteDirPath, filesetIncludes, filesetExcludes);
	}

	public String getRemoteDirPath() {
		return remoteDirPath;
	}

	public void setRemoteDirPath(String remoteFilePath) {
		this.remoteDirPath = remoteFilePath;
	}
}
