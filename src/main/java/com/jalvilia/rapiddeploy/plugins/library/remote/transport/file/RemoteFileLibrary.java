/*
 * Plugin resource handler for a file that lives on a registered server and is reached through that
 * server's transport handler. It maps a RemoteFileDomain to and from the generic PluginData form,
 * whose "resourceSettings" section holds the server display name, remote path, download directory
 * and download-on-target flag. Each operation first rebuilds the domain through getDomain, then
 * looks the server up by display name through the Spring-held ServerService and gets its
 * transport. A download fetches from the first hostname into the download directory, an update
 * uploads that local copy to every hostname, a removal deletes on every hostname, and a check
 * lists the remote directory. Server display names for the choice list are cached on this instance
 * after the first load.
 */
package com.jalvilia.rapiddeploy.plugins.library.remote.transport.file;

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
import com.jalvilia.rapiddeploy.service.plugin.resource.DataDictionaryManager;
import com.jalvilia.rapiddeploy.service.plugin.resource.LibraryFileManager;
import com.jalvilia.rapiddeploy.service.plugin.resource.PluginDataManager;
import com.jalvilia.rapiddeploy.service.plugin.transport.TransportHandlerFactory;
import com.jalvilia.rapiddeploy.utilities.io.DeepCopy;
import com.jalvilia.rapiddeploy.utilities.io.FileServices;
import com.jalvilia.rapiddeploy.utilities.os.OsUtils;
import com.jalvilia.rapiddeploy.utilities.spring.AppContext;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.dao.EmptyResultDataAccessException;

public class RemoteFileLibrary extends AbstractResourceHandler<RemoteFileDomain> implements IPluginResource {

	private static final long						serialVersionUID			= 7197562506411470277L;

	private static final Log						log							= LogFactory.getLog(RemoteFileLibrary.class);

	private static final String						REMOTE_SERVER_DISPLAYNAME	= "remoteServerDisplayname";
	private static final String						REMOTE_FILE_PATH			= "remoteFilePath";
	private static final String						DOWNLOAD_DIRECTORY			= "downloadDirectory";
	private static final String						RESOURCE_SETTINGS			= "resourceSettings";
	private static final String						DOWNLOAD_ON_TARGET			= "downloadOnTarget";

	private static final String						PLUGIN_NAME					= "Remote File Library";

	/**
	 * Cache of server display names, null until the first getServerNames call and never reloaded
	 * afterwards on this instance.
	 */
	private List<String>							serverNames					= null;

	@Override
	public String getPluginName() {
		// With the constants below this yields "Remote File Library (v5.1.0)".
		return getSimpleName() + " (v" + getPluginVersion() + ")";
	}

	@Override
	public String getPluginVersion() {
		return "5.1.0";
	}

	@Override
	public String getIconResourceName() {
		return "image/library/remote_64.png";
	}

	@Override
	public String getThumbnailResourceName() {
		return "image/library/remote_24.png";
	}

	@Override
	protected Class<RemoteFileDomain> getDomainClass() {
		return RemoteFileDomain.class;
	}

	@Override
	protected String getSimpleName() {
		return PLUGIN_NAME;
	}

