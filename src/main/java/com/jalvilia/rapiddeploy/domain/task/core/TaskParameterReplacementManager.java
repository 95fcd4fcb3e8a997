package com.jalvilia.rapiddeploy.domain.task.core;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class TaskParameterReplacementManager {

	/**
	 * Replaces every occurrence of each key of the map, taken literally (e.g. "${domainName}" or
	 * "@@DB_URL@@"), with the value's text.
	 */
	public String replaceOutputParameters(String text, Map<String, Object> parameters) {
		String result = text;
		for (Map.Entry<String, Object> parameter : parameters.entrySet()) {
			result = StringUtils.replace(result, parameter.getKey(), String.valueOf(parameter.getValue()));
		}
		return result;
	}
}
