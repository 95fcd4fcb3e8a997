package com.jalvilia.rapiddeploy.domain.deploy;

/**
 * Archive kinds, named by their file extension. gzip comes last: the package screens offer only
 * the types before it.
 */
public enum ArchiveType {
	jar, war, ear, rar, zip, tar, gzip;

	/**
	 * The type of a file extension, ignoring case; "gz" is gzip; none for a blank extension.
	 */
	public static ArchiveType getType(String extension) {
		if (extension == null || extension.isBlank()) {
			return null;
		}
		if ("gz".equalsIgnoreCase(extension)) {
			return gzip;
		}
		for (ArchiveType type : values()) {
			if (type.name().equalsIgnoreCase(extension)) {
				return type;
			}
		}
		throw new IllegalArgumentException("Unknown archive type [" + extension + "]");
	}

	public static String[] getAllAsString() {
		ArchiveType[] types = values();
		String[] names = new String[types.length];
		for (int i = 0; i < types.length; i++) {
			names[i] = types[i].name();
		}
		return names;
	}
}
