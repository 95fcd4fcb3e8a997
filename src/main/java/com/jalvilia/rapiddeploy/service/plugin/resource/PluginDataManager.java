/*
 * Reads, validates, writes and deletes the XML document holding a resource's project plugin data.
 * The file comes from the wrapped resource handler and is resolved through getPluginFile. If the
 * resource path names a directory, the target is the plugin-data.xml file inside it. Any other
 * path is used as the file itself. check, save and delete report their outcome as a list of
 * messages instead of throwing. read returns the parsed ProjectPlugins or null. save and delete
 * then call the handler's updateResource or removeResource and append the messages it returns.
 */
package com.jalvilia.rapiddeploy.service.plugin.resource;

import com.jalvilia.rapiddeploy.domain.Message;
import com.jalvilia.rapiddeploy.domain.Severity;
import com.jalvilia.rapiddeploy.domain.plugin.ProjectPlugins;
import com.jalvilia.rapiddeploy.domain.plugin.resource.ResourceManager;
import com.jalvilia.rapiddeploy.exceptions.RapidDeployException;
import com.jalvilia.rapiddeploy.utilities.io.FileServices;
import com.jalvilia.rapiddeploy.utilities.xml.ObjectToXMLFileWriter;
import com.jalvilia.rapiddeploy.utilities.xml.XMLFileToObjectReader;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class PluginDataManager implements ResourceManager<ProjectPlugins> {

	public static final String DEFAULT_FILENAME = "plugin-data.xml";

	private static final Log log = LogFactory.getLog(PluginDataManager.class);

	/**
	 * Source of the resource location for every operation; the constructor rejects null.
	 */
	private final AbstractResourceHandler<?> resourceHandler;

	public PluginDataManager(AbstractResourceHandler<?> resourceHandler) {
		if (resourceHandler == null) {
			throw new IllegalArgumentException("resourceHandler is EMPTY!");
		}
		this.resourceHandler = resourceHandler;
	}

	@Override
	public File getFile() {
		return getPluginFile(resourceHandler.getResourceFile());
	}

	@Override
	public ProjectPlugins read() {
		try {
			File pluginFile = getPluginFile(resourceHandler.getResourceFile());
			// A missing or zero-length file counts as having no data and yields null rather than a
			// parse error.
			if (pluginFile != null && pluginFile.exists() && pluginFile.length() > 0) {
				FileInputStream fis = new FileInputStream(pluginFile);
				try {
					// The whole file is read as text in the platform default charset before it is
					// unmarshalled; save writes with that same charset.
					return XMLFileToObjectReader.xmlToObject(ProjectPlugins.class, IOUtils.toString(fis, Charset.defaultCharset()));
				}
				finally {
					IOUtils.closeQuietly(fis);
				}
			}
			return null;
		}
		catch (IOException e) {
			// Only I/O failures are wrapped here; anything else thrown by the XML reader is not
			// caught by this method.
			throw new RapidDeployException(e.getMessage(), e);
		}
	}

	@Override
	public boolean canCheck() {
		return true;
	}

	@Override
	public List<Message> check() {
		List<Message> msgs = new ArrayList<>();
		String summary = "Check " + resourceHandler.getSimpleName();

		try {
			File resourceFile = resourceHandler.getResourceFile();
			File pluginFile = getPluginFile(resourceFile);
			// The checks run in this order: existence, readability, non-empty, parseable. The
			// first failure ends the check with a single ERROR message.
			if (pluginFile == null || !pluginFile.exists()) {
				msgs.add(new Message(Severity.ERROR, summary,"ERROR: Resource [" + (pluginFile != null ? pluginFile.getAbsolutePath() : null) + "] does not exist."));
				return msgs;
			}
			if (!pluginFile.canRead()) {
				msgs.add(new Message(Severity.ERROR, summary,"ERROR: Resource [" + pluginFile.getAbsolutePath() + "] cannot be read."));
				return msgs;
			}
			if (pluginFile.length() == 0) {
				msgs.add(new Message(Severity.ERROR, summary,"ERROR: Resource [" + pluginFile.getAbsolutePath() + "] is EMPTY."));
				return msgs;
			}
			FileInputStream fis = new FileInputStream(pluginFile);
			try {
				// The parsed result is discarded; only whether unmarshalling succeeds matters.
				XMLFileToObjectReader.xmlToObject(ProjectPlugins.class, IOUtils.toString(fis, Charset.defaultCharset()));
			}
			finally {
				IOUtils.closeQuietly(fis);
			}
			if (msgs.isEmpty()) {
				msgs.add(new Message(Severity.INFO, summary,"INFO: Resource [" + pluginFile.getAbsolutePath() + "] is valid."));
			}
		}
		catch (RapidDeployException e) {
			// A RapidDeployException is reported by its message only; any other exception is also
			// logged with its stack trace.
			msgs.add(new Message(Severity.ERROR, summary,"ERROR: " + e.getMessage()));
		}
		catch (Exception e){
			log.error(e.getMessage(), e);
			msgs.add(new Message(Severity.ERROR, summary,"ERROR: " + e.getMessage()));
		}
		return msgs;
	}

	@Override
	public boolean canEdit() {
		return true;
	}

	@Override
	public List<Message> save(ProjectPlugins data) {
		List<Message> msgs = new ArrayList<>();
		String summary = "Save " + resourceHandler.getSimpleName();

		try {
			String resourcePath = resourceHandler.getResourcePath();
			// Unlike read and check, save uses the raw path. A blank or null path stops the save
			// before anything touches the disk.
			if(StringUtils.isBlank(resourcePath)){
				msgs.add(new Message(Severity.ERROR, summary,"ERROR: Resource data file path is not set!"));
				return msgs;
			}

			File resourceFile = new File(resourcePath);
			// An existing directory receives plugin-data.xml inside it. For any other path, the
			// parent directories are created first and an existing file that cannot be written is
			// refused before the output stream is opened.
			if (resourceFile.isDirectory()){
				resourceFile.mkdirs();
				if (!resourceFile.exists()) {
					msgs.add(new Message(Severity.ERROR, summary,"ERROR: Resource data file [" + resourceFile.getAbsolutePath() + "] does not exist!"));
					return msgs;
				}
			} else {
				if(resourceFile.getParentFile() != null) {
					resourceFile.getParentFile().mkdirs();
					if(!resourceFile.getParentFile().exists()){
						msgs.add(new Message(Severity.ERROR, summary,"ERROR: Resource data path [" + resourceFile.getParentFile().getAbsolutePath() + "] does not exist!"));
						return msgs;
					}
				}
				if(resourceFile.exists() && !resourceFile.canWrite()){
					msgs.add(new Message(Severity.ERROR, summary,"ERROR: Resource data file [" + resourceFile.getAbsolutePath() + "] cannot be written!"));
					return msgs;
				}
			}

			File pluginFile = getPluginFile(resourceFile);
			// FileOutputStream creates or truncates the target; for example, an existing directory
			// /data/res resolves to /data/res/plugin-data.xml.
			FileOutputStream fos = new FileOutputStream(pluginFile);
			try {
				IOUtils.write(ObjectToXMLFileWriter.objectToXml(data, true, null), fos, Charset.defaultCharset());

			}
			finally {
				IOUtils.closeQuietly(fos);
			}
			msgs.add(new Message(Severity.INFO, summary,"INFO: Resource [" + pluginFile.getAbsolutePath() + "] was succesfully updated."));

			// The handler is notified only after the file has been written and closed, and its
			// messages follow the success message.
			msgs.addAll(resourceHandler.updateResource());
		}
		catch (RapidDeployException e) {
			msgs.add(new Message(Severity.ERROR, summary,"ERROR: " + e.getMessage()));
		}
		catch (Exception e){
			log.error(e.getMessage(), e);
			msgs.add(new Message(Severity.ERROR, summary,"ERROR: " + e.getMessage()));
		}
		return msgs;
	}

	@Override
	public boolean canDelete() {
		return true;
	}

	@Override
	public List<Message> delete() {
		List<Message> msgs = new ArrayList<>();
		String summary = "Delete " + resourceHandler.getSimpleName();

		try {
			String resourcePath = resourceHandler.getResourcePath();
			if(StringUtils.isBlank(resourcePath)){
				msgs.add(new Message(Severity.WARNING, summary,"WARN: Nothing to delete, resource data file path is not set."));
				return msgs;
			}

			// A path to an existing directory resolves to its plugin-data.xml. When the target
			// does not exist, nothing is deleted and the list comes back empty.
			File pluginFile = getPluginFile(new File(resourcePath));
			if(pluginFile.exists()) {
				FileServices.delete(pluginFile);
				msgs.add(new Message(Severity.INFO, summary,"INFO: Resource Data [" + pluginFile.getAbsolutePath() + "] was succesfully deleted."));

				// removeResource runs only when a file was actually deleted.
				msgs.addAll(resourceHandler.removeResource());
			}
		}
		catch (RapidDeployException e) {
			msgs.add(new Message(Severity.ERROR, summary,"ERROR: " + e.getMessage()));
		}
		catch (Exception e){
			log.error(e.getMessage(), e);
		}
		return msgs;
	}

	private File getPluginFile(File resourceFile){
		// For example, a directory /opt/app resolves to /opt/app/plugin-data.xml; a regular file,
		// a non-existent path or null is returned unchanged.
		File pluginFile = (resourceFile != null && resourceFile.isDirectory()) ? new File(resourceFile.getAbsolutePath() + File.separator + DEFAULT_FILENAME) : resourceFile;
		return pluginFile;
	}
}
