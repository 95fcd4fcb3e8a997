package com.jalvilia.rapiddeploy.plugins.products.ibm.integration.location;

import com.jalvilia.rapiddeploy.domain.wmb.BarFile;
import com.jalvilia.rapiddeploy.domain.wmb.Broker;
import com.jalvilia.rapiddeploy.domain.wmb.ExecutionGroup;
import com.jalvilia.rapiddeploy.exceptions.RapidDeployException;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.SortedSet;

import org.apache.commons.io.filefilter.SuffixFileFilter;

/**
 * The BarFileLocation is the base class for the components responsible for fetching the Bar files to be deployed
 */
public abstract class BarFileLocation {

	/**
	 * Filled once during construction and never reloaded afterwards.
	 */
	private final SortedSet<BarFile> barFiles;
	private final Broker broker;
	private final ExecutionGroup executionGroup;
	
	/**
	 * BarFileLocation constructor
	 * 
	 * @param broker the broker for which the Bar Files need to be fetched
	 * @param executionGroup the execution group Bar files need to be fetched for
	 */
	public BarFileLocation(Broker broker, ExecutionGroup executionGroup) {
		// Every location is checked before any field is set, so one invalid location aborts
		// construction.
		for (String barFileLocation : broker.getBarFileLocationIndicators()) {
			this.assertValidBarFileLocation(new File(barFileLocation));
		}
		// These fields must be set before loadBarFiles runs, because subclasses read them through
		// getBroker and getExecutionGroup.
		this.broker=broker;
		this.executionGroup= executionGroup;
		// loadBarFiles is called from the base constructor, so subclass fields initialised in
		// their own constructors are not yet set here.
		barFiles = loadBarFiles();
	}

	/**
	 * This method implements the logic to load the Bar files and return the corresponding BarFile objects representing the Bar Files to deploy
	 * 
	 * @return the Bar Files to deploy
	 */
	public abstract SortedSet<BarFile> loadBarFiles();
	
	/**
	 * This method throws a exception if the file path passed in parameter is not valid
	 * 
	 * @param barFileLocation the location to test
	 */
	public abstract void assertValidBarFileLocation(File barFileLocation);

	/**
	 * 
	 * @return the broker for which the Bar files need to be fetched
	 */
	public Broker getBroker() {
		return broker;
	}

	/**
	 * 
	 * @return the execution group for which the Bar Files need to be fetched
	 */
	public ExecutionGroup getExecutionGroup() {
		return executionGroup;
	}

	/**
	 * 
	 * @return the Bar files to deploy for the execution group in parameter
	 */
	public SortedSet<BarFile> getBarFiles() {
		return barFiles;
	}	
	
	/**
	 * Return the Bar Files and Bar Place Holder Files at a given location
	 * 
	 * @param directory the directory the method needs to look into
	 * @return the Bar Files (and Bar Place Holder Files) at that location
	 */
	public List<File> getBarFiles(File directory) {
		List<File> files = new ArrayList<File>();
		// list returns null when the directory cannot be read or is not a directory; that case
		// yields no entries instead of failing.
		String[] barFiles = directory.list(new SuffixFileFilter(".bar"));
		if (barFiles != null && barFiles.length > 0) {
			for (int i = 0; i < barFiles.length; i++) {
				files.add(new File(directory.getAbsolutePath() + File.separator + barFiles[i]));
			}
		}

		// Placeholders are listed after the real bar files, and a name like "a.bar.placeholder"
		// does not end in ".bar", so no file is added twice.
		String[] barPlaceHolderFiles = directory.list(new SuffixFileFilter(".bar.placeholder"));
		if (barPlaceHolderFiles != null && barPlaceHolderFiles.length > 0) {
			for (int i = 0; i < barPlaceHolderFiles.length; i++) {
				files.add(new File(directory.getAbsolutePath() + File.separator + barPlaceHolderFiles[i]));
			}
		}
		return files;
	}
	
	/**
	 * Returns the Bar File object from the bar File located at the location in parameter.
	 * 
	 * @param barFile the Bar File to load
	 * @throws RapidDeployException whenever something wrong happened with the Bar file
	 * @return the loaded BarFile object
	 */
	public BarFile createBarFile(File barFile) {
		try {
			return new BarFile(barFile, this.broker, this.executionGroup);
		} catch (RapidDeployException e) {
			// Wraps the failure with the bar file name prepended to the message.
			throw new RapidDeployException("Error in BAR file " + barFile.getName()+": "+e.getMessage(), e);
		}
	}
	
}
