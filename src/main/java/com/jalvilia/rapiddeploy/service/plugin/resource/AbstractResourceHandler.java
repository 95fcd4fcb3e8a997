/*
 * Base class for resource plugins whose data lives in one XML file at the bound Resource's path.
 * init(Resource) links the handler and the resource both ways and resets a lazy-load flag.
 * getPluginData then reads the file once, trying JAXB before XMLDecode, and converts the object
 * into plugin data. saveResource and createResource go the other way: they convert plugin data to
 * an object and write it as XML, and saveResource skips the write when the serialized XML is
 * unchanged. Subclasses supply the domain class, simple name and the hooks that the sibling
 * resource managers call; every other init variant throws.
 */
package com.jalvilia.rapiddeploy.service.plugin.resource;

import com.jalvilia.rapiddeploy.domain.Message;
import com.jalvilia.rapiddeploy.domain.Severity;
import com.jalvilia.rapiddeploy.domain.deploy.Environment;
import com.jalvilia.rapiddeploy.domain.deploy.Project;
import com.jalvilia.rapiddeploy.domain.deploy.Server;
import com.jalvilia.rapiddeploy.domain.file.File;
import com.jalvilia.rapiddeploy.domain.plugin.IPluginResource;
import com.jalvilia.rapiddeploy.domain.plugin.PluginData;
import com.jalvilia.rapiddeploy.domain.plugin.PluginType;
import com.jalvilia.rapiddeploy.domain.xml.resource.Resource;
import com.jalvilia.rapiddeploy.exceptions.RapidDeployException;
import com.jalvilia.rapiddeploy.exceptions.ValidationException;
import com.jalvilia.rapiddeploy.exceptions.XMLToObjectException;
import com.jalvilia.rapiddeploy.service.plugin.AbstractPluginHandler;
import com.jalvilia.rapiddeploy.utilities.io.FileServices;
import com.jalvilia.rapiddeploy.utilities.xml.ObjectToXMLFileWriter;
import com.jalvilia.rapiddeploy.utilities.xml.XMLFileToObjectReader;

import jakarta.inject.Named;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.Strings;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

@Named("abstractResourceHandler")
public abstract class AbstractResourceHandler <T> extends AbstractPluginHandler<T> implements IPluginResource {
	private static final long serialVersionUID = -2155619824068831972L;
	private static final Log log = LogFactory.getLog(AbstractResourceHandler.class);
	/**
	 * Ensures getPluginData reads the file at most once per init(Resource); init sets it back to
	 * false so a newly bound resource is read again.
	 */
	private boolean pluginDataLoaded = false;

	@Override
	public void init(Environment environment) {
		throw new RuntimeException("Cannot specify an environment for resource plugins");
	}

	@Override
	public void init(Project project) {
		throw new RuntimeException("Cannot specify a project for resource plugins");
	}

	@Override
	public void init(Project project, Environment environment) {
		throw new RuntimeException("Cannot specify project and environment for resource plugins");
	}

	@Override
	public void init(Server server) {
		throw new RuntimeException("Cannot specify a server for resource plugins");
	}
	
	@Override
	public void init(Resource resource) {
		// Parent init runs first, then the resource is stored; the flag is reset last so the next
		// getPluginData reloads from the new path.
		super.init();
		setResource(resource);
		// A null resource is accepted here; only the back-reference from the resource to this
		// handler is skipped.
		if (getResource() != null) {
			getResource().setResourcePlugin(this);
		}
		pluginDataLoaded = false;
	}

	@Override
	public PluginData getPluginData() {
		if (!pluginDataLoaded) {
			// The flag is set before the lookup, so a missing file or failed parse is not retried
			// on later calls; those calls just return what the parent already holds.
			pluginDataLoaded = true;  //Only do lookup of pluginData once
		
			try {
				File resourceFile = new File(getResource().getPath());
				
				// A missing file is not an error; plugin data is left as the parent has it.
				if (resourceFile.exists()) {
					Object resource = loadResourceFile(getDomainClass(), resourceFile);
					if (resource != null) {
						PluginData pluginData = convertObjectToPluginData(resource); 
						// Only a non-null conversion replaces the stored plugin data.
						if (pluginData != null) {
							setPluginDataNoMapping(pluginData);
						}
					}
				}
			} catch (Exception e) {
				// Any failure, including the exception loadResourceFile throws for a path that is
				// not a readable regular file, is logged and swallowed so the getter still
				// returns.
				log.error(e.getMessage(), e);
			}
		}
		
		return super.getPluginData();
	}
	
	@Override
	public PluginType getPluginType() {
		return PluginType.resource;
	}
	
	/**
	 * Check if the string starts with the simple name
	 */
	@Override
	public boolean isPluginType(String resourceType) {
		// Case-sensitive prefix test: with a simple name of "Foo", "FooBar" matches but "foobar"
		// and "BarFoo" do not; a null resourceType gives false.
		if (Strings.CS.startsWith(resourceType, getSimpleName())) {
			return true;
		}
		return false;
	}

