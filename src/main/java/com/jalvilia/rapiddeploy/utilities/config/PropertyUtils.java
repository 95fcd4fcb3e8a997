package com.jalvilia.rapiddeploy.utilities.config;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

import com.jalvilia.rapiddeploy.exceptions.RapidDeployException;

/**
 * Typed reads of {@link Properties} values and loading/saving of properties files.
 */
public class PropertyUtils {

	public static String getProperty(String key, Properties props) {
		return props.getProperty(key);
	}

	/** The trimmed value, empty when the key is missing. */
	public static String getString(String key, Properties props) {
		return getString(key, "", props);
	}

	public static String getString(String key, String defaultValue, Properties props) {
		String value = props.getProperty(key);
		return value == null ? defaultValue : value.trim();
	}

	public static Integer getInt(String key, Properties props) {
		String value = getString(key, props);
		if (value.isEmpty()) {
			return null;
		}
		try {
			return Integer.valueOf(value);
		} catch (NumberFormatException e) {
			throw new RapidDeployException("Property " + key + " is not a number: " + value);
		}
	}

	public static boolean getBoolean(String key, boolean defaultValue, Properties props) {
		String value = props.getProperty(key);
		return value == null ? defaultValue : Boolean.parseBoolean(value.trim());
	}

	/** A comma separated value as a list of its trimmed, non-blank items; empty when the key is missing. */
	public static List<String> getStringList(String key, Properties props) {
		List<String> list = new ArrayList<String>();
		for (String item : StringUtils.split(props.getProperty(key, ""), ',')) {
			if (StringUtils.isNotBlank(item)) {
				list.add(item.trim());
			}
		}
		return list;
	}

	public static ArrayList<String> getKeysMatchingKeyPattern(Properties props, String keyPattern) {
		Pattern pattern = Pattern.compile(keyPattern);
		ArrayList<String> keys = new ArrayList<String>();
		for (String key : props.stringPropertyNames()) {
			if (pattern.matcher(key).find()) {
				keys.add(key);
			}
		}
		return keys;
	}

	public static Properties loadFile(File file) {
		try {
			return PropertyCache.loadProperties(file);
		} catch (IOException e) {
			throw new RapidDeployException("Failed to read properties file " + file.getAbsolutePath(), e);
		}
	}

	public static void saveFile(File file, Properties props, String comment) {
		file.getAbsoluteFile().getParentFile().mkdirs();
		try (OutputStream out = new FileOutputStream(file)) {
			props.store(out, comment);
		} catch (IOException e) {
			throw new RapidDeployException("Failed to write properties file " + file.getAbsolutePath(), e);
		}
	}
}
