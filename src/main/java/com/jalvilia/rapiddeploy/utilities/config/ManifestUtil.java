package com.jalvilia.rapiddeploy.utilities.config;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Reads jar manifests.
 */
public class ManifestUtil {

	private static final Log log = LogFactory.getLog(ManifestUtil.class);

	/** The main attributes of the manifest in the stream, which is closed; empty when there is none. */
	public static Map<String, String> getManifestDetails(InputStream in) {
		Map<String, String> details = new LinkedHashMap<String, String>();
		if (in != null) {
			try {
				for (Map.Entry<Object, Object> e : new Manifest(in).getMainAttributes().entrySet()) {
					details.put(e.getKey().toString(), String.valueOf(e.getValue()));
				}
			} catch (IOException e) {
				log.warn("Unreadable manifest: " + e.getMessage());
			} finally {
				IOUtils.closeQuietly(in);
			}
		}
		return details;
	}

	/** Logs the title and version of every manifest on the classpath. */
	public static void listManifestsForClasspath() {
		try {
			Enumeration<URL> urls = ManifestUtil.class.getClassLoader().getResources(JarFile.MANIFEST_NAME);
			while (urls.hasMoreElements()) {
				URL url = urls.nextElement();
				Map<String, String> details = getManifestDetails(url.openStream());
				log.info(url + ": " + details.get(Attributes.Name.IMPLEMENTATION_TITLE.toString()) + " "
						+ details.get(Attributes.Name.IMPLEMENTATION_VERSION.toString()));
			}
		} catch (IOException e) {
			log.warn("Failed to list the classpath manifests: " + e.getMessage());
		}
	}

	public static String readManifestAttributeByKey(File jar, String key) throws IOException {
		try (JarFile jarFile = new JarFile(jar)) {
			Manifest manifest = jarFile.getManifest();
			return manifest == null ? null : manifest.getMainAttributes().getValue(key);
		}
	}
}
