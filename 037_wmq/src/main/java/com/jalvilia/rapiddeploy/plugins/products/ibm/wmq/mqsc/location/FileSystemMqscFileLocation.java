/*
 * Finds MQSC files for a queue manager by walking file-system directories, used when the files
 * come from externally mounted locations. loadMqscFiles starts a recursive walk at each location
 * the queue manager lists and fills one shared sorted set. The walk only takes files from a
 * directory whose own name matches the configured folder name and whose parent's name matches the
 * queue manager's root folder. When it takes files from such a directory, it collects that whole
 * directory at once.
 */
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

/**
 * This class is responsible for getting MQSC files when they come from
 * file system locations (externally mounted locations).
 */
public class FileSystemMqscFileLocation extends MqscFileLocation {

	private static final Log logger = LogFactory.getLog(FileSystemMqscFileLocation.class);

	public FileSystemMqscFileLocation(final QueueManager qmgr, final WMQFolder folderName) {
		super(qmgr, folderName);
	}

	@Override
	public void assertValidMqscFileLocation(final File mqscFileLocation) {
		if (mqscFileLocation == null || !mqscFileLocation.exists()) {
			throw new RapidDeployException("Mqsc File location " + mqscFileLocation + " does not exist.");
		}
	}

	@Override
	public SortedSet<MqscFile> loadMqscFiles() {
		// One set collects the results from every location indicator, so all locations end up
		// merged into a single sorted result.
		final SortedSet<MqscFile> mqscFiles = new TreeSet<MqscFile>();
		for (final String location : getQueueManager().getMqscFileLocationIndicators()) {
            logger.debug("Loading Mqsc files from folder: " + getFolderName().getName());
			// Passing an empty relative location starts the walk at the root itself; the child
			// names are then joined onto it as the walk goes deeper.
			this.getMqscFilesAt(mqscFiles, new File(location).getAbsolutePath(), "");
		}

		return mqscFiles;
	}

	/**
	 * Returns true only when it has loaded every MQSC file of the matching directory that holds
	 * the current file. The caller uses that signal to skip the rest of that directory's entries.
	 */
	private boolean getMqscFilesAt(final SortedSet<MqscFile> mqscFiles, final String mqscFileRoot,
			final String relativeLocation) {
		final File currentLocation = new File(mqscFileRoot + "/" + relativeLocation);

		// if executable/mqsc file, pick them up and don't recurse
		if (currentLocation.isFile()) {

			final File parentDir = currentLocation.getParentFile();

			// Matching is by name only. For example, with folder "F" and root folder "R", a file
			// at ".../R/F/x.mqsc" matches, but a file at ".../Q/F/x.mqsc" does not.
			if ( parentDir.getName().equals( this.getFolderName().getName() ) &&
				  parentDir.getParentFile().getName().equals( this.getQueueManager().getRootFolder() ) ) {

					final List<File> currentDirMqscFiles = getMqscFiles(parentDir);

					// If the matching directory yields no MQSC files, the method does not return
					// true, so the walk goes on to the next sibling.
					if ( ! currentDirMqscFiles.isEmpty() ) {
						for ( final File mqscFile : currentDirMqscFiles ) {
                            logger.debug("Loading mqsc file: " + mqscFile.getAbsolutePath());
							mqscFiles.add( this.createMqscFile( mqscFile ) );
						}
						return true;
					}
			 }
		}

		// If folder, check if we need to keep navigating through folders.
		if (currentLocation.isDirectory()) {

			for (final File subLocation : currentLocation.listFiles()) {
				// Builds the path relative to the root. From "" the child "A" becomes "A", and
				// from "A" the child "B" becomes "A/B".
				final boolean gotAllFiles = this.getMqscFilesAt(mqscFiles, mqscFileRoot, "".equals( relativeLocation )
						? subLocation.getName() : relativeLocation + '/' + subLocation.getName());
				// Stopping here stops only the loop over this one directory, because this call
				// still returns false to its own caller.
				if (gotAllFiles) {
					break;
				}
			}
		}
		return false;
	}

}