	@Override
	public PluginData convertObjectToPluginData(final Object currentResource) {

		// Any other input type yields null rather than an exception.
		if (currentResource instanceof RemoteFileDomain) {
			final RemoteFileDomain remoteFileDomain = (RemoteFileDomain) currentResource;

			// Work on a deep copy of the default plugin data so the template itself is not modified.
			final PluginData pluginData = DeepCopy.copy(getPluginData());

			pluginData.setName(remoteFileDomain.getName());
			pluginData.setDisplayName(remoteFileDomain.getDisplayName());
			pluginData.setDescription(remoteFileDomain.getDescription());
			pluginData.setVersion(remoteFileDomain.getVersion());

			final List<PluginTemplateSection> sections = pluginData.getSections();
			for (final PluginTemplateSection pluginTemplateSection : sections) {
				if (pluginTemplateSection.getSectionKey().equals(RESOURCE_SETTINGS)) {
					for (final DynamicField dynamicField : pluginTemplateSection.getFields()) {
						if (dynamicField.getFieldKey().equals(REMOTE_SERVER_DISPLAYNAME)) {
							// Each name is preceded by a comma, so servers "A" and "B" give the
							// choice string ",A,B", which starts with a comma.
							final StringBuilder listOfChoices = new StringBuilder();
							for (final String serverDisplayName : getServerNames()) {
								listOfChoices.append(",").append(serverDisplayName);
							}
							dynamicField.setListOfChoices(listOfChoices.toString());
							dynamicField.setFieldValue(remoteFileDomain.getRemoteServerDisplayname());
						}
						if (dynamicField.getFieldKey().equals(REMOTE_FILE_PATH)) {
							dynamicField.setFieldValue(remoteFileDomain.getRemoteFilePath());
						}
						if (dynamicField.getFieldKey().equals(DOWNLOAD_DIRECTORY)) {
							dynamicField.setFieldValue(remoteFileDomain.getDownloadDirectory());
						}
						if (dynamicField.getFieldKey().equals(DOWNLOAD_ON_TARGET)) {
							// A null flag is written as "false", so the field never holds null.
							dynamicField.setFieldValue(remoteFileDomain.getDownloadOnTarget() != null ? remoteFileDomain
									.getDownloadOnTarget().toString() : Boolean.FALSE.toString());
						}
					}
				}
			}
			return pluginData;
		}
		return null;
	}

	@Override
	public Object convertPluginDataToObject(final PluginData data) throws ValidationException {
		final RemoteFileDomain libraryFile = new RemoteFileDomain();
		libraryFile.setName(data.getName());
		libraryFile.setDisplayName(data.getDisplayName());
		libraryFile.setDescription(data.getDescription());
		libraryFile.setVersion(data.getVersion());

		// Only fields in the "resourceSettings" section are read; a field missing from the data
		// leaves the matching domain property null.
		for (final PluginTemplateSection pluginTemplateSection : data.getSections()) {
			if (pluginTemplateSection.getSectionKey().equals(RESOURCE_SETTINGS)) {
				for (final DynamicField dynamicField : pluginTemplateSection.getFields()) {
					if (dynamicField.getFieldKey().equals(REMOTE_SERVER_DISPLAYNAME)) {
						libraryFile.setRemoteServerDisplayname(dynamicField.getFieldValue());
					}
					if (dynamicField.getFieldKey().equals(REMOTE_FILE_PATH)) {
						libraryFile.setRemoteFilePath(dynamicField.getFieldValue());
					}
					if (dynamicField.getFieldKey().equals(DOWNLOAD_DIRECTORY)) {
						libraryFile.setDownloadDirectory(dynamicField.getFieldValue());
					}
					if (dynamicField.getFieldKey().equals(DOWNLOAD_ON_TARGET)) {
						// Boolean.valueOf returns true only for "true" in any case; null, blank or
						// any other text gives false.
						libraryFile.setDownloadOnTarget(Boolean.valueOf(dynamicField.getFieldValue()));
					}
				}
			}
		}
		return libraryFile;
	}

	@Override
	public boolean isSupported(final ResourceFormat format) {
		// A null format is unsupported instead of causing a NullPointerException.
		return (format != null && (format.equals(ResourceFormat.Library) || format.equals(ResourceFormat.Dictionary)));
	}

	/**
	 * Picks the manager from the current resource's format; Library and any format not named here
	 * fall through to LibraryFileManager.
	 */
	public ResourceManager<?> getResourceManager() {
		if (this.getResource().getResourceFormat().equals(ResourceFormat.Dictionary)) {
			return new DataDictionaryManager(this);
		} else if (this.getResource().getResourceFormat().equals(ResourceFormat.Transport)) {
			return new PluginDataManager(this);
		} else if (this.getResource().getResourceFormat().equals(ResourceFormat.CloudProvider)) {
			return new PluginDataManager(this);
		} else {
			return new LibraryFileManager(this);
		}
	}

	@Override
	protected boolean isDownloadOnTarget() {
		// BooleanUtils.isTrue treats a null flag as false.
		return BooleanUtils.isTrue(getDomain().getDownloadOnTarget());
	}

