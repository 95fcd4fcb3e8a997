/*
 * Converts RemoteDirectoryDomain settings into the plugin's form data and back, and supplies the
 * inherited resource handler with the remote directory, either as a freshly downloaded local copy
 * or as a small link file. Each method reads the settings through getDomain, which casts the
 * result of the inherited no-argument convertPluginDataToObject. The named server is loaded
 * through the Spring "serverService" bean, and TransportHandlerFactory supplies its transport.
 * Every transport call goes to the first hostname returned for that server. checkResource reports
 * each outcome as a single message, whereas getResourceFile and getResourceLink throw
 * RapidDeployException.
 */
package com.jalvilia.rapiddeploy.plugins.library.remote.transport.directory;

import com.jalvilia.rapiddeploy.domain.Message;
import com.jalvilia.rapiddeploy.domain.Severity;
import com.jalvilia.rapiddeploy.domain.deploy.Server;
import com.jalvilia.rapiddeploy.domain.file.File;
import com.jalvilia.rapiddeploy.domain.link.IResourceLink;
import com.jalvilia.rapiddeploy.domain.plugin.DynamicField;
import com.jalvilia.rapiddeploy.domain.plugin.IPluginResource;
import com.jalvilia.rapiddeploy.domain.plugin.IPluginTransport;
import com.jalvilia.rapiddeploy.domain.plugin.PluginData;
import com.jalvilia.rapiddeploy.domain.plugin.resource.ResourceManager;
import com.jalvilia.rapiddeploy.domain.plugin.template.PluginTemplateSection;
import com.jalvilia.rapiddeploy.domain.xml.resource.ResourceFormat;
import com.jalvilia.rapiddeploy.exceptions.RapidDeployException;
import com.jalvilia.rapiddeploy.exceptions.ValidationException;
import com.jalvilia.rapiddeploy.service.admin.ServerService;
import com.jalvilia.rapiddeploy.service.plugin.hostname.ServerHostnameHelper;
import com.jalvilia.rapiddeploy.service.plugin.resource.AbstractResourceHandler;
import com.jalvilia.rapiddeploy.service.plugin.resource.LibraryFileManager;
import com.jalvilia.rapiddeploy.service.plugin.transport.TransportHandlerFactory;
import com.jalvilia.rapiddeploy.utilities.io.DeepCopy;
import com.jalvilia.rapiddeploy.utilities.io.FileServices;
import com.jalvilia.rapiddeploy.utilities.os.OsUtils;
import com.jalvilia.rapiddeploy.utilities.spring.AppContext;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.dao.EmptyResultDataAccessException;

/**
 * Library Remote Directory
 *
 * if downloadOnTarget is unchecked: 
 *    The Remote Directory is first downloaded on the deploy server and then deployed on the target.
 * if downloadOnTarget is checked: 
 *    The Remote Directory is sent as a link and downloaded directly on the target.
 *
 */
@SuppressWarnings("rawtypes")
public class RemoteDirectoryLibrary extends AbstractResourceHandler<RemoteDirectoryDomain> implements IPluginResource {
	private static final long serialVersionUID = 7197562506411470277L;
	private static final Log log = LogFactory.getLog(RemoteDirectoryLibrary.class);

    /**
     * These keys are matched against the fields of the section keyed RESOURCE_SETTINGS. Each key
     * equals the name of the RemoteDirectoryDomain property it fills.
     */
    private static final String REMOTE_SERVER_DISPLAYNAME = "remoteServerDisplayname";
    private static final String REMOTE_DIRECTORY_PATH = "remoteDirectoryPath";
    private static final String REMOTE_FILES_INCLUDES = "remoteFilesIncludes";
    private static final String REMOTE_FILES_EXCLUDES = "remoteFilesExcludes";
    private static final String DOWNLOAD_DIRECTORY = "downloadDirectory";
    private static final String RESOURCE_SETTINGS = "resourceSettings";
    private static final String DOWNLOAD_ON_TARGET = "downloadOnTarget";
    /**
     * getSimpleName returns this name, which appears in every check message and in getPluginName.
     */
    private static final String PLUGIN_NAME = "Remote Directory Library";
    
    /**
     * Caches the server display names. getServerNames fills it on first use, and the code shown
     * never resets it, so an instance keeps the list it first loaded.
     */
    private List<String> serverNames = null;


  	/**
  	 * The result reads like "Remote Directory Library (v5.1.0)".
  	 */
  	public String getPluginName() 	{
  		return getSimpleName() + " (v" + getPluginVersion() + ")";
  	}

  	public String getPluginVersion() 	{
  		return "5.1.0";
  	}

  	public String getIconResourceName() {
  		return "image/library/remote_64.png";
  	}

  	public String getThumbnailResourceName() {
  		return "image/library/remote_24.png";
  	}

