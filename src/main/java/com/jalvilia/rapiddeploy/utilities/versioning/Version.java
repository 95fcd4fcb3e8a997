package com.jalvilia.rapiddeploy.utilities.versioning;

import java.io.Serializable;
import java.math.BigInteger;

import org.apache.commons.lang3.StringUtils;

/**
 * A version such as "5.2.0" or "1.10-SNAPSHOT". Versions compare part by part (split at '.', '-' and
 * '_'): numbers by value, other parts as text, and a missing part counts as 0, so "1.2" equals "1.2.0"
 * and "1.10" is after "1.9".
 */
public class Version implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String version;

	public Version(String version) {
		this.version = StringUtils.defaultString(version).trim();
	}

	public static int compareTo(Version v1, Version v2) {
		return compareTo(v1 == null ? null : v1.version, v2 == null ? null : v2.version);
	}

	/** Negative, zero or positive as v1 is before, the same as or after v2; null is before everything. */
	public static int compareTo(String v1, String v2) {
		if (v1 == null || v2 == null) {
			return v1 == null ? (v2 == null ? 0 : -1) : 1;
		}
		String[] parts1 = StringUtils.split(v1.trim(), ".-_");
		String[] parts2 = StringUtils.split(v2.trim(), ".-_");
		for (int i = 0; i < Math.max(parts1.length, parts2.length); i++) {
			String p1 = i < parts1.length ? parts1[i] : "0";
			String p2 = i < parts2.length ? parts2[i] : "0";
			int result;
			if (StringUtils.isNumeric(p1) && StringUtils.isNumeric(p2)) {
				result = new BigInteger(p1).compareTo(new BigInteger(p2));
			} else if (StringUtils.isNumeric(p1) != StringUtils.isNumeric(p2)) {
				result = StringUtils.isNumeric(p1) ? 1 : -1;
			} else {
				result = p1.compareToIgnoreCase(p2);
			}
			if (result != 0) {
				return result;
			}
		}
		return 0;
	}

	public static boolean equals(Version v1, Version v2) {
		return compareTo(v1, v2) == 0;
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof Version && compareTo(this, (Version) other) == 0;
	}

	@Override
	public int hashCode() {
		String[] parts = StringUtils.split(version, ".-_");
		int end = parts.length;
		while (end > 0 && StringUtils.isNumeric(parts[end - 1]) && new BigInteger(parts[end - 1]).signum() == 0) {
			end--;
		}
		int hash = 1;
		for (int i = 0; i < end; i++) {
			if (StringUtils.isNumeric(parts[i])) {
				hash = 31 * hash + new BigInteger(parts[i]).hashCode();
			} else {
				for (char c : parts[i].toCharArray()) {
					hash = 31 * hash + Character.toLowerCase(Character.toUpperCase(c));
				}
			}
		}
		return hash;
	}

	@Override
	public String toString() {
		return version;
	}
}
