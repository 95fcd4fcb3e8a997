/*
 * Downloads a remote directory into a local directory, or lists the remote file names, in both
 * cases filtered by the include and exclude fileset patterns stored on the instance. Each public
 * operation has a short form that passes guiToken as true and a full form that does the work. The
 * full form resolves a locator through the inherited getLocator and throws when none is found. It
 * then copies the locator's host and port into the inherited fields and calls an inherited
 * transfer or listing method with the stored paths.
 */
package com.jalvilia.rapiddeploy.plugins.transport.remoting.client;

import com.jalvilia.rapiddeploy.exceptions.CommandExecutionException;
import com.jalvilia.rapiddeploy.plugins.transport.remoting.JBossRemotingTransportDomain;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jboss.remoting.InvokerLocator;

/**
 * Client to fetch the files of a remote directory and to list them
 */
public class RetrieveDirectoryClient extends AbstractStreamingClient
{
	protected Log log = LogFactory.getLog(getClass());

	private String localDirPath;
	private String remoteDirPath;
	private String filesetIncludes;
	private String filesetExcludes;

	public RetrieveDirectoryClient() throws CommandExecutionException {
		// Paths and patterns start null; the two paths have setters, but the patterns can only
		// come from the other constructor.
		super(null, null, null);
	}

	public RetrieveDirectoryClient(
		String host, JBossRemotingTransportDomain domain, String localDirPath,
		String remoteDirPath, String filesetIncludes, String filesetExcludes, File logFile) throws CommandExecutionException
	{
		super(host, domain, logFile);
		this.localDirPath = localDirPath;
		this.remoteDirPath = remoteDirPath;
		this.filesetIncludes = filesetIncludes;
		this.filesetExcludes = filesetExcludes;
	}

	public void retrieveDirectory(boolean agentComponent, UUID nodeAgentUUID) throws CommandExecutionException
	{
		retrieveDirectory(agentComponent, nodeAgentUUID, true);
	}

	public void retrieveDirectory(boolean agentComponent, UUID nodeAgentUUID, boolean guiToken) throws CommandExecutionException
	{
		InvokerLocator locator = getLocator();
		if (locator == null)
		{
			// Thrown before any transfer starts; host here still has its value from before the
			// lookup.
			throw new CommandExecutionException("The host: " + host + " is not registered with RapidDeploy. Check that it is running.");
		}
		port = locator.getPort();
		host = locator.getHost();
		// The local path, remote path and both patterns are passed through unchanged, so null
		// patterns reach the helper as null.
		downloadDirectory(locator, agentComponent, nodeAgentUUID, guiToken, localDirPath, remoteDirPath, filesetIncludes, filesetExcludes);
	}

	public List<String> listRemoteDirectory(boolean agentComponent, UUID nodeAgentUUID) throws CommandExecutionException
	{
		return listRemoteDirectory(agentComponent, nodeAgentUUID, true);
	}

	public List<String> listRemoteDirectory(boolean agentComponent, UUID nodeAgentUUID, boolean guiToken) throws CommandExecutionException
	{
		InvokerLocator locator = getLocator();
		if (locator == null)
		{
			throw new CommandExecutionException("The host: " + host + " is not registered with RapidDeploy. Check that it is running.");
		}
		port = locator.getPort();
		host = locator.getHost();
		// Arrays.asList gives a fixed-size list backed by the returned array: setting an element
		// writes through, but add or remove throws UnsupportedOperationException.
		return Arrays.asList(getFileList(locator, agentComponent, nodeAgentUUID, guiToken, remoteDirPath, filesetIncludes, filesetExcludes));
	}

	public String getLocalDirPath() {
		return localDirPath;
	}

	public void setLocalDirPath(String localFilePath) {
		this.localDirPath = localFilePath;
	}

	public String getRemoteDirPath() {
		return remoteDirPath;
	}

	public void setRemoteDirPath(String remoteFilePath) {
		this.remoteDirPath = remoteFilePath;
	}
}
