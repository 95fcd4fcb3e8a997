package com.jalvilia.rapiddeploy.domain.wmq;

import java.io.File;

/**
 * An MQSC file of a folder of a queue manager; ordered by path.
 */
public class MqscFile implements Comparable<MqscFile> {

	private final File file;

	public MqscFile(File file, QueueManager queueManager, WMQFolder folder) {
		this.file = file;
	}

	public String getAbsolutePath() {
		return file.getAbsolutePath();
	}

	public String getFileName() {
		return file.getName();
	}

	@Override
	public int compareTo(MqscFile other) {
		return getAbsolutePath().compareTo(other.getAbsolutePath());
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof MqscFile && getAbsolutePath().equals(((MqscFile) other).getAbsolutePath());
	}

	@Override
	public int hashCode() {
		return getAbsolutePath().hashCode();
	}
}
