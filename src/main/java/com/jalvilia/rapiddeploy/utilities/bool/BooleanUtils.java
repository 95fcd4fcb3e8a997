package com.jalvilia.rapiddeploy.utilities.bool;

/**
 * Booleans that may be missing: null counts as false.
 */
public class BooleanUtils {

	public static boolean getSafeValue(Boolean value) {
		return Boolean.TRUE.equals(value);
	}

	/** True only for "true", ignoring case and surrounding blanks. */
	public static boolean getSafeValue(String value) {
		return value != null && Boolean.parseBoolean(value.trim());
	}
}
