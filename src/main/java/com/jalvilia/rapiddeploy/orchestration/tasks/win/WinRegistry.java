package com.jalvilia.rapiddeploy.orchestration.tasks.win;

import com.jalvilia.rapiddeploy.exceptions.CommandExecutionException;
import com.jalvilia.rapiddeploy.exceptions.CommandInvocationException;
import com.jalvilia.rapiddeploy.utilities.exec.LocalScriptRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads and writes the Windows registry through the reg command of Windows. The hkey is the
 * handle of HKEY_LOCAL_MACHINE (0x80000002), else HKEY_CURRENT_USER (0x80000001); the wow64 flag of
 * the callers is 0, the registry view that reg uses by default.
 */
public class WinRegistry {

	private static final int HKEY_LOCAL_MACHINE = 0x80000002;

	/** One value line of "reg query": four spaces, name, type, data. */
	private static final Pattern VALUE_LINE = Pattern.compile("^ {4}(.+?) {4}(REG_\\w+)(?: {4}(.*))?$");

	private WinRegistry() {
	}

	public static void createKey(int hkey, String key) throws CommandExecutionException, CommandInvocationException {
		reg("add", path(hkey, key), "/f");
	}

	public static void deleteKey(int hkey, String key) throws CommandExecutionException, CommandInvocationException {
		reg("delete", path(hkey, key), "/f");
	}

	public static void deleteValue(int hkey, String key, String name, int wow64) throws CommandExecutionException, CommandInvocationException {
		reg("delete", path(hkey, key), "/v", name, "/f");
	}

	public static void writeStringValue(int hkey, String key, String name, String value, int wow64) throws CommandExecutionException, CommandInvocationException {
		reg("add", path(hkey, key), "/v", name, "/t", "REG_SZ", "/d", value, "/f");
	}

	/** The data of the value, or null when the key holds no value of that name. */
	public static String readString(int hkey, String key, String name, int wow64) throws CommandExecutionException, CommandInvocationException {
		return parseValues(reg("query", path(hkey, key), "/v", name)).get(name);
	}

	/** The values directly under the key, by name. */
	public static Map<String, String> readStringValues(int hkey, String key, int wow64) throws CommandExecutionException, CommandInvocationException {
		return parseValues(reg("query", path(hkey, key)));
	}

	static Map<String, String> parseValues(String output) {
		Map<String, String> values = new LinkedHashMap<String, String>();
		for (String line : output.split("\\r?\\n")) {
			Matcher matcher = VALUE_LINE.matcher(line);
			if (matcher.matches()) {
				values.put(matcher.group(1), matcher.group(3) == null ? "" : matcher.group(3));
			}
		}
		return values;
	}

	static String path(int hkey, String key) {
		return (hkey == HKEY_LOCAL_MACHINE ? "HKLM" : "HKCU") + "\\" + key;
	}

	private static String reg(String... args) throws CommandExecutionException, CommandInvocationException {
		List<String> command = new ArrayList<String>();
		command.add("reg");
		command.addAll(Arrays.asList(args));
		return String.join("\n", LocalScriptRunner.getInstance().run(command.toArray(new String[command.size()]), (String) null));
	}
}
