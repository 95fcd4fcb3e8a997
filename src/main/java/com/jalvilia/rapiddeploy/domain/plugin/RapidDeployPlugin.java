package com.jalvilia.rapiddeploy.domain.plugin;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * A plugin jar as installed in a lib directory, described by its manifest: Plugin-Name and
 * Implementation-Version.
 */
public class RapidDeployPlugin implements Serializable {

	private static final long serialVersionUID = 1L;

	private final File pluginJarFile;
	private final String name;
	private final String version;

	public RapidDeployPlugin(File pluginJarFile) throws IOException {
		this.pluginJarFile = pluginJarFile;
		try (JarFile jar = new JarFile(pluginJarFile)) {
			Manifest manifest = jar.getManifest();
			Attributes attributes = manifest == null ? new Attributes() : manifest.getMainAttributes();
			this.name = StringUtils.defaultIfBlank(attributes.getValue("Plugin-Name"), FilenameUtils.getBaseName(pluginJarFile.getName()));
			this.version = attributes.getValue(Attributes.Name.IMPLEMENTATION_VERSION);
		}
	}

	public File getPluginJarFile() {
		return pluginJarFile;
	}

	public String getName() {
		return name;
	}

	public String getVersion() {
		return version;
	}
}