	@Override
	protected String getResourcePath() {
		final RemoteFileDomain remoteFileResource = getDomain();
		// Only the file name of the remote path is kept, so "/opt/dl" plus "/srv/app/app.war"
		// gives "/opt/dl" + separator + "app.war"; getResourceFile and updateResource build the
		// same path.
		return remoteFileResource.getDownloadDirectory() + File.separator
				+ FilenameUtils.getName(remoteFileResource.getRemoteFilePath());
	}

	@Override
	protected File getResourceFile() {
		final RemoteFileDomain remoteFileResource = getDomain();
		try {
			// With no server chosen nothing is downloaded and null is returned.
			if (StringUtils.isBlank(remoteFileResource.getRemoteServerDisplayname())) {
				return null;
			} else {
				final Server server = getServerService().loadServerByDisplayname(
						remoteFileResource.getRemoteServerDisplayname(), true, false);
				final IPluginTransport handler = TransportHandlerFactory.getTransportImpl(server);

				// Same local path as getResourcePath, so the downloaded copy is found there later.
				final File downloadedFile = new File(remoteFileResource.getDownloadDirectory() + File.separator
						+ FilenameUtils.getName(remoteFileResource.getRemoteFilePath()));
				// Make sure the directory is created before downloading the file.
				if (downloadedFile.getParentFile() != null) {
					// The mkdirs result is ignored; a directory that cannot be created shows up as
					// a failure of the download below.
					downloadedFile.getParentFile().mkdirs();
				}

				// Downloads from the first hostname only; an empty hostname list makes get(0)
				// throw, which the generic catch below reports.
				handler.downloadFile(ServerHostnameHelper.getHostnames(server, true).get(0),
						remoteFileResource.getRemoteFilePath(), downloadedFile.getAbsolutePath());

				return downloadedFile;
			}
		} catch (final EmptyResultDataAccessException e) {
			throw new RapidDeployException("Server [" + remoteFileResource.getRemoteServerDisplayname()
					+ "] not found.", e);
		} catch (final Exception e) {
			// The new exception carries only the root-cause message, not the caught exception
			// itself.
			throw new RapidDeployException("The remote file: [" + remoteFileResource.getRemoteFilePath()
					+ "] could not be downloaded. [" + ExceptionUtils.getRootCauseMessage(e) + "].");
		}
	}

	/**
	 * Unlike getResourceFile there is no blank-server check; it serializes the transport's link
	 * for the remote file into a temp file instead of copying the file's content.
	 */
	protected File getResourceLink() {
		try {
			final RemoteFileDomain remoteFileResource = getDomain();
			final Server server = getServerService().loadServerByDisplayname(
					remoteFileResource.getRemoteServerDisplayname(), true, false);
			final IPluginTransport handler = TransportHandlerFactory.getTransportImpl(server);

			// For remote path "/srv/app/app.war" this is "app.war.rdlnk" in the temp directory, so
			// resources with the same file name write to the same temp path.
			final File file = new File(OsUtils.getTmpDir() + File.separator
					+ FilenameUtils.getName(remoteFileResource.getRemoteFilePath()) + ".rdlnk");
			final IResourceLink link = handler.createFileResourceLink(
					ServerHostnameHelper.getHostnames(server, true).get(0), remoteFileResource.getRemoteFilePath());
			FileServices.writeObject(file, link);

			return file;
		} catch (final RapidDeployException e) {
			throw e;
		} catch (final Exception e) {
			throw new RapidDeployException(e.getMessage(), e);
		}
	}

