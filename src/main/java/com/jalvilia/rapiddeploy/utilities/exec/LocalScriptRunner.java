package com.jalvilia.rapiddeploy.utilities.exec;

import com.jalvilia.rapiddeploy.exceptions.CommandExecutionException;
import com.jalvilia.rapiddeploy.exceptions.CommandInvocationException;
import com.jalvilia.rapiddeploy.utilities.log.LogMasker;
import com.jalvilia.rapiddeploy.utilities.os.OsUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.tools.ant.types.Commandline;

/**
 * Runs a command on this machine: in the given directory, with the given environment variables added to
 * this process's own, its output (stdout and stderr together) written line by line to the given log and
 * returned (the run methods that give a String give the list's text, "[line1, line2]", which their callers
 * read). The exit code is checked against the expected one (0 unless given) when checkExitCode is true;
 * a mismatch throws CommandExecutionException, a command that cannot be started CommandInvocationException.
 * A single command line (String) is handed to the OS shell, an argument array is started as it is.
 * When an exit string is given, the run returns as soon as a line contains it and leaves the process
 * running (e.g. a server start script), its further output still going to the log.
 */
public class LocalScriptRunner {

	private final Log log;

	private LocalScriptRunner(Log log) {
		this.log = log != null ? log : LogFactory.getLog(LocalScriptRunner.class);
	}

	public static LocalScriptRunner getInstance() {
		return new LocalScriptRunner(null);
	}

	public static LocalScriptRunner getInstance(Log log) {
		return new LocalScriptRunner(log);
	}

	public String run(String command) throws CommandExecutionException, CommandInvocationException {
		return run(command, true);
	}

	public String run(String command, boolean checkExitCode) throws CommandExecutionException, CommandInvocationException {
		return run(command, checkExitCode, null, null);
	}

	public ArrayList<String> run(String command, String startDir) throws CommandExecutionException, CommandInvocationException {
		return run(command, null, startDir);
	}

	public ArrayList<String> run(String command, Map<String, String> env, String startDir)
			throws CommandExecutionException, CommandInvocationException {
		return execute(shell(command), true, env, startDir, null, null, null);
	}

	public ArrayList<String> run(String[] command, String startDir) throws CommandExecutionException, CommandInvocationException {
		return execute(command, true, null, startDir, null, null, null);
	}

	public String run(String command, boolean checkExitCode, Map<String, String> env, String startDir)
			throws CommandExecutionException, CommandInvocationException {
		return run(command, checkExitCode, env, startDir, null);
	}

	public String run(String command, boolean checkExitCode, Map<String, String> env, String startDir, Integer successCode)
			throws CommandExecutionException, CommandInvocationException {
		return execute(shell(command), checkExitCode, env, startDir, null, successCode, null).toString();
	}

	public String run(String[] command, boolean checkExitCode, Map<String, String> env, String startDir)
			throws CommandExecutionException, CommandInvocationException {
		return run(command, checkExitCode, env, startDir, null);
	}

	public String run(String[] command, boolean checkExitCode, Map<String, String> env, String startDir, String exitString)
			throws CommandExecutionException, CommandInvocationException {
		return execute(command, checkExitCode, env, startDir, exitString, null, null).toString();
	}

	public String run(String[] command, boolean checkExitCode, Map<String, String> env, String startDir, String exitString,
			Integer successCode) throws CommandExecutionException, CommandInvocationException {
		return execute(command, checkExitCode, env, startDir, exitString, successCode, null).toString();
	}

	/**
	 * As run, with the content of inputFile given to the command's standard input.
	 */
	public String run(String[] command, boolean checkExitCode, Map<String, String> env, String startDir, String exitString,
			String inputFile) throws CommandExecutionException, CommandInvocationException {
		return execute(command, checkExitCode, env, startDir, exitString, null, inputFile).toString();
	}

	public String runEscapeResponse(String[] command, boolean checkExitCode, Map<String, String> env, String startDir,
			String exitString) throws CommandExecutionException, CommandInvocationException {
		return runEscapeResponse(command, checkExitCode, env, startDir, exitString, null);
	}

