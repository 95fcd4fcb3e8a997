package com.jalvilia.rapiddeploy.utilities.diff;

import com.jalvilia.rapiddeploy.utilities.diff.ComparisonResult.ResultType;

import java.io.File;
import java.io.IOException;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Compares two archives entry by entry: entries only on the right are ADDED, only on the left REMOVED,
 * and on both sides CHANGED or UNCHANGED by their size and CRC.
 */
public class ZipFilesComparator {

	private final File left;
	private final File right;

	public ZipFilesComparator(File left, File right) {
		this.left = left;
		this.right = right;
	}

	public ZipFilesComparator(String left, String right) {
		this(new File(left), new File(right));
	}

	public ComparisonResult getDifferences() throws IOException {
		ComparisonResult result = new ComparisonResult();
		try (ZipFile leftZip = new ZipFile(left); ZipFile rightZip = new ZipFile(right)) {
			Enumeration<? extends ZipEntry> leftEntries = leftZip.entries();
			while (leftEntries.hasMoreElements()) {
				ZipEntry leftEntry = leftEntries.nextElement();
				ZipEntry rightEntry = rightZip.getEntry(leftEntry.getName());
				if (rightEntry == null) {
					result.put(leftEntry.getName(), ResultType.REMOVED, leftEntry);
				} else {
					boolean same = leftEntry.getSize() == rightEntry.getSize() && leftEntry.getCrc() == rightEntry.getCrc();
					result.put(leftEntry.getName(), same ? ResultType.UNCHANGED : ResultType.CHANGED, leftEntry, rightEntry);
				}
			}
			Enumeration<? extends ZipEntry> rightEntries = rightZip.entries();
			while (rightEntries.hasMoreElements()) {
				ZipEntry rightEntry = rightEntries.nextElement();
				if (leftZip.getEntry(rightEntry.getName()) == null) {
					result.put(rightEntry.getName(), ResultType.ADDED, rightEntry);
				}
			}
		}
		return result;
	}
}
