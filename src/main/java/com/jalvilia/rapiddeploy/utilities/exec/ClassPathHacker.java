package com.jalvilia.rapiddeploy.utilities.exec;

import com.jalvilia.rapiddeploy.utilities.lang.ClasspathUtils;

import java.io.File;

/**
 * Adds a jar (e.g. a product's client API) to the system class loader of this JVM at run time.
 */
public class ClassPathHacker {

	public static void addFile(String path) {
		addFile(new File(path));
	}

	public static void addFile(File file) {
		ClasspathUtils.addFile(file, ClassLoader.getSystemClassLoader());
	}
}
