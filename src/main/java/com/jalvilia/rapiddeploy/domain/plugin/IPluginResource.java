package com.jalvilia.rapiddeploy.domain.plugin;

import com.jalvilia.rapiddeploy.domain.Message;
import com.jalvilia.rapiddeploy.domain.plugin.resource.ResourceManager;
import com.jalvilia.rapiddeploy.domain.xml.resource.ResourceFormat;
import com.jalvilia.rapiddeploy.exceptions.ValidationException;

import java.util.List;

/**
 * A place resources (libraries, dictionaries, stored plugin data) are kept and read from.
 */
public interface IPluginResource extends IPluginFunction {

	boolean isPluginType(String resourceType);

	boolean isSupported(ResourceFormat resourceFormat);

	boolean isDirectoryResource();

	ResourceManager<?> getResourceManager();

	PluginData convertStringToPluginData(String xmlData);

	Object convertPluginDataToObject();

	String convertPluginDataToString();

	String convertPluginDataToString(PluginData pluginData) throws ValidationException;

	List<Message> createResource() throws ValidationException;

	List<Message> saveResource() throws ValidationException;

	List<Message> deleteResource();
}
