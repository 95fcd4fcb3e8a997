package com.jalvilia.rapiddeploy.utilities.config;

import java.io.File;
import java.util.Properties;

/**
 * Loads the configuration file that a deployment task is given.
 */
public class ConfigurationLoader {

	public static Properties getCustomProperties(File file) {
		return PropertyUtils.loadFile(file);
	}
}