  	@Override
      protected Class<RemoteDirectoryDomain> getDomainClass() {
      	return RemoteDirectoryDomain.class;
      }
	  
	@Override
	protected String getSimpleName() {
		return PLUGIN_NAME;
	}
	
	
	/**
	 * Returns null for any object that is not a RemoteDirectoryDomain. Otherwise it fills the
	 * object returned by DeepCopy.copy of the template data with the domain's values.
	 */
	@Override
	public PluginData convertObjectToPluginData(Object object) {
		RemoteDirectoryDomain remoteDirectoryDomain;
		if ((object instanceof RemoteDirectoryDomain)) {
			remoteDirectoryDomain = (RemoteDirectoryDomain) object;
		} else {
			return null;
		}

		PluginData pluginData = DeepCopy.copy(getPluginData());
		pluginData.setName(remoteDirectoryDomain.getName());
		pluginData.setDisplayName(remoteDirectoryDomain.getDisplayName());
		pluginData.setDescription(remoteDirectoryDomain.getDescription());
		pluginData.setVersion(remoteDirectoryDomain.getVersion());
	
    	for(PluginTemplateSection pluginTemplateSection : pluginData.getSections()) {
    		if(pluginTemplateSection.getSectionKey().equals(RESOURCE_SETTINGS)) {
    			for(DynamicField dynamicField : pluginTemplateSection.getFields()) {
    	           	if(dynamicField.getFieldKey().equals(REMOTE_SERVER_DISPLAYNAME)) {
    	        		// Builds the server choice list by putting a comma before each name. For
    	        		// example, the servers A and B give ",A,B", and an empty list gives "".
    	        		StringBuilder lstServerNames = new StringBuilder();
    	        		for (String serverName:getServerNames()) {
    	        			lstServerNames.append(",").append(serverName);
    					}
    	        		dynamicField.setListOfChoices(lstServerNames.toString());
    	        		dynamicField.setFieldValue(remoteDirectoryDomain.getRemoteServerDisplayname());
    	        	}
    	 		  	if(dynamicField.getFieldKey().equals(REMOTE_DIRECTORY_PATH)) {
    	 		  		dynamicField.setFieldValue(remoteDirectoryDomain.getRemoteDirectoryPath());
    	 		  	}
    	 		  	if(dynamicField.getFieldKey().equals(REMOTE_FILES_INCLUDES)) {
    	 		  		dynamicField.setFieldValue(remoteDirectoryDomain.getRemoteFilesIncludes());
    	 		  	}
    	 		  	if(dynamicField.getFieldKey().equals(REMOTE_FILES_EXCLUDES)) {
    	 		  		dynamicField.setFieldValue(remoteDirectoryDomain.getRemoteFilesExcludes());
    	 		  	}
    	 		  	if(dynamicField.getFieldKey().equals(DOWNLOAD_DIRECTORY)) {
    	 		  		dynamicField.setFieldValue(remoteDirectoryDomain.getDownloadDirectory());
    	 		  	}
    	 		  	if(dynamicField.getFieldKey().equals(DOWNLOAD_ON_TARGET)) {
    	 		  		// A null flag is written to the form as "false", so the field always holds
    	 		  		// "true" or "false".
    	 		  		dynamicField.setFieldValue(remoteDirectoryDomain.getDownloadOnTarget()!=null?remoteDirectoryDomain.getDownloadOnTarget().toString():Boolean.FALSE.toString());
    	 		  	}
    			}
    		}
    	}
    	
		return pluginData;
	}
	
	@Override
	public Object convertPluginDataToObject(PluginData pluginData) throws ValidationException {
		RemoteDirectoryDomain oRemoteDirectoryDomain = new RemoteDirectoryDomain();
		oRemoteDirectoryDomain.setName(pluginData.getName());
		oRemoteDirectoryDomain.setDisplayName(pluginData.getDisplayName());
		oRemoteDirectoryDomain.setDescription(pluginData.getDescription());
		oRemoteDirectoryDomain.setVersion(pluginData.getVersion());
		
    	for(PluginTemplateSection pluginTemplateSection : pluginData.getSections()) {
    		if(pluginTemplateSection.getSectionKey().equals(RESOURCE_SETTINGS)) {
    			for(DynamicField dynamicField : pluginTemplateSection.getFields()) {
    	           	if(dynamicField.getFieldKey().equals(REMOTE_SERVER_DISPLAYNAME)) {
    	           		oRemoteDirectoryDomain.setRemoteServerDisplayname(dynamicField.getFieldValue());
    	        	}
    	 		  	if(dynamicField.getFieldKey().equals(REMOTE_DIRECTORY_PATH)) {
    	 		  		oRemoteDirectoryDomain.setRemoteDirectoryPath(dynamicField.getFieldValue());
    	 		  	}
    	 		  	if(dynamicField.getFieldKey().equals(REMOTE_FILES_INCLUDES)) {
    	 		  		oRemoteDirectoryDomain.setRemoteFilesIncludes(dynamicField.getFieldValue());
    	 		  	}
    	 		  	if(dynamicField.getFieldKey().equals(REMOTE_FILES_EXCLUDES)) {
    	 		  		oRemoteDirectoryDomain.setRemoteFilesExcludes(dynamicField.getFieldValue());
    	 		  	}
    	 		  	if(dynamicField.getFieldKey().equals(DOWNLOAD_DIRECTORY)) {
    	 		  		oRemoteDirectoryDomain.setDownloadDirectory(dynamicField.getFieldValue());
    	 		  	}
    	 		  	if(dynamicField.getFieldKey().equals(DOWNLOAD_ON_TARGET)) {
    	 		  		// Boolean.valueOf yields true only for "true" in any letter case. A null
    	 		  		// value or any other text gives false.
    	 		  		oRemoteDirectoryDomain.setDownloadOnTarget(Boolean.valueOf(dynamicField.getFieldValue()));
    	 		  	}
    			}
    		}
    	}
		return oRemoteDirectoryDomain;
	}


