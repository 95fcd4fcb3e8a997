package com.jalvilia.rapiddeploy.domain.wmb;

import java.io.File;

/**
 * A BAR file (or BAR placeholder) to deploy to an integration server; ordered by path.
 */
public class BarFile implements Comparable<BarFile> {

	private final File file;

	public BarFile(File file, Broker broker, ExecutionGroup executionGroup) {
		this.file = file;
	}

	public String getAbsolutePath() {
		return file.getAbsolutePath();
	}

	public String getFileName() {
		return file.getName();
	}

	@Override
	public int compareTo(BarFile other) {
		return getAbsolutePath().compareTo(other.getAbsolutePath());
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof BarFile && getAbsolutePath().equals(((BarFile) other).getAbsolutePath());
	}

	@Override
	public int hashCode() {
		return getAbsolutePath().hashCode();
	}
}
