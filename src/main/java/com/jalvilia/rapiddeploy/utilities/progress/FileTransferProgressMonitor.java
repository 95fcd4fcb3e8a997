package com.jalvilia.rapiddeploy.utilities.progress;

import java.io.File;

/**
 * The progress of sending one file to the target.
 */
public class FileTransferProgressMonitor extends ProgressMonitor {

	private static final long serialVersionUID = 1L;

	private final File file;
	private boolean success;

	public FileTransferProgressMonitor(File file) {
		super("FILE_TRANSFER");
		this.file = file;
	}

	public File getFile() {
		return file;
	}

	/** The transfer has ended, successfully or not. */
	public void completed(boolean success) {
		this.success = success;
		completed();
	}

	public boolean isSuccess() {
		return success;
	}
}
