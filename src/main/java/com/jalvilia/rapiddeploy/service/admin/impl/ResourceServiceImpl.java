package com.jalvilia.rapiddeploy.service.admin.impl;

import com.jalvilia.rapiddeploy.domain.Message;
import com.jalvilia.rapiddeploy.domain.Severity;
import com.jalvilia.rapiddeploy.domain.deploy.Project;
import com.jalvilia.rapiddeploy.domain.plugin.IPluginFunction;
import com.jalvilia.rapiddeploy.domain.plugin.IPluginResource;
import com.jalvilia.rapiddeploy.domain.plugin.PluginType;
import com.jalvilia.rapiddeploy.domain.plugin.ProjectPlugin;
import com.jalvilia.rapiddeploy.domain.plugin.ProjectPlugins;
import com.jalvilia.rapiddeploy.domain.tool.ResourceNameValidator;
import com.jalvilia.rapiddeploy.domain.xml.resource.Resource;
import com.jalvilia.rapiddeploy.domain.xml.resource.ResourceFormat;
import com.jalvilia.rapiddeploy.domain.xml.resource.ResourceList;
import com.jalvilia.rapiddeploy.exceptions.ValidationException;
import com.jalvilia.rapiddeploy.repository.admin.ProjectRepository;
import com.jalvilia.rapiddeploy.repository.admin.ServerRepository;
import com.jalvilia.rapiddeploy.service.admin.ResourceService;
import com.jalvilia.rapiddeploy.service.plugin.projectfiles.ProjectFilesHelper;
import com.jalvilia.rapiddeploy.service.plugin.resource.PluginDataManager;
import com.jalvilia.rapiddeploy.service.plugin.resource.ResourceHandlerFactory;
import com.jalvilia.rapiddeploy.utilities.io.FileServices;
import com.jalvilia.rapiddeploy.utilities.os.OsUtils;
import com.jalvilia.rapiddeploy.utilities.xml.ObjectToXMLFileWriter;
import com.jalvilia.rapiddeploy.utilities.xml.XMLFileToObjectReader;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.springframework.transaction.annotation.Transactional;

/**
 * The resource library: the resources listed in MV_HOME/resources/resources.xml, each kept by
 * the resource plugin of its type at its path.
 */
@Named("resourceService")
@Transactional
public class ResourceServiceImpl implements ResourceService {

	private static final String LIBRARY_FILE = "resources.xml";

	@Inject
	private ProjectRepository projectRepository;

	@Inject
	private ServerRepository serverRepository;

	/**
	 * The folder of the library; new resources are kept in it.
	 */
	private static File getResourcesDirectory() {
		return new File(OsUtils.getMvHome(), "resources");
	}

	@Override
	public ResourceList getResourceList() {
		return loadLibrary();
	}

	private static ResourceList loadLibrary() {
		File file = new File(getResourcesDirectory(), LIBRARY_FILE);
		return file.isFile() ? ResourceList.load(file.getAbsolutePath()) : new ResourceList(file.getAbsolutePath());
	}

	@Override
	public Collection<Resource> getResourceList(ResourceFormat[] formats) {
		List<Resource> resources = new ArrayList<Resource>();
		for (Resource resource : getResourceList().getResources()) {
			if (Arrays.asList(formats).contains(resource.getResourceFormat())) {
				resources.add(resource);
			}
		}
		return resources;
	}

	/**
	 * Adds the resource to the list, its files created by its plugin when asked; a resource
	 * without a path is refused with a ValidationException.
	 */
	@Override
	public List<Message> createResource(ResourceList resourceList, Resource resource, boolean createFiles, boolean loaded)
			throws ValidationException {
		List<Message> msgs = new ArrayList<Message>();
		String summary = "Create Resource";
		try {
			ResourceNameValidator.validate(resource.getName());
		} catch (ValidationException e) {
			msgs.add(new Message(Severity.ERROR, summary, "ERROR: " + e.getMessage()));
			return msgs;
		}
		if (!loaded && resourceList.getResourceByName(resource.getName()) != null) {
			msgs.add(new Message(Severity.ERROR, summary, "ERROR: Resource [" + resource.getName() + "] already exists."));
			return msgs;
		}
		if (StringUtils.isBlank(resource.getPath())) {
			throw new ValidationException("The path of resource [" + resource.getName() + "] is required.");
		}
		IPluginResource plugin = ResourceHandlerFactory.getResourcePluginImpl(resource);
		if (plugin == null) {
			msgs.add(new Message(Severity.ERROR, summary, "ERROR: No resource plugin of type [" + resource.getResourceType() + "]."));
			return msgs;
		}
		if (createFiles) {
			msgs.addAll(plugin.createResource());
		}
		if (!Message.hasAnyError(msgs)) {
			resourceList.replaceResource(resource);
			msgs.add(new Message(Severity.INFO, summary, "INFO: Resource [" + resource.getName() + "] created."));
		}
		return msgs;
	}