	@Override
	protected List<Message> checkResource() {
		final List<Message> msgs = new ArrayList<Message>();
		final RemoteFileDomain remoteFileResource = getDomain();
		try {
			final File downloadDirectory = new File(remoteFileResource.getDownloadDirectory());
			// A directory that does not exist yet passes; only an existing, unwritable one fails
			// the check.
			if ((downloadDirectory.exists() && downloadDirectory.canWrite() == false)) {
				msgs.add(new Message(Severity.ERROR, getSimpleName(), "ERROR: Download directory ["
						+ downloadDirectory.getAbsolutePath() + "] cannot be written."));
				return msgs;
			}
			final Server server = getServerService().loadServerByDisplayname(
					remoteFileResource.getRemoteServerDisplayname(), true, false);
			final IPluginTransport handler = TransportHandlerFactory.getTransportImpl(server);
			boolean found = false;
			// The listing is filtered by file name within the remote file's parent directory, and
			// the loop below still demands an exact, case-sensitive match.
			final String fileName = FilenameUtils.getName(remoteFileResource.getRemoteFilePath());

			try {
				final List<String> files = handler.listFiles(ServerHostnameHelper.getHostnames(server, true).get(0),
						FilenameUtils.getFullPath(remoteFileResource.getRemoteFilePath()), fileName);
				// A null listing is treated like an empty one, leaving found false.
				if (files != null) {
					for (final String fileFound : files) {
						if (StringUtils.equals(fileFound, fileName)) {
							found = true;
							break;
						}
					}
				}
			} catch (final Exception e) {
				// Listing errors are ignored; the file is then reported as not found.
			}
			if (found == false) {
				msgs.add(new Message(Severity.ERROR, getSimpleName(), "ERROR: Remote File Resource ["
						+ remoteFileResource.getRemoteFilePath() + "] not found."));
				return msgs;
			}
			// Every earlier error returns at once, so reaching this point always adds the single
			// INFO message.
			if (msgs.isEmpty()) {
				msgs.add(new Message(Severity.INFO, getSimpleName(), "INFO: Remote File Resource ["
						+ remoteFileResource.getRemoteFilePath() + "] is valid."));
			}
		} catch (final EmptyResultDataAccessException e) {
			// Here a missing server becomes an error message, while getResourceFile and
			// updateResource throw for it.
			msgs.add(new Message(Severity.ERROR, getSimpleName(), "ERROR: Server ["
					+ remoteFileResource.getRemoteServerDisplayname() + "] not found."));
		} catch (final Exception e) {
			msgs.add(new Message(Severity.ERROR, getSimpleName(), "ERROR: " + e.getMessage(), e));
		}
		return msgs;
	}

	@Override
	public String toString() {
		// If the domain cannot be built, the inherited representation is used instead.
		try {
			final RemoteFileDomain remoteFileResource = getDomain();
			return getSimpleName() + " [" + remoteFileResource.getRemoteFilePath() + "("
					+ remoteFileResource.getRemoteServerDisplayname() + ")]";
		} catch (final Exception e) {
			// Fall back to the default representation.
		}
		return super.toString();
	}

	private RemoteFileDomain getDomain() {
		// Callers here call this once per operation and keep the result in a local.
		return (RemoteFileDomain) convertPluginDataToObject();
	}

	@Override
	protected List<Message> updateResource() {
		final List<Message> msgs = new ArrayList<Message>();
		final String summary = "Save " + getSimpleName();
		final RemoteFileDomain remoteFileResource = getDomain();
		try {
			// Checks run in the order server, download directory, remote path, and only the first
			// missing value is reported.
			if (StringUtils.isBlank(remoteFileResource.getRemoteServerDisplayname())) {
				msgs.add(new Message(Severity.ERROR, summary, "ERROR: "
						+ com.jalvilia.rapiddeploy.utilities.lang.StringUtils.attributeToText(REMOTE_SERVER_DISPLAYNAME)
						+ " is not defined!"));
				return msgs;
			}
			if (StringUtils.isBlank(remoteFileResource.getDownloadDirectory())) {
				msgs.add(new Message(Severity.ERROR, summary, "ERROR: "
						+ com.jalvilia.rapiddeploy.utilities.lang.StringUtils.attributeToText(DOWNLOAD_DIRECTORY)
						+ " is not defined!"));
				return msgs;
			}
			if (StringUtils.isBlank(remoteFileResource.getRemoteFilePath())) {
				msgs.add(new Message(Severity.ERROR, summary, "ERROR: "
						+ com.jalvilia.rapiddeploy.utilities.lang.StringUtils.attributeToText(REMOTE_FILE_PATH)
						+ " is not defined!"));
				return msgs;
			}
			// The upload source is the local copy at the path getResourcePath uses, and the same
			// remote path is written on every host.
			final File resourceFile = new File(remoteFileResource.getDownloadDirectory() + File.separator
					+ FilenameUtils.getName(remoteFileResource.getRemoteFilePath()));
			final Server server = getServerService().loadServerByDisplayname(
					remoteFileResource.getRemoteServerDisplayname(), true, false);
			final IPluginTransport handler = TransportHandlerFactory.getTransportImpl(server);

			// Uploads to each hostname in turn; if one host fails, the loop stops, earlier INFO
			// messages stay and one ERROR is added.
			for (final String hostname : ServerHostnameHelper.getHostnames(server, true)) {
				handler.uploadFile(hostname, resourceFile.getAbsolutePath(), remoteFileResource.getRemoteFilePath());
				msgs.add(new Message(Severity.INFO, summary, "INFO: Remote Resource on Host [" + hostname + "] Path ["
						+ remoteFileResource.getRemoteFilePath() + "] was succesfully updated."));

			}
		} catch (final EmptyResultDataAccessException e) {
			throw new RapidDeployException("Server [" + remoteFileResource.getRemoteServerDisplayname()
					+ "] not found.", e);
		} catch (final Exception e) {
			msgs.add(new Message(Severity.ERROR, summary, "ERROR: " + e.getMessage(), e));
		}
		return msgs;
	}

