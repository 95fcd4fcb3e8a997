package com.jalvilia.rapiddeploy.domain.deploy.pojo;

import com.jalvilia.rapiddeploy.utilities.io.FileServices;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.TreeSet;

import org.apache.commons.lang3.StringUtils;

/**
 * The file services plus reading properties from files and turning property sources into
 * {@link EnvironmentProperty} lists.
 */
public abstract class EnvironmentPropertyFileServices extends FileServices {

	/**
	 * The properties of those files whose names end with the suffix, merged in the files' order.
	 */
	public static Properties loadPropertiesBySuffix(String suffix, File[] files, boolean failOnError) {
		Properties properties = new Properties();
		for (File file : files) {
			if (file.getName().endsWith(suffix)) {
				properties.putAll(loadPropertiesByFile(file, failOnError));
			}
		}
		return properties;
	}

	/**
	 * The properties ordered by key.
	 */
	public static List<EnvironmentProperty> convertToList(Properties properties) {
		List<EnvironmentProperty> list = new ArrayList<>();
		for (String key : new TreeSet<>(properties.stringPropertyNames())) {
			list.add(new EnvironmentProperty(key, properties.getProperty(key)));
		}
		return list;
	}

	/**
	 * One property with an empty value for each distinct token, delimiters included, found in the
	 * lines, in the order they first appear.
	 */
	public static List<EnvironmentProperty> getKeysFromTokenizedStringArray(String[] lines, String startDelimiter, String endDelimiter) {
		List<EnvironmentProperty> list = new ArrayList<>();
		List<String> keys = new ArrayList<>();
		for (String line : lines) {
			String[] tokens = StringUtils.substringsBetween(line, startDelimiter, endDelimiter);
			if (tokens != null) {
				for (String token : tokens) {
					String key = startDelimiter + token + endDelimiter;
					if (StringUtils.isNotBlank(token) && !keys.contains(key)) {
						keys.add(key);
						list.add(new EnvironmentProperty(key, ""));
					}
				}
			}
		}
		return list;
	}
}