	/**
	 * As run, with the output escaped by {@link #listToStringEscapeValues(List)}.
	 */
	public String runEscapeResponse(String[] command, boolean checkExitCode, Map<String, String> env, String startDir,
			String exitString, Integer successCode) throws CommandExecutionException, CommandInvocationException {
		return listToStringEscapeValues(execute(command, checkExitCode, env, startDir, exitString, successCode, null));
	}

	/**
	 * Splits a command line into its arguments; quoted parts stay one argument, without their quotes.
	 */
	public String[] prepareCommandArgs(String commandLine) {
		return Commandline.translateCommandline(commandLine);
	}

	/**
	 * The lines joined by line separators, with '\' and '$' escaped so that the text can stand as the
	 * replacement of a regular expression (a placeholder) unchanged.
	 */
	public String listToStringEscapeValues(List<String> lines) {
		return Matcher.quoteReplacement(join(lines));
	}

	private static String join(List<String> lines) {
		return StringUtils.join(lines, System.lineSeparator());
	}

	private static String[] shell(String command) {
		return new String[] { OsUtils.getCommandShell(), OsUtils.getCommandShellSwitch(), command };
	}

	private ArrayList<String> execute(String[] command, boolean checkExitCode, Map<String, String> env, String startDir,
			String exitString, Integer successCode, String inputFile) throws CommandExecutionException, CommandInvocationException {
		String commandLine = LogMasker.mask(StringUtils.join(command, " "));
		log.info("Running command: " + commandLine + (startDir != null ? " in: " + startDir : ""));
		ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true);
		if (StringUtils.isNotBlank(startDir)) {
			builder.directory(new File(startDir));
		}
		if (env != null) {
			for (Map.Entry<String, String> entry : env.entrySet()) {
				if (entry.getKey() != null && entry.getValue() != null) {
					builder.environment().put(entry.getKey(), entry.getValue());
				}
			}
		}
		if (inputFile != null) {
			builder.redirectInput(new File(inputFile));
		}
		Process process;
		try {
			process = builder.start();
		} catch (IOException e) {
			throw new CommandInvocationException("Cannot run command: " + commandLine + ": " + e.getMessage(), e);
		}
		if (inputFile == null) {
			try {
				process.getOutputStream().close();
			} catch (IOException e) {
				log.debug("Cannot close the standard input of: " + commandLine);
			}
		}
		ArrayList<String> output = new ArrayList<String>();
		BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream(), Charset.defaultCharset()));
		try {
			String line;
			while ((line = reader.readLine()) != null) {
				log.info(line);
				output.add(line);
				if (StringUtils.isNotEmpty(exitString) && line.contains(exitString)) {
					log.info("Found exit string [" + exitString + "], the command goes on in the background.");
					drain(reader);
					return output;
				}
			}
			reader.close();
			int exitCode = process.waitFor();
			int expected = successCode != null ? successCode : 0;
			log.info("Command exit code: " + exitCode);
			if (checkExitCode && exitCode != expected) {
				throw new CommandExecutionException("Command: " + commandLine + " returned exit code " + exitCode
						+ " (expected " + expected + ")");
			}
			return output;
		} catch (IOException e) {
			throw new CommandExecutionException("Cannot read the output of: " + commandLine + ": " + e.getMessage(), e);
		} catch (InterruptedException e) {
			process.destroy();
			Thread.currentThread().interrupt();
			throw new CommandExecutionException("Interrupted while running: " + commandLine, e);
		}
	}

	private void drain(final BufferedReader reader) {
		Thread thread = new Thread(new Runnable() {
			public void run() {
				try {
					String line;
					while ((line = reader.readLine()) != null) {
						log.info(line);
					}
				} catch (IOException e) {
					log.debug("Output of background command closed: " + e.getMessage());
				}
			}
		}, "LocalScriptRunner-output");
		thread.setDaemon(true);
		thread.start();
	}
}