	@Override
	protected List<Message> removeResource() {
		final List<Message> msgs = new ArrayList<Message>();
		final String summary = "Delete " + getSimpleName();
		try {

			final RemoteFileDomain remoteFileResource = getDomain();
			// The download directory is required here too, though the deletion below uses only the
			// server and remote path.
			if (StringUtils.isBlank(remoteFileResource.getRemoteServerDisplayname())) {
				msgs.add(new Message(Severity.ERROR, summary, "ERROR: "
						+ com.jalvilia.rapiddeploy.utilities.lang.StringUtils.attributeToText(REMOTE_SERVER_DISPLAYNAME)
						+ " is not defined!"));
				return msgs;
			}
			if (StringUtils.isBlank(remoteFileResource.getDownloadDirectory())) {
				msgs.add(new Message(Severity.ERROR, summary, "ERROR: "
						+ com.jalvilia.rapiddeploy.utilities.lang.StringUtils.attributeToText(DOWNLOAD_DIRECTORY)
						+ " is not defined!"));
				return msgs;
			}
			if (StringUtils.isBlank(remoteFileResource.getRemoteFilePath())) {
				msgs.add(new Message(Severity.ERROR, summary, "ERROR: "
						+ com.jalvilia.rapiddeploy.utilities.lang.StringUtils.attributeToText(REMOTE_FILE_PATH)
						+ " is not defined!"));
				return msgs;
			}
			final Server server = getServerService().loadServerByDisplayname(
					remoteFileResource.getRemoteServerDisplayname(), true, false);
			final IPluginTransport handler = TransportHandlerFactory.getTransportImpl(server);

			// Deletes on each hostname in turn; a failure stops the loop, and with no separate
			// catch a missing server also ends up as an ordinary error message.
			for (final String hostname : ServerHostnameHelper.getHostnames(server, true)) {
				handler.deleteFile(hostname, remoteFileResource.getRemoteFilePath());
				msgs.add(new Message(Severity.INFO, summary, "INFO: Remote Resource on Host [" + hostname + "] Path ["
						+ remoteFileResource.getRemoteFilePath() + "] was succesfully deleted."));

			}
		} catch (final Exception e) {
			msgs.add(new Message(Severity.ERROR, summary, "ERROR: " + e.getMessage(), e));
		}
		return msgs;
	}

	private List<String> getServerNames() {
		// On failure the error is logged and an empty list is cached, so later calls do not retry
		// and the choice list stays empty.
		if (serverNames == null) {
			try {
				serverNames = getServerService().findAllServerDisplayNames();
			} catch (final Exception e) {
				log.error(e.getMessage(), e);
				serverNames = new ArrayList<String>();
			}
		}
		return serverNames;
	}

	private ServerService getServerService() {
		// The bean is looked up by name on every call rather than held in a field.
		return AppContext.get().getBean("serverService", ServerService.class);
	}
}
