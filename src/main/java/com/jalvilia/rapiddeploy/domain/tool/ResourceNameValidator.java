package com.jalvilia.rapiddeploy.domain.tool;

import com.jalvilia.rapiddeploy.exceptions.ValidationException;

import java.util.regex.Pattern;

/**
 * The rule shared by the names of projects, servers, environments, applications and resources.
 * Names become parts of dot-separated target names and of file names, so only letters, digits,
 * '_' and '-' are allowed.
 */
public final class ResourceNameValidator {

	private static final Pattern VALID_NAME = Pattern.compile("[A-Za-z0-9_-]+");

	private ResourceNameValidator() {
	}

	public static void validate(String name) throws ValidationException {
		if (name == null || !VALID_NAME.matcher(name).matches()) {
			throw new ValidationException("Invalid name [" + name + "]: use only letters, digits, '_' and '-'.");
		}
	}
}
