package com.jalvilia.rapiddeploy.service.plugin;

import com.jalvilia.rapiddeploy.domain.plugin.IPluginFunction;
import com.jalvilia.rapiddeploy.domain.plugin.PluginType;
import com.jalvilia.rapiddeploy.exceptions.RapidDeployException;
import com.jalvilia.rapiddeploy.utilities.io.RapidDeployFileServices;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Holds one new instance of every plugin handler: those listed by the build and by the classpath
 * jars, then those of the plugin jars in the lib directories (one class loader per directory, on
 * top of the application's).
 */
class PluginService implements IPluginService {

	/**
	 * The resource that lists the handler classes of the build or of a plugin jar, one class name
	 * a line.
	 */
	static final String PLUGIN_LIST = "META-INF/services/" + IPluginFunction.class.getName();

	private static final Log log = LogFactory.getLog(PluginService.class);

	private final List<IPluginFunction> plugins = new ArrayList<IPluginFunction>();

	PluginService() {
		Set<String> classNames = new HashSet<String>();
		ClassLoader loader = PluginService.class.getClassLoader();
		try {
			plugins.addAll(load(loader, Collections.list(loader.getResources(PLUGIN_LIST)), classNames));
			for (String libDir : RapidDeployFileServices.getLibDirs()) {
				List<URL> jars = new ArrayList<URL>();
				File[] files = new File(libDir).listFiles((dir, name) -> name.endsWith(".jar"));
				for (File file : files == null ? new File[0] : files) {
					if (RapidDeployFileServices.isPluginJarFile(file)) {
						jars.add(file.toURI().toURL());
					}
				}
				if (!jars.isEmpty()) {
					URLClassLoader jarLoader = new URLClassLoader(jars.toArray(new URL[0]), loader);
					plugins.addAll(load(jarLoader, Collections.list(jarLoader.findResources(PLUGIN_LIST)), classNames));
				}
			}
		} catch (IOException e) {
			throw new RapidDeployException("Unable to read the plugin handler lists: " + e.getMessage(), e);
		}
	}

	private static List<IPluginFunction> load(ClassLoader loader, List<URL> lists, Set<String> classNames) throws IOException {
		List<IPluginFunction> loaded = new ArrayList<IPluginFunction>();
		for (URL list : lists) {
			try (InputStream in = list.openStream()) {
				for (String line : IOUtils.readLines(in, StandardCharsets.UTF_8)) {
					String className = StringUtils.trim(StringUtils.substringBefore(line, "#"));
					if (StringUtils.isNotEmpty(className) && !classNames.contains(className)) {
						IPluginFunction plugin = newPlugin(loader, className);
						if (plugin != null) {
							classNames.add(className);
							loaded.add(plugin);
						}
					}
				}
			}
		}
		return loaded;
	}

	private static IPluginFunction newPlugin(ClassLoader loader, String className) {
		try {
			return (IPluginFunction) Class.forName(className, true, loader).getDeclaredConstructor().newInstance();
		} catch (ClassNotFoundException e) {
			log.debug("Plugin handler [" + className + "] is not in this build.");
			return null;
		} catch (Exception | LinkageError e) {
			log.warn("Plugin handler [" + className + "] could not be loaded: " + e);
			return null;
		}
	}

	@Override
	public Iterator<IPluginFunction> getPlugins() {
		return plugins.iterator();
	}

	@Override
	public List<IPluginFunction> getPluginsByType(PluginType pluginType) {
		List<IPluginFunction> result = new ArrayList<IPluginFunction>();
		for (IPluginFunction plugin : plugins) {
			if (plugin.getPluginType() == pluginType) {
				result.add(plugin);
			}
		}
		return result;
	}

	@Override
	public IPluginFunction getDefaultPluginByType(PluginType pluginType) {
		for (IPluginFunction plugin : getPluginsByType(pluginType)) {
			if (plugin.isDefaultSelected()) {
				return plugin;
			}
		}
		return null;
	}

	@Override
	public IPluginFunction getPluginByNameAndTypeAndVersion(String pluginName, PluginType pluginType, String pluginVersion) {
		for (IPluginFunction plugin : getPluginsByType(pluginType)) {
			if (StringUtils.equals(plugin.getPluginName(), pluginName)
					&& (pluginVersion == null || pluginVersion.equals(plugin.getPluginVersion()))) {
				return plugin;
			}
		}
		return null;
	}

	@Override
	public IPluginFunction getPluginByName(String pluginName) {
		for (IPluginFunction plugin : plugins) {
			if (StringUtils.equals(plugin.getPluginName(), pluginName)) {
				return plugin;
			}
		}
		return null;
	}

	@Override
	public IPluginFunction findPluginByTypeAndData(String pluginType, String pluginName) {
		return getPluginByNameAndTypeAndVersion(pluginName, PluginType.valueOf(pluginType), null);
	}

	@Override
	public List<IPluginFunction> getPluginsFromFile(File pluginJarFile) {
		try {
			URLClassLoader jarLoader = new URLClassLoader(new URL[] { pluginJarFile.toURI().toURL() }, PluginService.class.getClassLoader());
			return load(jarLoader, Collections.list(jarLoader.findResources(PLUGIN_LIST)), new HashSet<String>());
		} catch (IOException e) {
			throw new RapidDeployException("Unable to read the plugin handler list of [" + pluginJarFile + "]: " + e.getMessage(), e);
		}
	}
}
