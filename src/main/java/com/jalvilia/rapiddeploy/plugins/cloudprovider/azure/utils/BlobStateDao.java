/*
 * Records the id, source URL and status of a blob copy at one moment. The values are copied once
 * in the constructor and never refreshed, so seeing later progress needs a new instance from
 * BlobCopyPollDao.
 */
package com.jalvilia.rapiddeploy.plugins.cloudprovider.azure.utils;

import com.azure.storage.blob.models.BlobCopyInfo;
import com.azure.storage.blob.models.CopyStatusType;

import java.io.Serializable;

public class BlobStateDao implements Serializable
{
	private static final long serialVersionUID = -2878584960421720655L;

	private String copyId;
	private CopyStatusType status;
	private String sourceUri;

	public BlobStateDao(BlobCopyInfo copyInfo)
	{
		this.copyId = copyInfo.getCopyId();
		this.sourceUri = copyInfo.getCopySourceUrl();
		this.status = copyInfo.getCopyStatus();
	}

	public String getCopyId()
	{
		return copyId;
	}

	public void setCopyId(String copyId)
	{
		this.copyId = copyId;
	}

	public CopyStatusType getStatus()
	{
		return status;
	}

	public void setStatus(CopyStatusType status)
	{
		this.status = status;
	}

	public String getSourceUri()
	{
		return sourceUri;
	}

	public void setSourceUri(String sourceUri)
	{
		this.sourceUri = sourceUri;
	}

	public boolean isCopying()
	{
		// PENDING counts as copying and SUCCESS as available; any other status, such as aborted or
		// failed, is neither.
		return getStatus().equals(CopyStatusType.PENDING);
	}

	public boolean isAvailable()
	{
		return getStatus().equals(CopyStatusType.SUCCESS);
	}

	@Override
	public String toString()
	{
		// If the status is null, isCopying throws, and the catch falls back to Object's default
		// text.
		try
		{
			if (isCopying())
			{
				return "Copying ";
			}
			else if (isAvailable())
			{
				return "Available";
			}
			else
			{
				return "Status (" + getStatus().name() + ")";
			}
		}
		catch (Exception e)
		{
			return super.toString();
		}
	}
}
