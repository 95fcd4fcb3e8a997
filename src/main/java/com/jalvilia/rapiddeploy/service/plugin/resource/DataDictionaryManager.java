/*
 * Manages a data dictionary resource on behalf of a resource handler, working out the dictionary
 * file from the handler's resource file. When that file is a directory, the dictionary is the
 * data-dictionary.xml inside it; otherwise it is the file itself. read loads the dictionary only
 * when it is non-empty, and check confirms existence, readability and that each entry key is
 * wrapped in configured delimiters. save writes a DataDictionary to the handler's resource path
 * and then runs the handler's updateResource hook; delete removes the file and runs
 * removeResource. In check, save and delete, failures come back as ERROR messages rather than
 * being thrown.
 */
package com.jalvilia.rapiddeploy.service.plugin.resource;

import com.jalvilia.rapiddeploy.domain.Message;
import com.jalvilia.rapiddeploy.domain.Severity;
import com.jalvilia.rapiddeploy.domain.plugin.resource.ResourceManager;
import com.jalvilia.rapiddeploy.domain.xml.dictionary.DataDictionary;
import com.jalvilia.rapiddeploy.domain.xml.dictionary.DictionaryEntry;
import com.jalvilia.rapiddeploy.domain.xml.resource.ResourceFormat;
import com.jalvilia.rapiddeploy.exceptions.RapidDeployException;
import com.jalvilia.rapiddeploy.utilities.config.PropertyCache;
import com.jalvilia.rapiddeploy.utilities.io.FileServices;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Strings;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DataDictionaryManager implements ResourceManager<DataDictionary> {
	
	public static final String DEFAULT_FILENAME = "data-dictionary.xml";
	
	private static final Log log = LogFactory.getLog(DataDictionaryManager.class);
	/**
	 * The constructor rejects null, so each method can call the handler without a null check.
	 */
	private final AbstractResourceHandler<?> resourceHandler;

	public DataDictionaryManager(AbstractResourceHandler<?> resourceHandler) {
		if (resourceHandler == null) {
			throw new IllegalArgumentException("resourceHandler is EMPTY!");
		}
		this.resourceHandler = resourceHandler;
	}

	@Override
	public File getFile() {
		return getDictionaryFile(resourceHandler.getResourceFile());
	}

	@Override
	public DataDictionary read() {
		File dictionaryFile = getDictionaryFile(resourceHandler.getResourceFile());
		
		// Returns null when there is no file, when it is missing, or when it has zero length, so
		// callers must handle null.
		if (dictionaryFile != null && dictionaryFile.exists() && dictionaryFile.length() > 0) {
			return DataDictionary.load(dictionaryFile.getAbsolutePath());
		}
		
		return null;
	}

	@Override
	public boolean canCheck() {
		return true;
	}
	
	@Override
	public List<Message> check() {
		List<Message> msgs = new ArrayList<Message>();
		String summary = "Check " + resourceHandler.getSimpleName();
		
		try {
			File resourceFile = resourceHandler.getResourceFile();
			
			// Each failed precondition returns a single ERROR message at once, without the checks
			// that follow.
			if (resourceFile == null || !resourceFile.exists()) {
				msgs.add(new Message(Severity.ERROR, summary, "ERROR: Resource [" + (resourceFile != null ? resourceFile.getAbsolutePath() : null) + "] does not exist."));
				return msgs;
			} else if (!resourceFile.canRead()) {
				msgs.add(new Message(Severity.ERROR, summary, "ERROR: Resource [" + resourceFile.getAbsolutePath() + "] cannot be read."));
				return msgs;
			}
			
			File dictionaryFile = getDictionaryFile(resourceFile);
			
			if (!dictionaryFile.exists()) {
				msgs.add(new Message(Severity.ERROR, summary, "ERROR: Data Dictionary Resource [" + dictionaryFile.getAbsolutePath() + "] does not exist."));
				return msgs;
			} else if (!dictionaryFile.canRead()) {
				msgs.add(new Message(Severity.ERROR, summary, "ERROR: Data Dictionary Resource [" + dictionaryFile.getAbsolutePath() + "] cannot be read."));
				return msgs;
			} else if (dictionaryFile.length() == 0) {
				msgs.add(new Message(Severity.ERROR, summary, "ERROR: Data Dictionary Resource [" + dictionaryFile.getAbsolutePath() + "] is EMPTY."));
				return msgs;
			}
			
			DataDictionary dictionary = DataDictionary.load(resourceFile.getAbsolutePath());
			String startDelimiter = PropertyCache.getProperty("data.dictionary.delim.start");
			String endDelimiter = PropertyCache.getProperty("data.dictionary.delim.end");
			
			// One ERROR is added per bad key, so three malformed keys produce three identical
			// messages; keys are compared case-sensitively against the delimiters from
			// PropertyCache.
			for (DictionaryEntry entry : dictionary.getEntries()) {
				if (!Strings.CS.startsWith(entry.getKey(), startDelimiter) || !Strings.CS.endsWith(entry.getKey(), endDelimiter)) {  //Verify the format of each dictionary entry
					msgs.add(new Message(Severity.ERROR, ResourceFormat.Dictionary.getLabel() + " can be loaded but it has invalid entry keys!"));
				}
			}
			
			// The INFO line appears only when no key failed.
			if (msgs.isEmpty()) {
				msgs.add(new Message(Severity.INFO, summary, "INFO: Resource [" + dictionaryFile.getAbsolutePath() + "] is valid."));
			}
			
		} catch (RapidDeployException e) {
			msgs.add(new Message(Severity.ERROR, summary, "ERROR: " + e.getMessage()));
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			msgs.add(new Message(Severity.ERROR, summary, "ERROR: " + e.getMessage()));
		}
		
		return msgs;
	}

	@Override
	public boolean canEdit() {
		return true;
	}
	
	@Override
	public List<Message> save(DataDictionary data) {
		List<Message> msgs = new ArrayList<Message>();
		String summary = "Save " + resourceHandler.getSimpleName();
		
		try {
			// Uses the handler's raw path string rather than getResourceFile, so a blank path
			// stops with one ERROR before anything is touched.
			String resourcePath = resourceHandler.getResourcePath();
			
			if (StringUtils.isBlank(resourcePath)) {
				msgs.add(new Message(Severity.ERROR, summary, "ERROR: Resource data file path is not set!"));
				return msgs;
			}
			
			File resourceFile = new File(resourcePath);
			
			// When the path is an existing directory, mkdirs has nothing to create and the exists
			// check below passes.
			if (resourceFile.isDirectory()) {
				resourceFile.mkdirs();
				if (!resourceFile.exists()) {
					msgs.add(new Message(Severity.ERROR, summary, "ERROR: Resource data file [" + resourceFile.getAbsolutePath() + "] does not exist!"));
					return msgs;
				}
			} else {
				// For a file path, parent directories are created first; a bare name with a null
				// parent skips this step.
				if (resourceFile.getParentFile() != null) {
					resourceFile.getParentFile().mkdirs();
					if (!resourceFile.getParentFile().exists()) {
						msgs.add(new Message(Severity.ERROR, summary, "ERROR: Resource data path [" + resourceFile.getParentFile().getAbsolutePath() + "] does not exist!"));
						return msgs;
					}
				}
				
				// A file that does not exist yet is allowed; only an existing file that cannot be
				// written is rejected.
				if (resourceFile.exists() && !resourceFile.canWrite()) {
					msgs.add(new Message(Severity.ERROR, summary, "ERROR: Resource data file [" + resourceFile.getAbsolutePath() + "] cannot be written!"));
					return msgs;
				}
			}
			
			// The data object is pointed at the absolute path before writing, replacing whatever
			// path it carried in.
			data.setPathName(resourceFile.getAbsolutePath());
			data.writeFile();
			msgs.add(new Message(Severity.INFO, summary, "INFO: Resource [" + data.getFilePath() + "] was succesfully updated."));
			// Handler follow-up messages are appended only after writeFile has returned without an
			// exception.
			msgs.addAll(resourceHandler.updateResource());
			
		} catch (RapidDeployException e) {
			msgs.add(new Message(Severity.ERROR, summary, "ERROR: " + e.getMessage()));
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			msgs.add(new Message(Severity.ERROR, summary, "ERROR: " + e.getMessage()));
		}
		
		return msgs;
	}

	@Override
	public boolean canDelete() {
		return true;
	}
	
	@Override
	public List<Message> delete() {
		List<Message> msgs = new ArrayList<Message>();
		String summary = "Delete " + resourceHandler.getSimpleName();
		
		try {
			String resourcePath = resourceHandler.getResourcePath();
			
			if (StringUtils.isBlank(resourcePath)) {
				msgs.add(new Message(Severity.WARNING, summary, "WARN: Nothing to delete, resource data file path is not set."));
				return msgs;
			}
			
			File resourceFile = new File(resourcePath);
			// The file to delete is the path that DataDictionary reports for the resource path,
			// not the resource path itself.
			DataDictionary dictionary = new DataDictionary(resourceFile.getAbsolutePath());
			File dictionaryFile = new File(dictionary.getFilePath());
			
			// If that file is absent, nothing is deleted, removeResource is not called and an
			// empty list is returned.
			if (dictionaryFile.exists()) {
				FileServices.delete(dictionaryFile);
				msgs.add(new Message(Severity.INFO, summary, "INFO: Resource Data [" + resourceFile.getAbsolutePath() + "] was succesfully deleted."));
				msgs.addAll(resourceHandler.removeResource());
			}
			
		} catch (RapidDeployException e) {
			msgs.add(new Message(Severity.ERROR, summary, "ERROR: " + e.getMessage()));
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			msgs.add(new Message(Severity.ERROR, summary, "ERROR: " + e.getMessage()));
		}
		
		return msgs;
	}
	
	private File getDictionaryFile(File resourceFile) {
		// For example, a resource directory /data/dict resolves to /data/dict/data-dictionary.xml,
		// while a regular or missing path, or null, is returned unchanged.
		File dictionaryFile = resourceFile != null && resourceFile.isDirectory() ? new File(resourceFile.getAbsolutePath() + File.separator + DEFAULT_FILENAME) : resourceFile; 
		return dictionaryFile;
	}

}
