package com.jalvilia.rapiddeploy.faces;

import org.apache.commons.lang3.StringUtils;

/**
 * Text helpers for the screens.
 */
public class Functions {

	/**
	 * A task parameter name as a label: "targetDirectoryPath" becomes "Target Directory Path".
	 */
	public static String parameterToText(String parameterName) {
		if (StringUtils.isBlank(parameterName)) {
			return parameterName;
		}
		return StringUtils.capitalize(StringUtils.join(StringUtils.splitByCharacterTypeCamelCase(parameterName), ' '));
	}
}
