package com.jalvilia.rapiddeploy.domain.constants;

public final class SecurityConstants {

	/**
	 * Placeholder shown in password fields in place of a stored password; a field still holding it
	 * was left unchanged.
	 */
	public static final String NOT_A_PASSWORD = "********";

	private SecurityConstants() {
	}
}
