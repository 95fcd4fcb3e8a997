/*
 * Finds .bar files on the local file system for one broker and execution group pair. loadBarFiles
 * walks each location the broker lists. For each location, getBarFilesAt recurses until it meets a
 * file whose parent directory is named after the execution group and whose grandparent is named
 * after the broker's root folder. It then adds every bar file in that directory to one shared
 * sorted set.
 */
package com.jalvilia.rapiddeploy.plugins.products.ibm.integration.location;

import com.jalvilia.rapiddeploy.domain.wmb.BarFile;
import com.jalvilia.rapiddeploy.domain.wmb.Broker;
import com.jalvilia.rapiddeploy.domain.wmb.ExecutionGroup;
import com.jalvilia.rapiddeploy.exceptions.RapidDeployException;

import java.io.File;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class FileSystemBarFileLocation extends BarFileLocation {

	private static final Log logger = LogFactory.getLog(FileSystemBarFileLocation.class);

	public FileSystemBarFileLocation(Broker broker, ExecutionGroup executionGroup) {
		super(broker, executionGroup);
	}

	@Override
	public void assertValidBarFileLocation(File barFileLocation) {
		// A null argument fails the same way as a missing path, and its message then reads null.
		if ((barFileLocation == null) || !barFileLocation.exists()) {
			throw new RapidDeployException("Bar File location " + barFileLocation + " does not exist.");
		}
	}

	@Override
	public SortedSet<BarFile> loadBarFiles() {
		// One set gathers results from all locations, so its ordering also drops any files that
		// compare equal.
		SortedSet<BarFile> barFiles = new TreeSet<>();
		for (String location : this.getBroker().getBarFileLocationIndicators()) {
			logger.debug("Loading bar files for execution group: " + this.getExecutionGroup().getName());
			this.getBarFilesAt(barFiles, new File(location).getAbsolutePath(), "");
		}
		return barFiles;
	}

	private boolean getBarFilesAt(SortedSet<BarFile> barFiles, String barFileRoot, String relativeLocation) {
		File currentLocation = new File(barFileRoot + "/" + relativeLocation);

		// This will load all .bar files for the appropriate Broker Directory
		// & Execution Group Directory pattern
		if (currentLocation.isFile()) {
			File parentDir = currentLocation.getParentFile();
			if (parentDir.getName().equals(this.getExecutionGroup().getName())
					&& parentDir.getParentFile().getName().equals(this.getBroker().getRootFolder())) {
				List<File> currentDirBarFiles = getBarFiles(parentDir);
				if (!currentDirBarFiles.isEmpty()) {
					for (File barFile : currentDirBarFiles) {
						logger.debug("Loading bar file: " + barFile.getAbsolutePath());
						barFiles.add(this.createBarFile(barFile));
					}
					// True tells the caller that this directory is finished: for BrokerRoot/EG1
					// holding a.bar and b.bar, visiting a.bar loads both, and b.bar is never
					// visited.
					return true;
				}
			}
		}

		File[] subLocations = currentLocation.isDirectory() ? currentLocation.listFiles() : null;
		if (subLocations != null) {
			// listFiles() returns null when the directory cannot be read, in which case it is
			// skipped.
			for (File subLocation : subLocations) {
				boolean gotAllFiles = this.getBarFilesAt(barFiles, barFileRoot,
						"".equals(relativeLocation) ? subLocation.getName()
								: relativeLocation + '/' + subLocation.getName());
				if (gotAllFiles) {
					// After one match this stops scanning siblings but reports false upward, so
					// the walk still covers the grandparent's other directories.
					return false;
				}
			}
		}

		return false;
	}

}
