/*
 * Finds one execution group's BAR files by walking every broker location directory recursively,
 * after the base constructor has checked that each location exists. All results go into one
 * TreeSet shared by the whole walk, so they come back in BarFile's natural order with equal
 * entries kept once.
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

/**
 * The FileSystemBarFile objects fetches the Bar Files from a file system location
 */
public class FileSystemBarFileLocation extends BarFileLocation {
	
	private static final Log logger = LogFactory.getLog(FileSystemBarFileLocation.class);

	public FileSystemBarFileLocation(Broker broker, ExecutionGroup executionGroup) {
		super(broker, executionGroup);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void assertValidBarFileLocation(File barFileLocation) {
		if (barFileLocation == null || !barFileLocation.exists()) {
			throw new RapidDeployException("Bar File location "+barFileLocation+" does not exist." );
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public SortedSet<BarFile> loadBarFiles() {
		SortedSet<BarFile> barFiles = new TreeSet<BarFile>();
		
		for (String location : this.getBroker().getBarFileLocationIndicators()) {
			logger.debug("Loading bar files for execution group: "+getExecutionGroup().getName());
			getBarFilesAt(barFiles, new File(location).getAbsolutePath(), "");
		}

		return barFiles;
	}
	
	/**
	 * Any file whose parent is named after the execution group and whose grandparent is named
	 * after the broker's root folder triggers loading every .bar and .bar.placeholder file in that
	 * parent. True means this happened; the caller then stops listing that folder so its files are
	 * not loaded again for each sibling, and returns false so the search elsewhere continues.
	 */
	private boolean getBarFilesAt(SortedSet<BarFile> barFiles, String barFileRoot, String relativeLocation) {
		
		File currentLocation = new File(barFileRoot+"/"+relativeLocation);
		if (currentLocation.isFile()) {
			File parentDir = currentLocation.getParentFile();
			if (parentDir.getName().equals(getExecutionGroup().getName()) && parentDir.getParentFile().getName().equals(getBroker().getRootFolder())) {
				List<File> currentDirBarFiles = this.getBarFiles(parentDir);
				
				if (!currentDirBarFiles.isEmpty()) {					
					for (File barFile : currentDirBarFiles) {
						logger.debug("Loading bar file: "+barFile.getAbsolutePath());
						barFiles.add(this.createBarFile(barFile));
					}
					return true;
				}
			}	
		}
		File[] subLocations = currentLocation.isDirectory() ? currentLocation.listFiles() : null;
		if (subLocations != null) {
			for (File subLocation : subLocations) {
				// Relative paths grow one level per call, e.g. BRK1, then BRK1/EG1, then
				// BRK1/EG1/a.bar, where EG1 must equal the group name and BRK1 the root folder.
				boolean gotAllFiles = getBarFilesAt(barFiles, barFileRoot, "".equals(relativeLocation) ? subLocation.getName() : relativeLocation+"/"+subLocation.getName());
				if (gotAllFiles) {
					return false;
				}
			}
			
			return false;
		}	
		
		return false;
	}

}