	@Override
	public PluginData convertStringToPluginData(String xmlData) {
		try {
			// Parses the XML text directly into the domain class and converts it, rethrowing the
			// checked parse failure as an unchecked RapidDeployException.
			return convertObjectToPluginData(XMLFileToObjectReader.xmlToObject(getDomainClass(), xmlData, true));
		} catch (XMLToObjectException e) {
			throw new RapidDeployException(e.getMessage(), e);
		}
	}
	
	/**
	 * Check if the plugins resource is a directory and not a regular file
	 */
	@Override
	public boolean isDirectoryResource() {
		// Returns false, so the resource is treated as a regular file, which matches the isFile
		// checks in the other methods.
		return false;
	}
	
	/**
	 * Returns the parsed object, or null when both JAXB and XMLDecode fail; a path that is not an
	 * existing readable regular file throws instead.
	 */
	private Object loadResourceFile (Class<?> clazz, File resourceFile) {
		if (resourceFile.exists() &&  resourceFile.isFile() &&  resourceFile.canRead()) {
			try {
				Object obj = XMLFileToObjectReader.xmlToObject(clazz, resourceFile);
				// A null JAXB result falls through to XMLDecode, the same way a JAXB exception
				// does.
				if (obj != null) {
					return obj;
				}
				log.debug("There was an error loading the class [" + clazz.getCanonicalName() +"] using JAXB XML");
			} catch (Exception e) {
				log.debug("There was an error loading the class [" + clazz.getCanonicalName() +"] using JAXB XML");
			}
			//If JAXB XML failed, then try and use XMLDecoding
			try {
				return XMLFileToObjectReader.XMLDecode(clazz, resourceFile);
			} catch (Exception e) {
				log.debug("There was an error loading the class [" + clazz.getCanonicalName() +"] using XMLDdecode");
			}
		} else {
			throw new RapidDeployException("There was an error loading the resource " + getPluginName() + 
			" file from path [" + getResource().getPath() + "].  The " + getPluginName() +
			" resource must be a readable file on the filesystem.  Please check the resource path.");
		}
		return null;
	}
	
	/**
	 * In create mode the object is always written and true is returned. Otherwise the file is
	 * reloaded as the object's class and both sides are compared as serialized XML: the method
	 * returns false when the file cannot be parsed or is unchanged, and true after writing a
	 * difference. The path must already be an existing readable regular file, or it throws.
	 */
	protected boolean saveToResourcePath(boolean isCreateFileMode, Object object) {
		File file = new File(getResource().getPath());
		
		if (file.exists() &&  file.isFile() &&  file.canRead()) {
			try {
				if (isCreateFileMode) {
					ObjectToXMLFileWriter.objectToXml(object, file, true, null, true);
					return true;
				} else {
					Object fileObj = loadResourceFile(object.getClass(), file);
					
					if (fileObj == null) {
						return false;
					}
					
					// Both sides are serialized the same way, so differences that exist only in
					// the file's formatting do not count as a change.
					boolean equalXml = ObjectToXMLFileWriter.objectToXml(object, true).equals(ObjectToXMLFileWriter.objectToXml(fileObj, true));
					
					if (equalXml) {
						return false;
					}
					
					ObjectToXMLFileWriter.objectToXml(object, file, true, null, true);
					return true;
				}
			} catch (Exception e) {
				// Any parse, serialize or write failure in either mode is wrapped in
				// RapidDeployException.
				throw new RapidDeployException("There was an error saving the [" + object.getClass().getCanonicalName() +"] using JAXB XML", e);
			}
		} else {
			throw new RapidDeployException("There was an error saving resource " + getPluginName() + 
			" file from path [" + getResource().getPath() + "].  The " + getPluginName() +
			" resource must be a readable file on the filesystem.  Please check the resource path.");
		}
	}
	
	@Override
	public List<Message> saveResource() throws ValidationException {
		List<Message> msgs = new ArrayList<Message>();
		// getPluginData may trigger the one-time file load before conversion.
		Object resource = convertPluginDataToObject(getPluginData());
		
		if (resource == null) {
			msgs.add(new Message(Severity.ERROR, "Save Resource", "Failed to convert the resource " + getPluginName() + " data."));
		} else if (saveToResourcePath(false, resource)) {
			msgs.add(new Message(Severity.INFO, "Saved Resource", "Successfully saved the file resource " + getPluginName() + "."));
		} else {
			msgs.add(new Message(Severity.INFO, "Saved Resource", "No file changes found in resource " + getPluginName() + "."));
		}

		return msgs;
	}

