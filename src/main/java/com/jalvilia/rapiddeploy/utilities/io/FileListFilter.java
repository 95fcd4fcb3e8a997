package com.jalvilia.rapiddeploy.utilities.io;

import java.io.File;
import java.io.FilenameFilter;
import java.util.regex.Pattern;

/**
 * Accepts the file names that contain the pattern, or, for a regular expression, in which it is found.
 */
public class FileListFilter implements FilenameFilter {

	private final String pattern;
	private final Pattern regex;

	public FileListFilter(String pattern) {
		this(pattern, false);
	}

	public FileListFilter(String pattern, boolean isRegex) {
		this.pattern = pattern;
		this.regex = isRegex ? Pattern.compile(pattern) : null;
	}

	public String getPattern() {
		return pattern;
	}

	public boolean accept(File dir, String name) {
		return regex != null ? regex.matcher(name).find() : name.contains(pattern);
	}
}
