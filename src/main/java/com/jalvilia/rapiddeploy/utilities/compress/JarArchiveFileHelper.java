package com.jalvilia.rapiddeploy.utilities.compress;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.jar.JarOutputStream;

/**
 * Jar archives: zip archives whose entries are named with '/' separators.
 */
public class JarArchiveFileHelper {

	/** Creates the jar with the files (not directories), each named by its path relative to baseDir. */
	public static void createNewJar(File jar, List<File> files, File baseDir) throws IOException {
		try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar))) {
			for (File file : files) {
				if (file.isFile()) {
					String name = baseDir.getAbsoluteFile().toPath().relativize(file.getAbsoluteFile().toPath()).toString();
					ZipArchiveFileHelper.add(out, file, name.replace(File.separatorChar, '/'));
				}
			}
		}
	}

	/** Adds the files to the existing jar under the directory path (e.g. META-INF), replacing entries of the same name. */
	public static void addFilesToJar(File jar, List<File> files, String path) throws IOException {
		ZipArchiveFileHelper.addFilesToZip(jar, files, path);
	}
}
