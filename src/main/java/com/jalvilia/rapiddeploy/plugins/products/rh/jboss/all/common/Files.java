package com.jalvilia.rapiddeploy.plugins.products.rh.jboss.all.common;

import java.io.File;

/**
 * Builds file paths from a parent and names; nothing is created on disk.
 */
public final class Files {

	private Files() {
	}

	public static File createFile(File parent, String child) {
		return new File(parent, child);
	}

	/**
	 * The parent followed by each name, joined by the file separator, e.g. ("/opt/java", "bin",
	 * "java") gives "/opt/java/bin/java".
	 */
	public static String createPath(String parent, String... names) {
		File path = new File(parent);
		for (String name : names) {
			path = new File(path, name);
		}
		return path.getPath();
	}
}
