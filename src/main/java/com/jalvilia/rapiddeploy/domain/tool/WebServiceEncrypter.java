package com.jalvilia.rapiddeploy.domain.tool;

import com.jalvilia.rapiddeploy.exceptions.RapidDeployException;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Builds and reads the token that REST clients send in the Authorization header: the values (user name
 * and password) joined by ":" and Base64 encoded, the credential form of HTTP Basic without its prefix.
 * The snapshot tasks build it so, with the job id encrypted for their target as the password.
 */
public final class WebServiceEncrypter {

	private static final String SEPARATOR = ":";

	private WebServiceEncrypter() {
	}

	public static String encode(String[] values) {
		return Base64.getEncoder().encodeToString(String.join(SEPARATOR, values).getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Returns the user and the password (all after the first ":"); a token that is not Base64 of both
	 * is refused.
	 */
	public static String[] decode(String token) {
		String plain;
		try {
			plain = new String(Base64.getDecoder().decode(token.trim()), StandardCharsets.UTF_8);
		} catch (RuntimeException e) {
			throw new RapidDeployException("Malformed authorisation token.", e);
		}
		String[] values = plain.split(SEPARATOR, 2);
		if (values.length != 2) {
			throw new RapidDeployException("Malformed authorisation token.");
		}
		return values;
	}
}
