package com.jalvilia.rapiddeploy.utilities.net;

import java.io.UnsupportedEncodingException;

/**
 * Decodes UTF-8 URL-encoded text.
 */
public class URLDecoder {

	/** The decoded text; throws IllegalArgumentException for malformed escapes. */
	public static String decode(String text) throws UnsupportedEncodingException {
		return text == null ? null : java.net.URLDecoder.decode(text, "UTF-8");
	}

	/** The decoded text, or the text as it is when it cannot be decoded. */
	public static String decodeQuietly(String text) {
		try {
			return decode(text);
		} catch (IllegalArgumentException | UnsupportedEncodingException e) {
			return text;
		}
	}
}