	@Override
	public boolean isSupported(ResourceFormat resourceFormat) {
  		// The null check comes first so that a missing format returns false instead of failing.
  		// Only the Library format is supported.
  		return (resourceFormat != null && resourceFormat.equals(ResourceFormat.Library));
	}


	@Override
	public ResourceManager<?> getResourceManager() {
		// Each call returns a new LibraryFileManager bound to this handler.
		return new LibraryFileManager(this);
	}


	@Override
	protected boolean isDownloadOnTarget() {
		// BooleanUtils.isTrue maps a null flag to false.
		return BooleanUtils.isTrue(getDomain().getDownloadOnTarget());
	}


	@Override
	protected String getResourcePath() {
		RemoteDirectoryDomain oRemoteDirectoryDomain = getDomain();
		// The result is the download directory plus the last segment of the remote path. For
		// example, "/data/dl" and "/opt/app/conf" give "/data/dl/conf". A remote path that ends in
		// a separator has an empty last segment.
		return oRemoteDirectoryDomain.getDownloadDirectory() + File.separator + FilenameUtils.getName(oRemoteDirectoryDomain.getRemoteDirectoryPath());
	}


	@Override
	protected File getResourceFile() {
		RemoteDirectoryDomain oRemoteDirectoryDomain = getDomain();
		try {
			// With no server named, the method returns null and downloads nothing.
			if(StringUtils.isBlank(oRemoteDirectoryDomain.getRemoteServerDisplayname())) {
				return null;
			}
			Server server = getServerService().loadServerByDisplayname(oRemoteDirectoryDomain.getRemoteServerDisplayname(), true, false);
	        IPluginTransport pluginTransport = TransportHandlerFactory.getTransportImpl(server);
			
	        // download the remote directory
	        File downloadDirectory = new File(oRemoteDirectoryDomain.getDownloadDirectory() + File.separator + FilenameUtils.getName(oRemoteDirectoryDomain.getRemoteDirectoryPath()));
			// Any earlier copy is deleted before mkdirs recreates the directory, so files from a
			// previous download do not mix with the new ones.
			if(downloadDirectory.exists()) {
				FileServices.delete(downloadDirectory, false);
			}
			downloadDirectory.mkdirs();
			// The download uses the first hostname; an empty hostname list makes get(0) throw,
			// which the general catch below reports.
			pluginTransport.download(ServerHostnameHelper.getHostnames(server, true).get(0), oRemoteDirectoryDomain.getRemoteDirectoryPath(), downloadDirectory.getAbsolutePath(), true, true, oRemoteDirectoryDomain.getRemoteFilesIncludes(), oRemoteDirectoryDomain.getRemoteFilesExcludes(), null);

			return downloadDirectory;
	    } catch(EmptyResultDataAccessException e) {
		      throw new RapidDeployException("Server [" + oRemoteDirectoryDomain.getRemoteServerDisplayname() + "] not found.", e);
	    } catch(Exception e) {
	        // The message includes only the root cause's text, taken through ExceptionUtils.
	        throw new RapidDeployException("The remote directory: [" + oRemoteDirectoryDomain.getRemoteDirectoryPath() + "] could not be downloaded. [" + ExceptionUtils.getRootCauseMessage(e) + "].");
	    }
	}


