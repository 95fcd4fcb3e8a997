package com.jalvilia.rapiddeploy.service.plugin;

import com.jalvilia.rapiddeploy.domain.deploy.ClasspathEntry;
import com.jalvilia.rapiddeploy.domain.plugin.DynamicField;
import com.jalvilia.rapiddeploy.domain.plugin.PluginData;
import com.jalvilia.rapiddeploy.domain.plugin.RapidDeployPlugin;
import com.jalvilia.rapiddeploy.exceptions.RapidDeployException;
import com.jalvilia.rapiddeploy.utilities.crypto.EncryptionUtils;
import com.jalvilia.rapiddeploy.utilities.io.RapidDeployFileServices;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import org.apache.commons.lang3.StringUtils;

/**
 * Static helpers around plugin data and plugin jars.
 */
public class PluginServiceHelper {

	private PluginServiceHelper() {
	}

	/**
	 * Encrypts a plugin data value under its field key; blank and already encrypted values are
	 * returned as they are.
	 */
	public static String encryptValue(String fieldKey, String value) {
		if (StringUtils.isBlank(value) || StringUtils.startsWithAny(value, EncryptionUtils.PREFIX_ENC, EncryptionUtils.PREFIX_PWD)) {
			return value;
		}
		return EncryptionUtils.encryptValue(fieldKey, value);
	}

	/**
	 * Decrypts a value encrypted by {@link #encryptValue(String, String)}; other values are
	 * returned as they are.
	 */
	public static String decryptValue(String fieldKey, String value) {
		return EncryptionUtils.decryptValue(fieldKey, value);
	}

	/**
	 * Encrypts the values of the secret fields, in place.
	 */
	public static PluginData encryptPasswordFields(PluginData pluginData) {
		for (DynamicField field : pluginData.getAllFields()) {
			if (field.getType() == DynamicField.Type.SECRET) {
				field.setFieldValue(encryptValue(field.getFieldKey(), field.getFieldValue()));
			}
		}
		return pluginData;
	}

	/**
	 * The fields of the new data whose value differs from the field of the same key in the old.
	 */
	public static Collection<DynamicField> compareChanges(PluginData oldPluginData, PluginData newPluginData) {
		Map<String, String> oldValues = oldPluginData == null ? Map.of() : oldPluginData.getPluginDataValues();
		List<DynamicField> changes = new ArrayList<DynamicField>();
		for (DynamicField field : newPluginData.getAllFields()) {
			if (!StringUtils.equals(oldValues.get(field.getFieldKey()), field.getFieldValue())) {
				changes.add(field);
			}
		}
		return changes;
	}

	/**
	 * Carries the values of the previously selected plugin into the fields of the same key of the
	 * newly selected one.
	 */
	public static PluginData translatePluginData(String oldPluginName, PluginData oldPluginData, String newPluginName, PluginData newPluginData) {
		if (oldPluginData != null && newPluginData != null && !StringUtils.equals(oldPluginName, newPluginName)) {
			Map<String, String> oldValues = oldPluginData.getPluginDataValues();
			oldValues.values().removeIf(StringUtils::isBlank);
			newPluginData.setPluginDataValues(oldValues, true);
		}
		return newPluginData;
	}

	/**
	 * Replaces a value (e.g. an old project name) by another in every field value: the last
	 * occurrence only, or all of them.
	 */
	public static void replaceLastFields(PluginData pluginData, String oldValue, String newValue, boolean all) {
		for (DynamicField field : pluginData.getAllFields()) {
			String value = field.getFieldValue();
			if (StringUtils.contains(value, oldValue)) {
				if (all) {
					field.setFieldValue(value.replace(oldValue, newValue));
				} else {
					int index = value.lastIndexOf(oldValue);
					field.setFieldValue(value.substring(0, index) + newValue + value.substring(index + oldValue.length()));
				}
			}
		}
	}

	/**
	 * The installed plugin of a jar, or null when the jar holds no plugin.
	 */
	public static RapidDeployPlugin findInstalledPlugin(File jarFile) throws IOException {
		return RapidDeployFileServices.isPluginJarFile(jarFile) ? new RapidDeployPlugin(jarFile) : null;
	}

	public static void uninstallPlugin(RapidDeployPlugin plugin) {
		File jarFile = plugin.getPluginJarFile();
		if (jarFile.exists() && !jarFile.delete()) {
			throw new RapidDeployException("Unable to delete the plugin jar [" + jarFile.getAbsolutePath() + "].");
		}
	}

	/**
	 * Adds to the entry the jars its manifest Class-Path names that exist next to it.
	 */
	public static void attachDependecies(ClasspathEntry classpathEntry) {
		File jar = classpathEntry.getFile();
		try (JarFile jarFile = new JarFile(jar)) {
			Manifest manifest = jarFile.getManifest();
			String classPath = manifest == null ? null : manifest.getMainAttributes().getValue(Attributes.Name.CLASS_PATH);
			for (String dependency : StringUtils.split(StringUtils.defaultString(classPath))) {
				File dependencyFile = new File(jar.getParentFile(), dependency);
				if (dependencyFile.isFile() && !classpathEntry.getDependencies().contains(dependencyFile)) {
					classpathEntry.getDependencies().add(dependencyFile);
				}
			}
		} catch (IOException e) {
			throw new RapidDeployException("Unable to read the manifest of [" + jar + "]: " + e.getMessage(), e);
		}
	}
}
