package com.jalvilia.rapiddeploy.utilities.lang;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * String helpers beyond those of commons-lang, mostly for the "_n" index suffixes of copied sections
 * (e.g. "datasource_3_1": third data source, its first copy).
 */
public class StringUtils {

	private static final Pattern UNDERSCORE_NUMERIC = Pattern.compile("((?:_\\d+)+)$");
	private static final Pattern LAST_NUMBER = Pattern.compile("(\\d+)$");

	public static boolean isEmptyString(String text) {
		return text == null || text.trim().isEmpty();
	}

	public static boolean isBlank(String text) {
		return org.apache.commons.lang3.StringUtils.isBlank(text);
	}

	public static boolean isNotBlank(String text) {
		return org.apache.commons.lang3.StringUtils.isNotBlank(text);
	}

	/** The text, or "" for null. */
	public static String getOriginalOrEmptyString(String text) {
		return text == null ? "" : text;
	}

	/** "targetHostName" becomes "Target Host Name". */
	public static String attributeToText(String attribute) {
		String spaced = org.apache.commons.lang3.StringUtils.join(
				org.apache.commons.lang3.StringUtils.splitByCharacterTypeCamelCase(attribute), ' ');
		return org.apache.commons.lang3.StringUtils.capitalize(spaced.replaceAll("\\s+", " ").trim());
	}

	/** True when the text has at least count digits in a row. */
	public static boolean containsContiguousDigits(String text, int count) {
		return text != null && Pattern.compile("\\d{" + count + "}").matcher(text).find();
	}

	/** True when the text ends with an index such as "_2" or "_3_1". */
	public static boolean containsUnderscoreNumeric(String text) {
		return text != null && UNDERSCORE_NUMERIC.matcher(text).find();
	}

	/** The index at the end of the text ("x_3_1" gives "_3_1"), or "" when it has none. */
	public static String getLastUnderscoreNumeric(String text) {
		Matcher matcher = UNDERSCORE_NUMERIC.matcher(text);
		return matcher.find() ? matcher.group(1) : "";
	}

	/** The text without its last index part ("x_3_1" gives "x_3"). */
	public static String removeLastUnderscoreNumeric(String text) {
		return text.replaceFirst("_\\d+$", "");
	}

	/** The text with its last number one higher ("_3_1" gives "_3_2"). */
	public static String incrementLastNumeric(String text) {
		Matcher matcher = LAST_NUMBER.matcher(text);
		if (!matcher.find()) {
			return text;
		}
		return text.substring(0, matcher.start()) + (Long.parseLong(matcher.group(1)) + 1);
	}

	/** True when a line of the list contains the text. */
	public static boolean isStringInList(String text, List<String> lines) {
		for (String line : lines) {
			if (line != null && line.contains(text)) {
				return true;
			}
		}
		return false;
	}

	/** The text padded with the character to length, on the left when padLeft, else on the right. */
	public static String paddingString(String text, int length, char padding, boolean padLeft) {
		String value = text == null ? "" : text;
		return padLeft ? org.apache.commons.lang3.StringUtils.leftPad(value, length, padding)
				: org.apache.commons.lang3.StringUtils.rightPad(value, length, padding);
	}
}
