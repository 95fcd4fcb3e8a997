package com.jalvilia.rapiddeploy.domain.tool;

import com.jalvilia.rapiddeploy.exceptions.RapidDeployException;
import com.jalvilia.rapiddeploy.utilities.crypto.EncryptionUtils;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Builds and reads the token that REST clients send in the Authorization header: the user name and
 * password, each Base64 encoded, joined and encrypted as one value.
 */
public final class WebServiceEncrypter {

	private static final String TOKEN_KEY = "webServiceToken";
	private static final String SEPARATOR = ":";

	private WebServiceEncrypter() {
	}

	public static String encode(String[] values) {
		StringBuilder plain = new StringBuilder();
		for (String value : values) {
			if (plain.length() > 0) {
				plain.append(SEPARATOR);
			}
			plain.append(Base64.getEncoder().encodeToString(value.getBytes(StandardCharsets.UTF_8)));
		}
		return EncryptionUtils.encryptValue(TOKEN_KEY, plain.toString());
	}

	/**
	 * Returns the values in the order they were encoded; a token that does not decrypt to user and
	 * password is refused.
	 */
	public static String[] decode(String token) {
		String plain;
		try {
			plain = EncryptionUtils.decryptValue(TOKEN_KEY, token);
		} catch (Exception e) {
			throw new RapidDeployException("Malformed authorisation token.", e);
		}
		String[] parts = plain == null ? new String[0] : plain.split(SEPARATOR, -1);
		if (parts.length != 2) {
			throw new RapidDeployException("Malformed authorisation token.");
		}
		try {
			String[] values = new String[parts.length];
			for (int i = 0; i < parts.length; i++) {
				values[i] = new String(Base64.getDecoder().decode(parts[i]), StandardCharsets.UTF_8);
			}
			return values;
		} catch (IllegalArgumentException e) {
			throw new RapidDeployException("Malformed authorisation token.", e);
		}
	}
}
