package com.jalvilia.rapiddeploy.utilities.crypto;

import org.springframework.security.crypto.factory.PasswordEncoderFactories;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.security.core.userdetails.UserDetails;

/**
 * Hashes user passwords for storage: bcrypt with a random salt, in Spring Security's "{bcrypt}..."
 * form, so the login can check them with PasswordEncoderFactories.createDelegatingPasswordEncoder().
 */
public class RapidDeployPasswordEncoder {

	private static final PasswordEncoder ENCODER = PasswordEncoderFactories.createDelegatingPasswordEncoder();

	/** The hash of the user's new password; the salt is random, so the user's details add nothing to it. */
	public static String encode(UserDetails user, String rawPassword) {
		return ENCODER.encode(rawPassword);
	}
}
