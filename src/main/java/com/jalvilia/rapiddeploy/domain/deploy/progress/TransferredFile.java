package com.jalvilia.rapiddeploy.domain.deploy.progress;

import java.io.File;
import java.io.Serializable;

/**
 * A file the job log reports as copied to the target.
 */
public class TransferredFile implements Serializable {
	private static final long serialVersionUID = 1L;

	private final File file;

	public TransferredFile(String path) {
		this.file = new File(path);
	}

	public File getFile() {
		return file;
	}
}
