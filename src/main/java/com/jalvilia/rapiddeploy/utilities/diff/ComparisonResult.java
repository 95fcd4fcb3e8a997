package com.jalvilia.rapiddeploy.utilities.diff;

import java.util.Map;
import java.util.TreeMap;
import java.util.zip.ZipEntry;

/**
 * The differences of two archives: for each entry path, how it differs and its entries (left and right
 * where it is on both sides, else the one side's).
 */
public class ComparisonResult {

	public enum ResultType {
		ADDED, REMOVED, CHANGED, UNCHANGED
	}

	private final Map<String, Map.Entry<ResultType, ZipEntry[]>> resultMap = new TreeMap<String, Map.Entry<ResultType, ZipEntry[]>>();

	/** The entries by path, sorted by path. */
	public Map<String, Map.Entry<ResultType, ZipEntry[]>> getResultMap() {
		return resultMap;
	}

	void put(String path, ResultType type, ZipEntry... entries) {
		resultMap.put(path, Map.entry(type, entries));
	}
}
