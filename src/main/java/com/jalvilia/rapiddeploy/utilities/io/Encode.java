package com.jalvilia.rapiddeploy.utilities.io;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Encodings that other products expect in their configuration files.
 */
public class Encode {

	/** The WebSphere xor form of a password (without its "{xor}" prefix): each byte XOR '_', then Base64. */
	public static String encodeWAS(String password) {
		byte[] bytes = password.getBytes(StandardCharsets.UTF_8);
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = (byte) (bytes[i] ^ '_');
		}
		return Base64.getEncoder().encodeToString(bytes);
	}
}
