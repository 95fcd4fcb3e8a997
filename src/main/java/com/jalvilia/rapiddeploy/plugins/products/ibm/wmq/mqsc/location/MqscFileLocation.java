package com.jalvilia.rapiddeploy.plugins.products.ibm.wmq.mqsc.location;

import com.jalvilia.rapiddeploy.domain.wmq.MqscFile;
import com.jalvilia.rapiddeploy.domain.wmq.QueueManager;
import com.jalvilia.rapiddeploy.domain.wmq.WMQFolder;
import com.jalvilia.rapiddeploy.exceptions.RapidDeployException;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.SortedSet;

import org.apache.commons.io.filefilter.SuffixFileFilter;

public abstract class MqscFileLocation
{

	/**
	 * Our Mqsc files loaded based on a specific file location. Only run this once.
	 */
	private final SortedSet<MqscFile> mqscFiles;

	/**
	 * Queue Manager this belongs with
	 */
	private final QueueManager qmgr;
	/**
	 * Folder the mqsc files are taken from
	 */
	private final WMQFolder folderName;


	public MqscFileLocation(QueueManager qmgr, WMQFolder folderName)
	{
		// Every location indicator is validated before any state is set, so a bad location fails
		// construction.
		for (String mqscFileLocation : qmgr.getMqscFileLocationIndicators())
		{
			assertValidMqscFileLocation(new File(mqscFileLocation));
		}

		this.qmgr = qmgr;
		this.folderName = folderName;

		// The subclass load runs before this constructor finishes, so loadMqscFiles may only use
		// qmgr and folderName, which are set just above.
		this.mqscFiles = loadMqscFiles();
	}


	/**
	 * Loads our Mqsc files from a specific location. Only call this once.
	 */
	public abstract SortedSet<MqscFile> loadMqscFiles();

	/**
	 * Validate that our location where we are looking for mqsc files is valid.
	 */
	public abstract void assertValidMqscFileLocation(File QmgrMqscFileLocation);

	public SortedSet<MqscFile> getMqscFiles()
	{
		return mqscFiles;
	}

	public QueueManager getQueueManager()
	{
		return qmgr;
	}

	public WMQFolder getFolderName()
	{
		return folderName;
	}

	/**
	 * Get Mqsc files (.mqsc and .txt) from directory
	 */
	public List<File> getMqscFiles(File directory)
	{
		List<File> files = new ArrayList<>();

		// Files ending in .mqsc come first, then .txt; a null listing from an unreadable or
		// non-directory path adds nothing.
		String[] mqscFiles = directory.list(new SuffixFileFilter(".mqsc"));
		String[] mqscTxtFiles = directory.list(new SuffixFileFilter(".txt"));

		if (mqscFiles != null && mqscFiles.length > 0)
		{
			for (int i = 0; i < mqscFiles.length; i++)
				files.add(new File(directory.getAbsolutePath() + File.separator + mqscFiles[i]));
		}

		if (mqscTxtFiles != null && mqscTxtFiles.length > 0)
		{
			for (int i = 0; i < mqscTxtFiles.length; i++)
				files.add(new File(directory.getAbsolutePath() + File.separator + mqscTxtFiles[i]));
		}

		return files;
	}

	public MqscFile createMqscFile(File mqscFile)
	{
		try
		{
			return new MqscFile(mqscFile, qmgr, folderName);
		} catch (RapidDeployException e)
		{
			// The file name is added to the message and the original exception kept as the cause.
			throw new RapidDeployException("Error in mqsc file " + mqscFile.getName() + ": " + e.getMessage(), e);
		}
	}

}
