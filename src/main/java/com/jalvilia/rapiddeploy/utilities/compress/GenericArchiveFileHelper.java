package com.jalvilia.rapiddeploy.utilities.compress;

import java.io.File;

/**
 * Paths of files going into or coming from an archive.
 */
public class GenericArchiveFileHelper {

	/** The path of the file's directory relative to root ("" for a file directly in root), e.g. (/a, /a/b/c.txt) gives "b". */
	public static String getPathRelativeToRoot(File root, File file) {
		File parent = file.getAbsoluteFile().getParentFile();
		if (parent == null) {
			return "";
		}
		return root.getAbsoluteFile().toPath().normalize().relativize(parent.toPath().normalize()).toString();
	}
}
