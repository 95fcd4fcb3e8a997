/*
 * Base for operating-system administration helpers that build a command line in the shared
 * commands list and run it through LocalScriptRunner. Each operation first clears the list (via
 * newCommand or commands.clear), appends arguments, then calls run, runNoErr or executeCommand.
 * Because the list is instance state, operations on one instance must not interleave. Several
 * methods parse the text output of Unix tools such as id, groups, ls, df and dspmqver, and some
 * interface methods here do nothing or return null.
 */
package com.jalvilia.rapiddeploy.orchestration.binary;

import com.jalvilia.rapiddeploy.exceptions.CommandExecutionException;
import com.jalvilia.rapiddeploy.exceptions.CommandInvocationException;
import com.jalvilia.rapiddeploy.orchestration.utils.CoreTaskHelper;
import com.jalvilia.rapiddeploy.utilities.exec.LocalScriptRunner;
import com.jalvilia.rapiddeploy.utilities.os.OsUtils;

import java.io.File;
import java.io.StreamTokenizer;
import java.io.StringReader;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class AbstractAdministrator implements SystemsAdministerable {

	protected static final Log log = LogFactory.getLog(AbstractAdministrator.class);

	/**
	 * Argument vector of the command being built; element 0 is the program.
	 */
	protected LinkedList<String> commands;

	/**
	 * Only the executeCommand variants pass these environment variables and the starting
	 * directory; run and runNoErr pass null for both.
	 */
	Map<String, String> environmentVariables = new HashMap<String, String>();
	String startingDirectory = ".";

	public AbstractAdministrator() {

		commands = new LinkedList<String>();
	}

	public void addGroupToUser(String user, String group) throws Exception {
	}

	public void createGroup(String group) throws Exception {
	}

	public void createUser(String user) throws Exception {
	}

	public void changeDirectoryOwnership(String directory, String user, String group) throws Exception {

		if (log.isDebugEnabled()) {
			log.debug("Changing ownership of: " + directory + " to: " + user);
		}
		File dir = new File(directory);
		CoreTaskHelper.changeOwner(dir, user);
	}

	public Boolean isRoot() throws Exception {
		return System.getProperty("user.name").equals("root");
	}

	public Boolean groupExists(String group) throws Exception {

		return null;
	}

	/**
	 * id -g -n prints the primary group name, and a substring test is applied, so group "adm" also
	 * matches a primary group "admin".
	 */
	public Boolean userHasPrimaryGroup(String user, String group) throws Exception {
		newCommand("id");
		addParam("-g");
		addParam("-n");
		addParam(user);
		String ret = runNoErr();
		if (ret.contains(group)) {
			return true;
		} else {
			return false;
		}
	}

	public Boolean userExists(String user) throws Exception {

		return null;
	}

	protected void clearCommands() {
		commands.clear();
	}

	/**
	 * Clears any earlier arguments so each command starts fresh.
	 */
	protected void newCommand(String command) {

		commands.clear();
		commands.addFirst(command);
	}

	protected void addParam(String param) {
		commands.add(param);
	}

	protected String run() throws Exception {
		return LocalScriptRunner.getInstance(log).run(commands.toArray(new String[commands.size()]), true, null, null);
	}

	protected String runNoErr() throws Exception {
		return LocalScriptRunner.getInstance(log).run(commands.toArray(new String[commands.size()]), false, null, null);
	}

	public Boolean userBelongsToGroup(String user, String group) throws Exception {
		newCommand("groups");
		addParam(user);

		String ret = runNoErr();
		// the output is expected to hold "<user> :" from position 1, followed by the user's groups

		if (ret == null || !ret.substring(1, user.length() + 3).equals(user + " :")) {
			return false;
		} else {
			// The search starts right after "user :", so the user name itself is not matched; this
			// is also a substring test ("wheel" matches "wheels"). Output shorter than the user
			// name plus three characters makes the substring call above throw.
			if (ret.indexOf(group, user.length() + 3) > 0) {
				return true;
			} else {
				return false;
			}
		}
	}

	public String getDirectoryOwnership(String dir) throws Exception {
		newCommand("ls");
		addParam("-ld");
		addParam(dir);
		// Fields are split on whitespace, so for "drwxr-xr-x 2 app staff 4096 ..." fields 2 and 3
		// give "app:staff"; leading whitespace in the output would shift the indexes.
		String[] ls = run().split("\\s+");
		String ret = ls[2] + ":" + ls[3];
		log.info("returning " + ret);
		return ret;
	}

	/**
	 * Builds su - mqm -c <path>/bin/dspmqver; on Windows nothing runs and an empty string is
	 * returned.
	 */
	public String verifyMQInstallation() throws Exception {
		String ret = "";
		String defaultInstallPath = getDefaultMQInstallPath();
		newCommand("su");
		addParam("-");
		addParam("mqm");
		addParam("-c");
		addParam(defaultInstallPath + File.separatorChar + "bin" + File.separatorChar + "dspmqver");

		if (!isWindows()) {
			log.info("Performing a dspmqver (as mqm on unix): if this works, then MQ is working and should report the correct MQ software/fixpack level");
			ret = run();
		}
		return ret;
	}

	public String verifyMQInstallation(String installerPath) throws Exception {
		String ret = "";

		String defaultInstallPath = "";
		// A null installer path falls back to the default install path.
		if (installerPath == null) {
			defaultInstallPath = getDefaultMQInstallPath();
		} else {
			defaultInstallPath = installerPath;
		}
		newCommand("su");
		addParam("-");
		addParam("mqm");
		addParam("-c");
		addParam(defaultInstallPath + File.separatorChar + "bin" + File.separatorChar + "dspmqver");

		if (!isWindows()) {

			log.info("Performing a dspmqver (as mqm on unix): if this works, then MQ is working and should report the correct MQ software/fixpack level");
			ret = run();
		}

		return ret;
	}

	public String getMQversion() throws Exception {
		log.info("Performing a dspmqver to obtain the version of mq on the box.");
		String version = verifyMQInstallation();

		version = version.replaceAll("[\\n\\t\\r ]", "");
		if ((version.indexOf("Version") != -1) && (version.indexOf("CMVC") != -1)) {
			version = version.substring((version.indexOf("Version") + 8), (version.indexOf("CMVC")));
		} else version = null;
		return version;
	}

	public String dltmqlnk() throws Exception {
		log.debug("Running dltmqlnk command to remove links in system library to 32 bit mq libraries");
		newCommand("dltmqlnk");
		return run();
	}

	public void checkMQKernelParams() throws Exception {}

	public boolean isWindows() {
		return OsUtils.isWindows();
	}

	public String getUsersHomeDirectory(String user) throws Exception {

		// Only word characters, dots, @ and hyphens are accepted before the name is placed after
		// the tilde in the shell text.
		if (user == null || !user.matches("[\\w.@-]+")) {
			throw new IllegalArgumentException("Invalid user name: " + user);
		}

		commands.clear();
		commands.addFirst("/bin/sh");
		// addCommandArgument silently drops null or empty arguments, unlike addParam.
		addCommandArgument("-c");
		addCommandArgument("echo ~" + user);

		String ret = executeCommand();
		String homeDir = ret.replaceAll("[\n\r]", "");

		log.debug("echo ~" + user + " returned: " + homeDir);
		log.debug("Returning: " + homeDir.substring(1, homeDir.length() - 1));

		// Drops the first and last character of the output once its line breaks are removed;
		// output shorter than two characters throws.
		return homeDir.substring(1, homeDir.length() - 1);

	}

	public Boolean fileSystemExists(String fileSystem) throws Exception {

		// Both loops over the filesystem roots only log sizes and do not affect the result.
		for (File root : File.listRoots()) {

			long totalSpace = root.getTotalSpace();
			long usableSpace = root.getUsableSpace();
			long freeSpace = root.getFreeSpace();

			log.debug(" TEST File-System Name: " + root.getName() + " Absolute Path: " + root.getAbsolutePath() + " Parent: " + root.getParent() + " Total Space: " + totalSpace
					+ " Usable Space: " + usableSpace + " Free Space: " + freeSpace);
		}

		for (File file : File.listRoots()) {

			long totalSpace = file.getTotalSpace();
			long usableSpace = file.getUsableSpace();
			long freeSpace = file.getFreeSpace();

			log.debug("File-System Name: " + file.getName() + " Absolute Path: " + file.getAbsolutePath() + " Parent: " + file.getParent() + " Total Space: " + totalSpace + " Usable Space: " + usableSpace
					+ " Free Space: " + freeSpace);
		}

		commands.clear();
		commands.addFirst("/bin/sh");
		addCommandArgument("-c");
		// The filesystem name reaches the script as $1, with "sh" filling $0, instead of being
		// spliced into the command text.
		addCommandArgument("df -k \"$1\" | grep -v Mounted");
		addCommandArgument("sh");
		addCommandArgument(fileSystem);

		String ret = executeCommand();
		String fileSystemDetails = ret.replaceAll("[\n\r]", "");

		log.debug("df -k " + fileSystem + " | grep -v Mounted returned: " + fileSystemDetails);

		// Characters from A to z (including the punctuation between Z and a), backslash and slash
		// form words, * starts a comment and ' quotes. The method returns true when any word token
		// in the df output equals the requested name exactly, such as the mount point "/var".
		StreamTokenizer tokens = new StreamTokenizer(new StringReader(ret.toString()));
		tokens.wordChars('\\', '\\');
		tokens.wordChars('A', 'z');
		tokens.wordChars('/', '/');
		tokens.ordinaryChar('[');
		tokens.ordinaryChar(']');
		tokens.commentChar('*');
		tokens.quoteChar('\'');
		while (tokens.nextToken() != StreamTokenizer.TT_EOF) {

			if (tokens.sval != null) {
				if (tokens.sval.equals(fileSystem)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * The command text runs as sh -c code. When failOnException is false, an error's message
	 * becomes the output body instead of being thrown.
	 */
	public String runCommand(String command, Boolean failOnException) throws Exception {

		String ret = null;
		try {
			commands.clear();
			commands.addFirst("/bin/sh");
			addCommandArgument("-c");
			addCommandArgument(command);
			ret = executeCommand();

			log.debug(command + " returned: " + ret);
			log.debug("Returning: " + ret);
		} catch (CommandExecutionException e) {
			log.error(e.getMessage(), e);
			log.error("CommandExecutionException thrown in runCommand, failonException = " + failOnException);
			log.debug("Error Description: " + e.getErrorDescription());
			log.debug("Local Description: " + e.getLocalizedMessage());
			log.debug("Message Description: " + e.getMessage());
			if (failOnException) {
				throw e;
			}
			ret = e.getLocalizedMessage();
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			log.error("Exception thrown in runCommand, failonException = " + failOnException);
			log.debug("Local Description: " + e.getLocalizedMessage());
			log.debug("Message Description: " + e.getMessage());
			if (failOnException) {
				throw e;
			}
			ret = e.getLocalizedMessage();
		}

		// Wraps the output in START and END banners naming the command, with blank lines around
		// it.
		return "\n"
				+ "============== START OF OUTPUT FOR COMMAND (" + command + ") ==============" + "\n\n"
				+ ret + "\n\n"
				+ "============== END OF OUTPUT FOR COMMAND (" + command + ") ================"
				+ "\n\n";
	}

	protected void addCommandArgument(String argument) {
		if (argument != null && argument.length() > 0) {
			commands.add(argument);
		}
	}

	/**
	 * Runs the built command with the flag set to true, passing the environment variables and the
	 * starting directory, which defaults to ".".
	 */
	public String executeCommand() throws CommandExecutionException, CommandInvocationException {
		return LocalScriptRunner.getInstance(log).run(commands.toArray(new String[commands.size()]), true, environmentVariables, startingDirectory);
	}

	/**
	 * Same as executeCommand() but also passes exitString to the runner.
	 */
	public String executeCommand(String exitString) throws CommandExecutionException, CommandInvocationException {
		return LocalScriptRunner.getInstance(log).run(commands.toArray(new String[commands.size()]), true, environmentVariables, startingDirectory, exitString);
	}

}
