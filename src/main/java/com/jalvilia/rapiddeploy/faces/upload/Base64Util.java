package com.jalvilia.rapiddeploy.faces.upload;

import org.apache.commons.codec.binary.Base64;

/**
 * Convert a string to and from a base-64 representation.
 */
public class Base64Util {

	/**
	 * Encode a string.
	 * @param initial - the value being encoded.
	 * @return the base-64 encoding of the string.
	 */
	public static String encode(final String initial) {
		// Uses the URL-safe alphabet without padding so the result can sit in a query string
		// unescaped; bytes come from the platform default charset.
		return Base64.encodeBase64URLSafeString(initial.getBytes());
	}

	/**
	 * Decode a string.
	 * @param encoded - the base-64 string being decoded.
	 * @return the decoded string, from its base-64 representation.
	 */
	public static String decode(final String encoded) {
		// Decodes with the platform default charset, so it round-trips encode only on the same JVM
		// charset.
		return new String(Base64.decodeBase64(encoded));
	}

}
