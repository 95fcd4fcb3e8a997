package com.jalvilia.rapiddeploy.utilities.io;

import java.io.File;

/**
 * Tells whether files can be written in a directory.
 */
public class FileDirectoryWritableValidator {

	/** True when the path is a directory this process can write to. */
	public boolean validate(String path) {
		File directory = new File(path);
		return directory.isDirectory() && directory.canWrite();
	}
}
