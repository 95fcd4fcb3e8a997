package com.jalvilia.rapiddeploy.service.plugin;

import com.jalvilia.rapiddeploy.domain.plugin.IPluginFunction;
import com.jalvilia.rapiddeploy.domain.plugin.PluginType;

import java.io.File;
import java.util.Iterator;
import java.util.List;

/**
 * Finds the plugin handlers the program holds, by type, name and version.
 */
public interface IPluginService {

	Iterator<IPluginFunction> getPlugins();

	List<IPluginFunction> getPluginsByType(PluginType pluginType);

	/**
	 * The plugin of the type that is selected by default, or null when none is.
	 */
	IPluginFunction getDefaultPluginByType(PluginType pluginType);

	/**
	 * A null version matches any version.
	 */
	IPluginFunction getPluginByNameAndTypeAndVersion(String pluginName, PluginType pluginType, String pluginVersion);

	IPluginFunction getPluginByName(String pluginName);

	/**
	 * The plugin of the named type (a {@link PluginType} name) whose plugin name is the given data.
	 */
	IPluginFunction findPluginByTypeAndData(String pluginType, String pluginName);

	/**
	 * The plugin handlers held by one plugin jar.
	 */
	List<IPluginFunction> getPluginsFromFile(File pluginJarFile);
}
