package com.jalvilia.rapiddeploy.service.admin;

import com.jalvilia.rapiddeploy.domain.Message;
import com.jalvilia.rapiddeploy.domain.plugin.IPluginFunction;
import com.jalvilia.rapiddeploy.domain.plugin.PluginType;
import com.jalvilia.rapiddeploy.domain.plugin.ProjectPlugin;
import com.jalvilia.rapiddeploy.domain.plugin.ProjectPlugins;
import com.jalvilia.rapiddeploy.domain.xml.resource.Resource;
import com.jalvilia.rapiddeploy.domain.xml.resource.ResourceFormat;
import com.jalvilia.rapiddeploy.domain.xml.resource.ResourceList;
import com.jalvilia.rapiddeploy.exceptions.ValidationException;

import java.util.Collection;
import java.util.List;

public interface ResourceService {

	ResourceList getResourceList();

	Collection<Resource> getResourceList(ResourceFormat[] formats);

	List<Message> createResource(ResourceList resourceList, Resource resource, boolean createFiles, boolean loaded)
			throws ValidationException;

	List<Message> saveResource(ResourceList resourceList, Resource resource, boolean loaded);

	List<Message> deleteResource(ResourceList resourceList, Resource resource);

	/** The names of the existing projects among those the resource refers to. */
	List<String> validateProjectReferences(Resource resource, boolean strict);

	List<String> validateServerReferences(Resource resource);

	List<Message> exportToResource(String resourceName, ResourceFormat resourceFormat, IPluginFunction plugin);

	ProjectPlugin loadPluginData(String resourceName, PluginType pluginType);

	void updatePluginData(ProjectPlugins projectPlugins, IPluginFunction plugin);
}