	@Override
	protected File getResourceLink() {
		try {
	        RemoteDirectoryDomain oRemoteDirectoryDomain = getDomain();
	    	Server server = getServerService().loadServerByDisplayname(oRemoteDirectoryDomain.getRemoteServerDisplayname(), true, false);
	    	
	        IPluginTransport pluginTransport = TransportHandlerFactory.getTransportImpl(server);
	        File resourceLink = new File(OsUtils.getTmpDir() + File.separator + FilenameUtils.getName(oRemoteDirectoryDomain.getRemoteDirectoryPath())  + ".rdlnk");
	    	IResourceLink oResourceLink = pluginTransport.createDirResourceLink(ServerHostnameHelper.getHostnames(server, true).get(0), oRemoteDirectoryDomain.getRemoteDirectoryPath(), oRemoteDirectoryDomain.getRemoteFilesIncludes(), oRemoteDirectoryDomain.getRemoteFilesExcludes());

	        FileServices.writeObject(resourceLink, oResourceLink);
	    	return resourceLink;
		} catch(RapidDeployException e) {
			throw e;
		} catch(Exception e) {
			throw new RapidDeployException(e.getMessage(), e);
		}
	}



	@Override
	protected List<Message> checkResource() {		
		List<Message> msgs = new ArrayList<Message>();
		
		try {
			RemoteDirectoryDomain oRemoteDirectoryDomain = getDomain();
	        File downloadDirectory = new File(oRemoteDirectoryDomain.getDownloadDirectory());
	        // A download directory that does not exist yet passes this check, because only an
	        // existing, unwritable directory is an error.
	        if(downloadDirectory.exists() && !downloadDirectory.canWrite()) {
	        	msgs.add(new Message(Severity.ERROR, getSimpleName(), "ERROR: Download directory [" + downloadDirectory.getAbsolutePath() + "] cannot be written."));
				return msgs;
	        }

			try {
				Server server = getServerService().loadServerByDisplayname(oRemoteDirectoryDomain.getRemoteServerDisplayname(), true, false);
				IPluginTransport pluginTransport = TransportHandlerFactory.getTransportImpl(server);
				
				try {
					List<String> lstFiles = pluginTransport.listFiles(ServerHostnameHelper.getHostnames(server, true).get(0), oRemoteDirectoryDomain.getRemoteDirectoryPath(), oRemoteDirectoryDomain.getRemoteFilesIncludes(), oRemoteDirectoryDomain.getRemoteFilesExcludes());
					// An empty or null listing still counts as a valid path, but yields a warning
					// instead of info.
					if(CollectionUtils.isEmpty(lstFiles)) {
						msgs.add(new Message(Severity.WARNING, getSimpleName(), "WARN: Remote Directory Resource [" + oRemoteDirectoryDomain.getRemoteDirectoryPath() + "] is valid but there is no files."));
						return msgs;
					} else {
						msgs.add(new Message(Severity.INFO, getSimpleName(), "INFO: Remote Directory Resource [" + oRemoteDirectoryDomain.getRemoteDirectoryPath() + "] is valid."));
						return msgs;
					}
					
				} catch (Exception e) {
					msgs.add(new Message(Severity.ERROR, getSimpleName(), "ERROR: Remote Directory Resource [" + oRemoteDirectoryDomain.getRemoteDirectoryPath() + "] not found."));
					return msgs;
				}
					
			} catch(EmptyResultDataAccessException e) {
				msgs.add(new Message(Severity.ERROR, getSimpleName(), "ERROR: Server [" + oRemoteDirectoryDomain.getRemoteServerDisplayname() + "] not found."));
				return msgs;
			}
		} catch(Exception e) {
			msgs.add(new Message(Severity.ERROR, getSimpleName(), "ERROR: " + e.getMessage(), e));
		}
		return msgs;
	}

	
	public String toString() {
		// If reading the settings fails, the method falls back to the inherited toString, so
		// logging never throws here.
		try {
			RemoteDirectoryDomain oRemoteDirectoryDomain = getDomain();
			return getSimpleName() + " [" + oRemoteDirectoryDomain.getRemoteDirectoryPath() + "(" + oRemoteDirectoryDomain.getRemoteServerDisplayname() + ")]";
		} catch (Exception e) {
			return super.toString();
		}
	}
	
	private RemoteDirectoryDomain getDomain() {
		return (RemoteDirectoryDomain) convertPluginDataToObject();
	}

	/**
	 * If the lookup fails, the error is logged and an empty list is cached, so later calls return
	 * the empty list without retrying.
	 */
	private List<String> getServerNames() {
		if(serverNames==null) {
			try {
				serverNames = getServerService().findAllServerDisplayNames();
			} catch (Exception e) {
				log.error(e.getMessage(), e);
				serverNames = new ArrayList<String>();
			} 
		}
		return serverNames;
	}
	
	private ServerService getServerService()
	{
		// Returns null when no application context is available.
		if(AppContext.get() != null) {
			return AppContext.get().getBean("serverService", ServerService.class);
		}
		return null;
	}


}
