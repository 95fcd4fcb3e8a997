package com.jalvilia.rapiddeploy.utilities.net;

import java.nio.charset.StandardCharsets;

/**
 * Encodes text for a URL query or path segment in UTF-8, spaces as %20.
 */
public class URLEncoder {

	/** The encoded text; null gives "". */
	public static String encodeQuietly(String text) {
		if (text == null) {
			return "";
		}
		return java.net.URLEncoder.encode(text, StandardCharsets.UTF_8).replace("+", "%20");
	}
}
