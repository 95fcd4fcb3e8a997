package com.jalvilia.rapiddeploy.plugins.products.ibm.wmq.mqsc.location;

import com.jalvilia.rapiddeploy.domain.wmq.MqscFile;
import com.jalvilia.rapiddeploy.domain.wmq.QueueManager;
import com.jalvilia.rapiddeploy.domain.wmq.WMQFolder;
import com.jalvilia.rapiddeploy.exceptions.RapidDeployException;

import java.io.File;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class FileSystemMqscFileLocation extends MqscFileLocation
{
	private static final Log logger = LogFactory.getLog(FileSystemMqscFileLocation.class);

	public FileSystemMqscFileLocation(QueueManager qmgr, WMQFolder folderName)
	{
		super(qmgr, folderName);
	}

	@Override
	public void assertValidMqscFileLocation(File mqscFileLocation)
	{
		// Null and nonexistent locations are rejected; an existing plain file passes, since only
		// existence is checked.
		if (mqscFileLocation == null || !mqscFileLocation.exists())
			throw new RapidDeployException("Mqsc File location " + mqscFileLocation + " does not exist.");
	}

	@Override
	public SortedSet<MqscFile> loadMqscFiles()
	{
		// A TreeSet keeps files in MqscFile's natural order and drops duplicates found under more
		// than one location.
		SortedSet<MqscFile> mqscFiles = new TreeSet<MqscFile>();
		for (String location : getQueueManager().getMqscFileLocationIndicators())
		{
			logger.debug("Loading Mqsc files from folder: " + this.getFolderName().getName());
			// Each location is walked from its absolute path, with an empty relative path marking
			// the root itself.
			getMqscFilesAt(mqscFiles, new File(location).getAbsolutePath(), "");
		}
		return mqscFiles;
	}

	/**
	 * Get all mqsc files, based on the last directory name and the queue manager root folder name.
	 * Walks down the directory tree from the given root.
	 *
	 * @return true if mqsc files were loaded from the directory of the current file
	 */
	private boolean getMqscFilesAt(SortedSet<MqscFile> mqscFiles, String mqscFileRoot, String relativeLocation)
	{
		File currentLocation = new File(mqscFileRoot + "/" + relativeLocation);

		//Is it even a file?
		if (currentLocation.isFile())
		{
			File parentDir = currentLocation.getParentFile();

			// Check if parent directory matches the folder name and its parent matches the queue manager root folder.
			if (parentDir.getName().equals(this.getFolderName().getName()) && parentDir.getParentFile().getName().equals(this.getQueueManager().getRootFolder()))
			{
				// If all match, then go into the folder and see if there are any mqsc files.
				List<File> currentDirMqscFiles = getMqscFiles(parentDir);
				if (!currentDirMqscFiles.isEmpty())
				{
					for (File mqscFile : currentDirMqscFiles)
					{
						logger.debug("Loading mqsc file: " + mqscFile.getAbsolutePath());
						mqscFiles.add(createMqscFile(mqscFile));
					}
					return true;
				}
			}
		}

		if (currentLocation.isDirectory())
		{
			for (File subLocation : currentLocation.listFiles())
			{
				// At the root the relative path is just the child name, so no leading separator is
				// added.
				boolean gotAllFiles = getMqscFilesAt(mqscFiles, mqscFileRoot, "".equals(relativeLocation) ? subLocation.getName() : relativeLocation + "/" + subLocation.getName());
				// Once a matching file has loaded its whole directory, the sibling entries are
				// skipped because they were already read.
				if (gotAllFiles)
					return false;
			}
		}

		return false;
	}
}
