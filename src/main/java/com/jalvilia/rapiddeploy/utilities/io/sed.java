package com.jalvilia.rapiddeploy.utilities.io;

import com.jalvilia.rapiddeploy.exceptions.RapidDeployException;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Search and replace in a text file, as the sed command does: reads in, writes the result to out (which
 * may be the same file). The replacement is taken literally.
 */
public class sed {

	private static final Log log = LogFactory.getLog(sed.class);

	private static final String MASK = "********";

	/** Replaces every match of the regular expression. */
	public static void replaceAll(File in, File out, String regex, String replacement) {
		replaceAll(in, out, regex, replacement, false);
	}

	/** Replaces every match of the regular expression; a secret replacement is not written to the log. */
	public static void replaceAll(File in, File out, String regex, String replacement, boolean secret) {
		String text = read(in);
		Matcher matcher = Pattern.compile(regex).matcher(text);
		if (matcher.find()) {
			log.info("Replacing [" + regex + "] with [" + (secret ? MASK : replacement) + "] in " + out);
			write(out, matcher.replaceAll(Matcher.quoteReplacement(replacement)));
		} else if (!in.equals(out)) {
			write(out, text);
		}
	}

	/** Replaces every occurrence of the plain text search; logValue is what the log shows as the replacement. */
	public static void replaceAllNoRegEx(File in, File out, String search, String replacement, String logValue) {
		String text = read(in);
		if (text.contains(search)) {
			log.info("Replacing [" + search + "] with [" + logValue + "] in " + out);
			write(out, StringUtils.replace(text, search, replacement));
		} else if (!in.equals(out)) {
			write(out, text);
		}
	}

	private static String read(File file) {
		try {
			return FileUtils.readFileToString(file, Charset.defaultCharset());
		} catch (IOException e) {
			throw new RapidDeployException("Cannot read " + file + ": " + e.getMessage(), e);
		}
	}

	private static void write(File file, String text) {
		try {
			FileUtils.writeStringToFile(file, text, Charset.defaultCharset());
		} catch (IOException e) {
			throw new RapidDeployException("Cannot write " + file + ": " + e.getMessage(), e);
		}
	}
}
