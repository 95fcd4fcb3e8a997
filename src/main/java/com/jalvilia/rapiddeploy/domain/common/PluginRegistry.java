package com.jalvilia.rapiddeploy.domain.common;

import com.jalvilia.rapiddeploy.domain.plugin.IPluginFunction;
import com.jalvilia.rapiddeploy.domain.plugin.RapidDeployPlugin;
import com.jalvilia.rapiddeploy.exceptions.RapidDeployException;
import com.jalvilia.rapiddeploy.utilities.io.RapidDeployFileServices;
import com.jalvilia.rapiddeploy.utilities.versioning.Version;

import jakarta.persistence.AttributeConverter;
import jakarta.persistence.Column;
import jakarta.persistence.Convert;
import jakarta.persistence.Converter;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.io.File;
import java.io.Serializable;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * A plugin package, installed or offered by the update site. installData lists how it is
 * installed, comma separated: "copy" (into the lib directory), "plugin" (a plugin jar) and/or
 * "unzip" (under the plugins directory).
 */
@Entity
@Table(name = "PLUGIN_REGISTRY")
public class PluginRegistry implements Serializable {

	private static final long serialVersionUID = 1L;

	private static final String INSTALL_COPY = "copy";
	private static final String INSTALL_PLUGIN = "plugin";
	private static final String INSTALL_UNZIP = "unzip";

	@Id
	private Integer id;

	private String name;

	private String type;

	@Convert(converter = VersionConverter.class)
	private Version version;

	private String path;

	private String fileName;

	private String url;

	@Column(length = 2000)
	private String description;

	private String installData;

	private Boolean active;

	private Boolean authenticationRequired;

	private transient boolean newer;
	private transient boolean recommended;
	private transient String webAppDir;

	/**
	 * Fills the registry entry from an installed plugin jar and the plugin handlers it holds.
	 */
	public static PluginRegistry getData(RapidDeployPlugin plugin, PluginRegistry registry, List<IPluginFunction> handlers) {
		if (handlers == null || handlers.isEmpty()) {
			throw new RapidDeployException("No plugin found in " + plugin.getPluginJarFile().getAbsolutePath());
		}
		IPluginFunction handler = handlers.get(0);
		registry.setName(plugin.getName());
		registry.setVersion(new Version(StringUtils.defaultString(plugin.getVersion())));
		registry.setType(handler.getPluginType().name());
		registry.setFileName(plugin.getPluginJarFile().getAbsolutePath());
		registry.setPath(plugin.getPluginJarFile().getParent());
		if (handler.getPluginData() != null) {
			registry.setDescription(handler.getPluginData().getDescription());
		}
		registry.setInstallData(INSTALL_PLUGIN);
		return registry;
	}

	public boolean isCopy() {
		return hasInstallAction(INSTALL_COPY);
	}

	public boolean isPlugin() {
		return hasInstallAction(INSTALL_PLUGIN);
	}

	public boolean isUnzip() {
		return hasInstallAction(INSTALL_UNZIP);
	}

	private boolean hasInstallAction(String action) {
		return installData != null && Arrays.asList(StringUtils.stripAll(installData.split(","))).contains(action);
	}

	/**
	 * The directory under the plugins directory that holds every unzipped version of the plugin.
	 */
	public String getPluginsDirNoVersion() {
		return RapidDeployFileServices.PLUGIN_DIR_PROP + File.separator + name;
	}

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public Version getVersion() {
		return version;
	}

	public void setVersion(Version version) {
		this.version = version;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getInstallData() {
		return installData;
	}

	public void setInstallData(String installData) {
		this.installData = installData;
	}

	public void setAuthenticationRequired(boolean authenticationRequired) {
		this.authenticationRequired = authenticationRequired;
	}

	public boolean isNewer() {
		return newer;
	}

	public void setNewer(boolean newer) {
		this.newer = newer;
	}

	public void setRecommended(boolean recommended) {
		this.recommended = recommended;
	}

	public void setWebAppDir(String webAppDir) {
		this.webAppDir = webAppDir;
	}

	/**
	 * Stores a Version as its text.
	 */
	@Converter
	public static class VersionConverter implements AttributeConverter<Version, String> {

		@Override
		public String convertToDatabaseColumn(Version version) {
			return version != null ? version.toString() : null;
		}

		@Override
		public Version convertToEntityAttribute(String version) {
			return version != null ? new Version(version) : null;
		}
	}
}
