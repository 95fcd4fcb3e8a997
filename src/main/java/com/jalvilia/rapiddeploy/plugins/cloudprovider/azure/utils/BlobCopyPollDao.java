/*
 * Wraps an Azure SDK synchronous poller for a blob copy, together with the copy's source and
 * target URIs. Each polling or waiting call turns the poller's latest BlobCopyInfo into a new
 * BlobStateDao snapshot, so callers can read the status without handling SDK types.
 */
package com.jalvilia.rapiddeploy.plugins.cloudprovider.azure.utils;

import com.azure.core.util.polling.SyncPoller;
import com.azure.storage.blob.models.BlobCopyInfo;

import java.io.Serializable;
import java.time.Duration;

public class BlobCopyPollDao implements Serializable
{
	private static final long serialVersionUID = -2878584960421720655L;

	private String sourceURI;
	private String targetURI;
	private SyncPoller<BlobCopyInfo, Void> copyPoll = null;

	public BlobCopyPollDao(String sourceURI, String targetURI, SyncPoller<BlobCopyInfo, Void> copyPoll)
	{
		this.sourceURI = sourceURI;
		this.targetURI = targetURI;
		this.copyPoll = copyPoll;
	}

	public String getSourceURI()
	{
		return sourceURI;
	}

	public void setSourceURI(String sourceURI)
	{
		this.sourceURI = sourceURI;
	}

	public String getTargetURI()
	{
		return targetURI;
	}

	public void setTargetURI(String targetURI)
	{
		this.targetURI = targetURI;
	}

	public BlobStateDao pollState()
	{
		// Makes one status check and returns its snapshot; call it again to follow progress.
		return new BlobStateDao(copyPoll.poll().getValue());
	}

	public BlobStateDao waitForCompletion()
	{
		// Blocks until the poller reaches a terminal state, then returns the final snapshot.
		return new BlobStateDao(copyPoll.waitForCompletion().getValue());
	}

	public BlobStateDao waitForCompletion(Duration timeout)
	{
		return new BlobStateDao(copyPoll.waitForCompletion(timeout).getValue());
	}

	public void cancelOperation()
	{
		copyPoll.cancelOperation();
	}
}
