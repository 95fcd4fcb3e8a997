package com.jalvilia.rapiddeploy.domain.file;

import java.util.ArrayList;
import java.util.List;

/**
 * A file that can report on the access to it along its path, for messages about files that cannot
 * be read or created.
 */
public class File extends java.io.File {
	private static final long serialVersionUID = 1L;

	public File(String pathname) {
		super(pathname);
	}

	/**
	 * The folders from the root down to this file, and the file.
	 */
	private List<java.io.File> getPathFiles() {
		List<java.io.File> files = new ArrayList<>();
		for (java.io.File file = getAbsoluteFile(); file != null; file = file.getParentFile()) {
			files.add(0, file);
		}
		return files;
	}

	/**
	 * What stands in the way of using this file: the first part of its path that does not exist,
	 * folders that cannot be entered, and whether the deepest existing part is writable.
	 */
	public List<String> getMessages() {
		List<String> messages = new ArrayList<>();
		java.io.File deepest = null;
		for (java.io.File file : getPathFiles()) {
			if (!file.exists()) {
				messages.add("[" + file.getPath() + "] does not exist.");
				break;
			}
			if (file.isDirectory() && !file.canExecute()) {
				messages.add("[" + file.getPath() + "] cannot be entered.");
			}
			deepest = file;
		}
		if (deepest != null && !deepest.canWrite()) {
			messages.add("[" + deepest.getPath() + "] is not writable.");
		}
		return messages;
	}

	/**
	 * One line per part of the path, root first: its type (d for a folder), its read, write and
	 * execute access for this process, and its path; a missing part shows as "?".
	 */
	public String getFileTreeAsString() {
		StringBuilder tree = new StringBuilder();
		for (java.io.File file : getPathFiles()) {
			if (file.exists()) {
				tree.append(file.isDirectory() ? 'd' : '-').append(file.canRead() ? 'r' : '-').append(file.canWrite() ? 'w' : '-')
						.append(file.canExecute() ? 'x' : '-');
			} else {
				tree.append("????");
			}
			tree.append(' ').append(file.getPath()).append(System.lineSeparator());
		}
		return tree.toString();
	}
}