	@Override
	public List<Message> saveResource(ResourceList resourceList, Resource resource, boolean loaded) {
		List<Message> msgs = new ArrayList<Message>();
		resourceList.replaceResource(resource);
		msgs.add(new Message(Severity.INFO, "Save Resource", "INFO: Resource [" + resource.getName() + "] saved."));
		return msgs;
	}

	@Override
	public List<Message> deleteResource(ResourceList resourceList, Resource resource) {
		List<Message> msgs = new ArrayList<Message>();
		resourceList.removeResource(resource);
		msgs.add(new Message(Severity.INFO, "Delete Resource", "INFO: Resource [" + resource.getName() + "] deleted."));
		return msgs;
	}

	/**
	 * The projects the resource refers to that exist; strictly, only those that also list the
	 * resource among their own resources.
	 */
	@Override
	public List<String> validateProjectReferences(Resource resource, boolean strict) {
		List<String> valid = new ArrayList<String>();
		for (String projectName : resource.getProjectReferencesAsString()) {
			Project project = projectRepository.findById(projectName, true);
			if (project != null && (!strict || usesResource(project, resource))) {
				valid.add(projectName);
			}
		}
		return valid;
	}

	private static boolean usesResource(Project project, Resource resource) {
		File file = new File(ProjectFilesHelper.getResourcesFilePath(project));
		return file.isFile() && ResourceList.load(file.getAbsolutePath()).getResourceByName(resource.getName()) != null;
	}

	@Override
	public List<String> validateServerReferences(Resource resource) {
		List<String> valid = new ArrayList<String>();
		for (String serverName : resource.getServerReferencesAsString()) {
			if (serverRepository.findById(serverName, true) != null) {
				valid.add(serverName);
			}
		}
		return valid;
	}

	/**
	 * A new resource of the library holding the plugin's data.
	 */
	@Override
	public List<Message> exportToResource(String resourceName, ResourceFormat resourceFormat, IPluginFunction plugin) {
		ProjectPlugins plugins = new ProjectPlugins();
		plugins.getProjectPlugins().add(new ProjectPlugin(plugin.getPluginName(), plugin.getPluginType(), true, plugin.getPluginData()));
		return addResource(resourceName, resourceFormat, PluginDataManager.DEFAULT_FILENAME, ObjectToXMLFileWriter.objectToXml(plugins, true));
	}

	/**
	 * Writes the content as the file of a new resource (a folder of the library named after it)
	 * and lists the resource.
	 */
	public static List<Message> addResource(String resourceName, ResourceFormat resourceFormat, String fileName, String content) {
		List<Message> msgs = new ArrayList<Message>();
		String summary = "Export to Resource";
		ResourceList library = loadLibrary();
		try {
			ResourceNameValidator.validate(resourceName);
		} catch (ValidationException e) {
			msgs.add(new Message(Severity.ERROR, summary, "ERROR: " + e.getMessage()));
			return msgs;
		}
		if (library.getResourceByName(resourceName) != null) {
			msgs.add(new Message(Severity.ERROR, summary, "ERROR: Resource [" + resourceName + "] already exists."));
			return msgs;
		}
		File directory = new File(getResourcesDirectory(), resourceName);
		FileServices.setContents(new File(directory, fileName), content);
		Resource resource = new Resource();
		resource.setName(resourceName);
		resource.setResourceFormat(resourceFormat);
		resource.setResourceType(resourceFormat.name());
		resource.setPath(directory.getAbsolutePath());
		library.replaceResource(resource);
		msgs.add(new Message(Severity.INFO, summary, "INFO: Resource [" + resourceName + "] created."));
		return msgs;
	}

	/**
	 * The data of the plugin of that type the resource holds; null when it holds none.
	 */
	@Override
	public ProjectPlugin loadPluginData(String resourceName, PluginType pluginType) {
		Resource resource = getResourceList().getResourceByName(resourceName);
		if (resource == null) {
			return null;
		}
		File file = new File(resource.getPath());
		if (file.isDirectory()) {
			file = new File(file, PluginDataManager.DEFAULT_FILENAME);
		}
		ProjectPlugins plugins;
		try {
			plugins = XMLFileToObjectReader.xmlToObject(ProjectPlugins.class, file);
		} catch (FileNotFoundException e) {
			return null;
		}
		for (ProjectPlugin plugin : plugins.getProjectPlugins()) {
			if (plugin.getPluginType() == pluginType) {
				return plugin;
			}
		}
		return null;
	}

	/**
	 * Puts the plugin's current data in place of the data the list holds for it, or adds it.
	 */
	@Override
	public void updatePluginData(ProjectPlugins projectPlugins, IPluginFunction plugin) {
		for (ProjectPlugin projectPlugin : projectPlugins.getProjectPlugins()) {
			if (projectPlugin.getPluginType() == plugin.getPluginType() && plugin.getPluginName().equals(projectPlugin.getPluginName())) {
				projectPlugin.setData(plugin.getPluginData());
				return;
			}
		}
		projectPlugins.getProjectPlugins().add(new ProjectPlugin(plugin.getPluginName(), plugin.getPluginType(), true, plugin.getPluginData()));
	}
}
