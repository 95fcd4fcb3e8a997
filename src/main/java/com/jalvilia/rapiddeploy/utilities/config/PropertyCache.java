package com.jalvilia.rapiddeploy.utilities.config;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The program's settings: the bundled {@code rapiddeploy.properties} from the classpath, overridden by the file that
 * the system property {@code rapiddeploy.properties} names, or else by {@code $MV_HOME/bin/rapiddeploy.properties}.
 * Loaded once, without Spring, so listeners and static initialisers can read it.
 */
public class PropertyCache {

	private static final Log log = LogFactory.getLog(PropertyCache.class);

	public static final String PROPERTIES_FILE = "rapiddeploy.properties";

	private static Properties properties;

	public static synchronized Properties getProperties() {
		if (properties == null) {
			Properties props = new Properties();
			InputStream in = PropertyCache.class.getClassLoader().getResourceAsStream(PROPERTIES_FILE);
			try {
				if (in != null) {
					props.load(in);
				}
				File external = getExternalFile();
				if (external != null && external.isFile()) {
					log.info("Loading properties from: " + external.getAbsolutePath());
					props.putAll(loadProperties(external));
				}
			} catch (IOException e) {
				log.error("Failed to load " + PROPERTIES_FILE + ": " + e.getMessage(), e);
			} finally {
				IOUtils.closeQuietly(in);
			}
			properties = props;
		}
		return properties;
	}

	private static File getExternalFile() {
		String path = System.getProperty(PROPERTIES_FILE);
		if (path != null) {
			return new File(path);
		}
		String mvHome = System.getProperty("MV_HOME", System.getenv("MV_HOME"));
		return mvHome == null ? null : new File(mvHome, "bin" + File.separator + PROPERTIES_FILE);
	}

	public static String getProperty(String key) {
		String value = getProperties().getProperty(key);
		return value == null ? null : value.trim();
	}

	public static Number getPropertyAsNumber(String key, int defaultValue) {
		String value = getProperty(key);
		return NumberUtils.isCreatable(value) ? NumberUtils.createNumber(value) : Integer.valueOf(defaultValue);
	}

	public static Properties loadProperties(File file) throws IOException {
		Properties props = new Properties();
		try (InputStream in = new FileInputStream(file)) {
			props.load(in);
		}
		return props;
	}
}