	@Override
	public List<Message> deleteResource() {
		List<Message> msgs = new ArrayList<Message>();
		File resourceFile = new File(getResource().getPath());
		File resourceBkpDir = new File (FilenameUtils.removeExtension(getResource().getPath()));
		
		if (resourceBkpDir.exists() &&  resourceBkpDir.isDirectory() &&  resourceBkpDir.canRead()) {
			//delete directory
			FileServices.delete(resourceBkpDir, false);
		}

		// The directory above is removed even when this file check then fails and throws.
		if (resourceFile.exists() &&  resourceFile.isFile() &&  resourceFile.canRead()) {
			FileServices.delete(resourceFile);
			msgs.add(new Message(Severity.INFO, "Delete Resource", "Successfully deleted the resource [" 
					+ getResource().getName() + "] of resource type [" + getPluginName() + "]."));
			return msgs;
		}
		
		// Reached only when the path is not an existing readable regular file.
		throw new RapidDeployException("There was an error deleting the resource [" + getResource().getName() 
				+ "] of resource type [" + getPluginName() + "] at the path [" 
				+ getResource().getPath() + "].  The " + getPluginName() 
				+ " resource must be a readable file on the filesystem.  Please check the resource path.");
	}

	@Override
	public List<Message> validate() {
		List<Message> msgs = new ArrayList<Message>();
		File file = new File(getResource().getPath());
		
		// Returns an empty list for an existing readable regular file and a single ERROR
		// otherwise; a bad path never throws here.
		if (!file.exists() ||  !file.isFile() ||  !file.canRead()) {
			msgs.add(new Message(Severity.ERROR, getPluginName() + " Validation", "There is an error validating resource " + getPluginName() + 
					" file path [" + getResource().getPath() + "].  The " + getPluginName() +
					" resource must be a readable file on the filesystem and not a directory.  Please check the resource path."));
		}
		return msgs;
	}

	@Override
	public List<Message> createResource() throws ValidationException {
		List<Message> msgs = new ArrayList<Message>();
		File file = new File(getResource().getPath());

		// A directory at the path is rejected up front with the checked ValidationException,
		// unlike the unchecked errors used for other path problems.
		if (file.isDirectory()) {
			throw new ValidationException("Unable to create resource, the path ["+file.getAbsolutePath()+"] is an existing directory.  " +
					"The " + getPluginName() + " resource must be a readable file on the filesystem and not a directory.  " +
					"Please check the resource path.");
		}
		// An existing readable file is left untouched and an empty list is returned; creation
		// happens only when the file is absent, not a regular file, or unreadable.
		if (!file.exists() ||  !file.isFile() ||  !file.canRead()) {
			// getParentFile is null for a bare file name, and then no directory is created.
			if (file.getParentFile() != null) {  //Create resource directories if not exists
				try {
					FileServices.createDirectory(file.getParentFile());
				} catch (IOException e) {
					throw new RapidDeployException("Unable to create directory ["+file.getParentFile().getAbsolutePath() + "]\n" + file.getMessages().toString(), e);
				}
			}
			try {
				Object resource = convertPluginDataToObject(getPluginData());
				
				if (resource != null) {
					// The empty file must exist first because saveToResourcePath refuses a missing
					// path; create mode then writes without comparing, so its result is always
					// true unless it throws.
					FileServices.createFile(file, true, true, false, false);  //Just create the file
					saveToResourcePath(true, resource);
					msgs.add(new Message(Severity.INFO, getPluginName() + " Create Resource", "The  resource " + getPluginName() + " has been created."));
				} else {
					msgs.add(new Message(Severity.ERROR, getPluginName() + " Create Resource", "Failed to convert the resource " + getPluginName() + " data."));
				}
	
			} catch (IOException e) {
				throw new RapidDeployException("Unable to create file ["+file.getAbsolutePath() + "]\n" + file.getMessages().toString(), e);
			}
		}
		return msgs;
	}
	
	
	/**
	 * No-argument forms use the current plugin data, which may come from the file, and turn the
	 * checked ValidationException into RapidDeployException.
	 */
	@Override
	public Object convertPluginDataToObject() {
		try {
			return convertPluginDataToObject(getPluginData());
		} catch (ValidationException e) {
			throw new RapidDeployException(e);
		}
	}

	@Override
	public String convertPluginDataToString() {
		try {
			return convertPluginDataToString(getPluginData());
		} catch (ValidationException e) {
			throw new RapidDeployException(e);
		}
	}

	@Override
	public String convertPluginDataToString(PluginData pluginData) throws ValidationException {
		return ObjectToXMLFileWriter.objectToXml(convertPluginDataToObject(pluginData));
	}

	/**
	 * Hooks for subclasses; DataDictionaryManager and LibraryFileManager in this package call
	 * several of these on the handler.
	 */
	protected abstract boolean isDownloadOnTarget();
	protected abstract String getResourcePath();
	protected abstract File getResourceFile();
	protected abstract File getResourceLink();
	protected abstract String getSimpleName();
	protected abstract Class<T> getDomainClass();
	protected abstract List<Message> checkResource();
	
	/**
	 * Default empty lists; DataDictionaryManager appends these messages after a successful save or
	 * delete, so an override adds follow-up work there.
	 */
	protected List<Message> updateResource() {
		return new ArrayList<Message>();
	}
	protected List<Message> removeResource() {
		return new ArrayList<Message>();
	}
}
