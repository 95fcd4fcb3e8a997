/*
 * Lets a resource be read from a file path on the local disk, for the library, dictionary,
 * transport and cloud-provider resource formats. Settings move between the generic PluginData form
 * and a LocalFileDomain that holds the name, display name, description, version and file path. The
 * file path comes from the filePath field in the resourceSettings section. When that path is a
 * directory, both conversions append a fixed file name chosen by the resource manager for the
 * current format. checkResource then confirms that the resulting file exists and is readable, and
 * download on target is refused.
 */
package com.jalvilia.rapiddeploy.plugins.library.local;

import com.jalvilia.rapiddeploy.domain.Message;
import com.jalvilia.rapiddeploy.domain.Severity;
import com.jalvilia.rapiddeploy.domain.file.File;
import com.jalvilia.rapiddeploy.domain.plugin.DynamicField;
import com.jalvilia.rapiddeploy.domain.plugin.IPluginResource;
import com.jalvilia.rapiddeploy.domain.plugin.PluginData;
import com.jalvilia.rapiddeploy.domain.plugin.resource.ResourceManager;
import com.jalvilia.rapiddeploy.domain.plugin.template.PluginTemplateSection;
import com.jalvilia.rapiddeploy.domain.xml.resource.ResourceFormat;
import com.jalvilia.rapiddeploy.exceptions.RapidDeployException;
import com.jalvilia.rapiddeploy.exceptions.ValidationException;
import com.jalvilia.rapiddeploy.service.plugin.resource.AbstractResourceHandler;
import com.jalvilia.rapiddeploy.service.plugin.resource.DataDictionaryManager;
import com.jalvilia.rapiddeploy.service.plugin.resource.LibraryFileManager;
import com.jalvilia.rapiddeploy.service.plugin.resource.PluginDataManager;
import com.jalvilia.rapiddeploy.utilities.io.DeepCopy;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class LocalFileLibrary extends AbstractResourceHandler<LocalFileDomain> implements IPluginResource {

	private static final long serialVersionUID = 7197562506411470277L;
	
	/**
	 * The field key and section key looked up in the plugin template by both conversions.
	 */
	private static final String FILE_PATH = "filePath";
	private static final String RESOURCE_SETTINGS = "resourceSettings";
	private static final String PLUGIN_NAME = "Local File Library";

	@Override
	public String getPluginName() {
		return getSimpleName() + " (v" + getPluginVersion() + ")";
	}
	
	@Override
	public String getPluginVersion() {
		return "5.1.0";
	}
	
	@Override
	public String getIconResourceName() {
		return "image/library/file_64.png";
	}
	
	@Override
	public String getThumbnailResourceName() {
		return "image/library/file_24.png";
	}
	
	@Override
	protected Class<LocalFileDomain> getDomainClass() {
		return LocalFileDomain.class;
	}
	
	@Override
	protected String getSimpleName() {
		return PLUGIN_NAME;
	}
	
	@Override
	public PluginData convertObjectToPluginData(Object object) {
		if(object instanceof LocalFileDomain) {
			LocalFileDomain localFileDomain = (LocalFileDomain) object;
			// Works on a deep copy of the template data, so filling in values never changes the
			// shared template.
			PluginData pluginData = DeepCopy.copy(getPluginData());
			pluginData.setName(localFileDomain.getName());
	    	pluginData.setDisplayName(localFileDomain.getDisplayName());
	    	pluginData.setDescription(localFileDomain.getDescription());
	    	pluginData.setVersion(localFileDomain.getVersion());
	    	
			for(PluginTemplateSection pluginTemplateSection:pluginData.getSections()) {
	    		if(pluginTemplateSection.getSectionKey().equals(RESOURCE_SETTINGS)) {
	    			for(DynamicField dynamicField:pluginTemplateSection.getFields()) {
	    				if(dynamicField.getFieldKey().equals(FILE_PATH)) {
	    					if(StringUtils.isNotBlank(localFileDomain.getFilePath())) {
			    				File file = new File(localFileDomain.getFilePath());
			    				ResourceManager<?> resourceManager = getResourceManager();
			    				// For example, a Dictionary resource whose path /opt/rd is a
			    				// directory becomes /opt/rd/data-dictionary.xml, and a Transport
			    				// or CloudProvider resource gets plugin-data.xml instead. A
			    				// Library resource, or a path that is not a directory, is left
			    				// unchanged.
			    				if (file.isDirectory() && resourceManager instanceof DataDictionaryManager) {
			    					// The passed domain object is itself updated, so the caller
			    					// also sees the expanded path.
			    					localFileDomain.setFilePath(file.getAbsolutePath() + File.separator + "data-dictionary.xml");
								} else if(file.isDirectory() && resourceManager instanceof PluginDataManager) {
									localFileDomain.setFilePath(file.getAbsolutePath() + File.separator + "plugin-data.xml");
								}
	    					}
	    					// A blank path is still copied into the field as it stands.
	    					dynamicField.setFieldValue(localFileDomain.getFilePath());
	    				}
	    			}
	    		}
	    	}
			return pluginData;
		}
		
		// An object of any other type yields null rather than an error.
		return null;
	}

	@Override
	public Object convertPluginDataToObject(PluginData pluginData) throws ValidationException {
		// A new object is built on each call; only the four descriptive values and the file path
		// are set.
		LocalFileDomain localFileDomain = new LocalFileDomain();
		
		localFileDomain.setName(pluginData.getName());
		localFileDomain.setDisplayName(pluginData.getDisplayName());
		localFileDomain.setDescription(pluginData.getDescription());
		localFileDomain.setVersion(pluginData.getVersion());
		
		for(PluginTemplateSection pluginTemplateSection:pluginData.getSections()) {
    		if(pluginTemplateSection.getSectionKey().equals(RESOURCE_SETTINGS)) {
    			for(DynamicField dynamicField:pluginTemplateSection.getFields()) {
    				if(dynamicField.getFieldKey().equals(FILE_PATH)) {
    					if(StringUtils.isNotBlank(dynamicField.getFieldValue())) {
		    				File file = new File(dynamicField.getFieldValue());
		    				ResourceManager<?> resourceManager = getResourceManager();
		    				if (file.isDirectory() && resourceManager instanceof DataDictionaryManager) {
		    					// Also rewrites the field inside the given PluginData, so the
		    					// caller's data carries the expanded file name afterwards.
		    					dynamicField.setFieldValue(file.getAbsolutePath() + File.separator + "data-dictionary.xml");
							} else if(file.isDirectory() && resourceManager instanceof PluginDataManager) {
								dynamicField.setFieldValue(file.getAbsolutePath() + File.separator + "plugin-data.xml");
							}
    					}
	    				// Taken from the field even when blank, so a blank path is kept as it is.
	    				localFileDomain.setFilePath(dynamicField.getFieldValue());
	    			}
    			}
    		}
    	}
		
		return localFileDomain;
	}

	@Override
	public boolean isSupported(ResourceFormat resourceFormat) {
		// A null format returns false instead of throwing.
		return (resourceFormat != null && (
				resourceFormat.equals(ResourceFormat.Library) ||
				resourceFormat.equals(ResourceFormat.Dictionary) ||
				resourceFormat.equals(ResourceFormat.Transport) ||
				resourceFormat.equals(ResourceFormat.CloudProvider)
				));
	}
	
	@Override
	public ResourceManager<?> getResourceManager() {
		// A new manager is built on each call. Transport and CloudProvider share
		// PluginDataManager, and Library or any other format falls back to LibraryFileManager.
		if(getResource().getResourceFormat().equals(ResourceFormat.Dictionary)) {
			return new DataDictionaryManager(this);
		} else if(getResource().getResourceFormat().equals(ResourceFormat.Transport)) {
			return new PluginDataManager(this);
		} else if(getResource().getResourceFormat().equals(ResourceFormat.CloudProvider)) {
			return new PluginDataManager(this);
		} else {
			return new LibraryFileManager(this);
		}
	}

	@Override
	protected boolean isDownloadOnTarget() {
		// Download on target is off, matching getResourceLink, which always throws.
		return false;
	}

	@Override
	protected String getResourcePath() {
		return getDomain().getFilePath();
	}

	@Override
	protected File getResourceFile() {
		return new File(getDomain().getFilePath());
	}

	@Override
	protected File getResourceLink() {
		throw new RapidDeployException(getPluginName() + " does not support download on target feature!.");
	}
	
	@Override
	protected List<Message> checkResource() {
		List<Message> msgs = new ArrayList<Message>();
		try {
			// Produces exactly one message: an error for a missing or unreadable file, otherwise
			// an info message saying the resource is valid.
			File file = new File(getDomain().getFilePath());
			if(!file.exists()) {
				msgs.add(new Message(Severity.ERROR, getSimpleName(), "ERROR: Resource [" + file.getAbsolutePath() + "] does not exist."));
				return msgs;
			}
			if(!file.canRead()) {
				msgs.add(new Message(Severity.ERROR, getSimpleName(), "ERROR: Resource [" + file.getAbsolutePath() + "] cannot be read."));
				return msgs;
			}
			if(msgs.isEmpty()) {
				msgs.add(new Message(Severity.INFO, getSimpleName(), "INFO: Resource [" + file.getAbsolutePath() + "] is valid."));
			}
		} catch (Exception e) {
			// Any exception, including one raised while building the domain, becomes an error
			// message carrying that exception instead of propagating.
			msgs.add(new Message(Severity.ERROR, getSimpleName(), "ERROR: " + e.getMessage(), e));
		}
		return msgs;
	}
	
	@Override
	public boolean isDefaultSelected() {
		return true;
	}

	private LocalFileDomain getDomain() {
		// Rebuilt through the inherited no-argument conversion on every call; the cast assumes
		// that conversion returns this plugin's LocalFileDomain.
		return (LocalFileDomain) convertPluginDataToObject();
	}
	
	@Override
	public String toString() {
		try {
			return getSimpleName() + " [" + getDomain().getFilePath() + "]";
		} catch(Exception e) {
			// If the domain cannot be built, falls back to the default string instead of failing.
			return super.toString();
		}
	}
}
