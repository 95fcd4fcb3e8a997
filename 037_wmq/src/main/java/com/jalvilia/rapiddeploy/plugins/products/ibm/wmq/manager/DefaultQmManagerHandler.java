/*
 * Runs IBM MQ control programs (crtmqm, strmqm, endmqm, runmqsc or a configured bespoke command)
 * for the first queue manager in a QmgrRepository, chosen by an "-action" argument. The
 * constructor picks the shell from os.name: cmd /c on Windows, /bin/sh -c elsewhere. manageQmgr
 * parses the arguments, maps the action text to a QmgrAction and calls the matching steps in
 * order. Each step clears the shared commandArguments list, builds one command line as a single
 * string, wraps it in the shell through setExecutable and hands it to LocalScriptRunner from
 * startingDirectory. Failures become RapidDeployException, except messages that mean the work is
 * already done, which are logged as warnings.
 */
package com.jalvilia.rapiddeploy.plugins.products.ibm.wmq.manager;

import com.jalvilia.rapiddeploy.domain.wmq.QmgrRepository;
import com.jalvilia.rapiddeploy.domain.wmq.QueueManager;
import com.jalvilia.rapiddeploy.exceptions.CommandExecutionException;
import com.jalvilia.rapiddeploy.exceptions.CommandInvocationException;
import com.jalvilia.rapiddeploy.exceptions.RapidDeployException;
import com.jalvilia.rapiddeploy.utilities.exec.LocalScriptRunner;
import com.jalvilia.rapiddeploy.utilities.os.OsUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DefaultQmManagerHandler {

	private static final Log logger = LogFactory.getLog(DefaultQmManagerHandler.class);

	/**
	 * The constructor replaces this default with the repository it is given.
	 */
	private QmgrRepository qmgrRepository = new QmgrRepository();

	/**
	 * Shared buffer for the command being built: shell, shell flag, then the command string. Every
	 * command method clears it first, because setExecutable only adds to it.
	 */
	private final LinkedList<String> commandArguments = new LinkedList<String>();

	/**
	 * Working directory for each run. bespokeWmqCommand overwrites it with the install bin
	 * directory, and the new value stays for later commands on the same instance.
	 */
	private String startingDirectory = OsUtils.getTmpDir();

	/**
	 * Prefix for the bespoke command: "./" on Unix, empty on Windows.
	 */
	private String sourceContext;
	private String runtime;
	private String executableShell;
	private String executableShellArg;

	private String qmgr;
	private String qmgrAction;
	private String qmgrPort;
	private String qmgrlistenerName;
	/**
	 * Parse state kept across calls; set by "-action" and consumed by the token after it.
	 */
	private boolean nextArgumentIsAction = false;
	
	public enum QmgrAction {
		CREATE_QMGR("createQmgr"),
		START_QMGR("startQmgr"),
		CREATE_AND_START_QMGR("createAndStartQmgr"),
		CREATE_AND_START_QMGR_AND_LISTENER("createAndStartQmgrAndListener"),
		STOP_QMGR("stopQmgr"), 
		BESPOKE_WMQ_COMMAND("bespokeWmqCommand"),
		SNAPSHOT_QMGR("snapshotQmgr"),
		SNAPSHOT_QMGR_PACKAGE("snapshotQmgrPackage");
		
		private String actionType;
		
		private QmgrAction(final String type){
			this.actionType = type;
		}
		
		public String getActionType() {
			return this.actionType;
		}
		
		/**
		 * Compares case-insensitively, so "STARTQMGR" gives START_QMGR; returns null when no
		 * constant matches.
		 */
		public static QmgrAction getByActionType(String actionType){
			for(QmgrAction action : QmgrAction.values()){
				if(action.getActionType().equalsIgnoreCase(actionType)){
					return action;
				}
			}
			return null;
		}
		
	}

	public DefaultQmManagerHandler(final Properties props,
			final QmgrRepository qmgrRepository) {

		this.qmgrRepository = qmgrRepository;

		final String os = System.getProperty("os.name");
		// Uses the first three letters in lower case: "Windows 10" gives "win" and takes the
		// Windows settings; any other name, such as "Linux" giving "lin", takes the Unix settings.
		final String osPref = os.substring(0, 3).toLowerCase();

		logger.info("Operating System = " + System.getProperty("os.name"));

		if (osPref.equals("win")) {
			thisIsWindows();
		} else {
			thisIsUnix(os);
		}

	}

	public void manageQmgr(final String[] manageQmgrParms) {

		// If the arguments hold several "-action" pairs, the last one wins.
		parseArguments(manageQmgrParms);
		final QmgrAction action = QmgrAction.getByActionType(qmgrAction);
		
		try {
			// Combined actions run their steps in the listed order; a RapidDeployException from
			// one step stops the remaining steps.
			switch (action) {
				case CREATE_QMGR:
					createQmgr();
					break;
				case START_QMGR:
					startQmgr();
					break;
				case CREATE_AND_START_QMGR:
					createQmgr();
					startQmgr();
					break;
				case CREATE_AND_START_QMGR_AND_LISTENER:
					createQmgr();
					startQmgr();
					createListener();
					break;
				case STOP_QMGR:
					stopQmgr();
					break;
				case BESPOKE_WMQ_COMMAND:
					bespokeWmqCommand();
					break;
				// SNAPSHOT_QMGR and SNAPSHOT_QMGR_PACKAGE reach this branch and run nothing.
				default:
					break;
			}
			
		} catch (IOException e) {
			// Wraps an IOException together with the action text that was requested.
			throw new RapidDeployException(
					"Error while performing qmgr action " + qmgrAction + ". ", e);
		}
	}

	/**
	 * Runs the command text from the queue manager's bespoke setting inside its install bin
	 * directory; on Unix the "./" prefix makes the shell take the program from that directory,
	 * e.g. install /opt/mqm and command dspmqver run "./dspmqver" in /opt/mqm/bin.
	 */
	private void bespokeWmqCommand() {
		clearCommands();

		final QueueManager qmgr = qmgrRepository.getFirstQmgr();
		startingDirectory = qmgr.getBinaryInstallLocation() + "/bin";

		final String commandString = sourceContext
				+ qmgr.getManageQmgrBespokeCommand();

		try {

			setExecutable(commandString);
			logger.info("Running Command: " + printCommand());
			executeCommand();
			logger.info("IBM MQ Bespoke Command Successfully.");

		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			// The cause is logged here but not chained into the thrown exception.
			throw new RapidDeployException(
					"The Bespoke WMQ command has failed");
		}
	}

	/**
	 * Builds a crtmqm command line; each option is added only when its value is non-null and
	 * non-empty, and boolean options add a bare flag.
	 */
	private void createQmgr() throws IOException {
		// note these need to be done generically for operating systems
		clearCommands();

		final QueueManager qmgr = qmgrRepository.getFirstQmgr();

		// Left empty when no install location is set, so the shell looks crtmqm up on its PATH.
		String mqBinDir = "";

		if (qmgr.getBinaryInstallLocation() != null) {
			mqBinDir = qmgr.getBinaryInstallLocation() + "/bin/";
		}

		String commandString = mqBinDir + "crtmqm";

		if (qmgr.getQmgrAdditionalSecurityAccessGroup() != null
				&& !qmgr.getQmgrAdditionalSecurityAccessGroup().isEmpty()) {
			// The -a group is only passed on Windows; other systems log a warning and skip it.
			if (OsUtils.isWindows()) {
				commandString = commandString + " " + "-a";
				commandString = commandString + " "
						+ qmgr.getQmgrAdditionalSecurityAccessGroup();
			} else {
				logger.warn("You have specified the additional security group flag -a but this os is not windows - IGNORING");
			}
		}

		if (qmgr.getQmgrDescription() != null
				&& !qmgr.getQmgrDescription().isEmpty()) {
			commandString = commandString + " " + "-c";
			// The description is wrapped in double quotes so that spaces inside it stay one
			// argument.
			commandString = commandString + " \"" + qmgr.getQmgrDescription() + "\"";
		}

		if (qmgr.getQmgrDefaultXmitQueue() != null
				&& !qmgr.getQmgrDefaultXmitQueue().isEmpty()) {
			commandString = commandString + " " + "-d";
			commandString = commandString + " "
					+ qmgr.getQmgrDefaultXmitQueue();
		}

		if (qmgr.isQmgrLoggingCircular()) {
			commandString = commandString + " " + "-lc";
		}
		if (qmgr.isQmgrLoggingLinear()) {
			commandString = commandString + " " + "-ll";
		}
		if (qmgr.getQmgrMaxHandles() != null
				&& !qmgr.getQmgrMaxHandles().isEmpty()) {
			commandString = commandString + " " + "-h";
			commandString = commandString + " " + qmgr.getQmgrMaxHandles();
		}
		if (qmgr.getQmgrLogPath() != null && !qmgr.getQmgrLogPath().isEmpty()) {
			commandString = commandString + " " + "-ld";
			commandString = commandString + " " + qmgr.getQmgrLogPath();
		}
		if (qmgr.getQmgrLogFileSize() != null
				&& !qmgr.getQmgrLogFileSize().isEmpty()) {
			commandString = commandString + " " + "-lf";
			commandString = commandString + " " + qmgr.getQmgrLogFileSize();
		}
		if (qmgr.getQmgrPrimaryLogs() != null
				&& !qmgr.getQmgrPrimaryLogs().isEmpty()) {
			commandString = commandString + " " + "-lp";
			commandString = commandString + " " + qmgr.getQmgrPrimaryLogs();
		}
		if (qmgr.getQmgrSecondaryLogs() != null
				&& !qmgr.getQmgrSecondaryLogs().isEmpty()) {
			commandString = commandString + " " + "-ls";
			commandString = commandString + " " + qmgr.getQmgrSecondaryLogs();
		}
		if (qmgr.isQmgrDefaultSet()) {
			commandString = commandString + " " + "-q";
		}
		if (qmgr.getQmgrStartUpType() != null
				&& !qmgr.getQmgrStartUpType().isEmpty()) {

			// Startup types sa and sax are Windows-only; ss and si go through on any system; any
			// other value is warned about and left out. For example "SAX" on Windows adds "-sax".
			if ("sa".equalsIgnoreCase(qmgr.getQmgrStartUpType())
					|| "sax".equalsIgnoreCase(qmgr.getQmgrStartUpType())) {
				if (OsUtils.isWindows()) {
					if ("sa".equalsIgnoreCase(qmgr.getQmgrStartUpType())) {
						commandString = commandString + " " + "-sa";
					} else {
						commandString = commandString + " " + "-sax";
					}

				} else {
					logger.warn("You have specified a startup type of "
							+ qmgr.getQmgrStartUpType()
							+ " but this os is not windows - IGNORING");
				}

			} else if ("ss".equalsIgnoreCase(qmgr.getQmgrStartUpType())) {
				commandString = commandString + " " + "-ss";
			} else if ("si".equalsIgnoreCase(qmgr.getQmgrStartUpType())) {
				commandString = commandString + " " + "-si";
			} else {
				logger.warn("You have specified a startup type of "
						+ qmgr.getQmgrStartUpType()
						+ ". This is not a valid startup type options are sa, sax, ss, si - IGNORING");
			}

		}

		if (qmgr.getQmgrDataPath() != null
				&& !qmgr.getQmgrDataPath().isEmpty()) {
			commandString = commandString + " " + "-md";
			commandString = commandString + " " + qmgr.getQmgrDataPath();
		}
		if (qmgr.getQmgrApplicationGroup() != null
				&& !qmgr.getQmgrApplicationGroup().isEmpty()) {
			commandString = commandString + " " + "-g";
			commandString = commandString + " "
					+ qmgr.getQmgrApplicationGroup();
		}
		if (qmgr.getQmgrTrigInt() != null
				&& !qmgr.getQmgrTrigInt().isEmpty()) {
			commandString = commandString + " " + "-t";
			commandString = commandString + " "
					+ qmgr.getQmgrTrigInt();
		}
		if (qmgr.getQmgrDeadLetterQueue() != null
				&& !qmgr.getQmgrDeadLetterQueue().isEmpty()) {
			commandString = commandString + " " + "-u";
			commandString = commandString + " "
					+ qmgr.getQmgrDeadLetterQueue();
		}
		if (qmgr.getQmgrMaxUMsgs() != null
				&& !qmgr.getQmgrMaxUMsgs().isEmpty()) {
			commandString = commandString + " " + "-x";
			commandString = commandString + " "
					+ qmgr.getQmgrMaxUMsgs();
		}

		// The physical name goes last, after all options. Example: install /opt/mqm, description
		// "Test QM", log path /var/mqm/log and name QM1 give /opt/mqm/bin/crtmqm -c "Test QM" -ld
		// /var/mqm/log QM1.
		commandString = commandString + " " + qmgr.getQmgrPhysicalName();

		try {

			setExecutable(commandString);
			logger.info("Running Command: " + printCommand());
			executeCommand();
			logger.info("Queue Manager Successfully Created.");

		} catch (Exception e) {
			// A message containing AMQ8110 is treated as an existing queue manager, so a rerun
			// warns and goes on instead of failing.
			if(e.getMessage().contains("AMQ8110")){
				// This is ok
				logger.warn("Queue Manager " + qmgr.getQmgrPhysicalName() + " Already Exists........");
			} else {
				logger.error(e.getMessage(), e);
				throw new RapidDeployException(
						"The Create Queue Manager command has failed");
			}
		}
	}

	private void startQmgr() throws IOException {
		// note these need to be done generically for operating systems
		clearCommands();

		final QueueManager qmgr = qmgrRepository.getFirstQmgr();
		
		String mqBinDir = "";

		if (qmgr.getBinaryInstallLocation() != null) {
			mqBinDir = qmgr.getBinaryInstallLocation() + "/bin/";
		}
		
		final String commandString = mqBinDir + "strmqm "
				+ qmgr.getQmgrPhysicalName() ;

		try {

			setExecutable(commandString);
			logger.info("Running Command: " + printCommand());
			executeCommand();
			logger.info("QMGR Successfully Started.");

		} catch (Exception e) {
			// A message saying the queue manager is running is treated as already started and only
			// logged.
			if(e.getMessage().contains("IBM MQ queue manager running")){
				logger.warn("IBM Queue Manager " + qmgr.getQmgrPhysicalName() + " Already Running........");
			} else {
				logger.error(e.getMessage(), e);
				throw new RapidDeployException(
						"The Queue Manager has failed to start");
			}
			
		}
	}

	private void stopQmgr() throws IOException {
		clearCommands();

		final QueueManager qmgr = qmgrRepository.getFirstQmgr();

		String mqBinDir = "";

		if (qmgr.getBinaryInstallLocation() != null) {
			mqBinDir = qmgr.getBinaryInstallLocation() + "/bin/";
		}
		
		final String commandString = mqBinDir + "endmqm "
				+ qmgr.getQmgrPhysicalName();

		
		try {

			setExecutable(commandString);
			logger.info("Running Command: " + printCommand());
			executeCommand();
			logger.info("IBM Queue Manager Successfully Stopped.");

		} catch (Exception e) {
			// A message containing AMQ8146 is treated as the queue manager being unavailable or
			// already stopped, and only logged.
			if(e.getMessage().contains("AMQ8146")){
				logger.warn("IBM Queue Manager " + qmgr.getQmgrPhysicalName() + " is not available, it maybe already stopped........");
			} else {
				logger.error(e.getMessage(), e);
				throw new RapidDeployException(
						"The Queue Manager " + qmgr.getQmgrPhysicalName() +" has failed to stop");
			}
		}
	}

	/**
	 * Defines a TCP listener on the queue manager port with REPLACE, then starts it, each time by
	 * piping an MQSC line into runmqsc through the shell.
	 */
	private void createListener() throws IOException {

		clearCommands();

		final QueueManager qmgr = qmgrRepository.getFirstQmgr();

		String mqBinDir = "";

		if (qmgr.getBinaryInstallLocation() != null) {
			// The bin path uses backslashes on Windows and forward slashes elsewhere.
			if(OsUtils.isWindows()){
				mqBinDir = qmgr.getBinaryInstallLocation() + "\\bin\\";
			} else {
				mqBinDir = qmgr.getBinaryInstallLocation() + "/bin/";
			}
		}
		
		// This local hides the field of the same name; without a configured listener the name is
		// the physical name plus ".LISTENER", e.g. QM1 gives QM1.LISTENER.
		String qmgrlistenerName = null;

		if (qmgr.getQmgrListener() != null
				&& !qmgr.getQmgrListener().isEmpty()) {
			qmgrlistenerName = qmgr.getQmgrListener();
		} else {
			 qmgrlistenerName = qmgr.getQmgrPhysicalName()+ ".LISTENER";
		}

		String listenerDefinition;
		String startListenerCmd;

		// On Unix the MQSC text is single-quoted so sh passes the parentheses to echo as plain
		// text; the Windows form has no quotes, because cmd's echo would print them literally.
		if (OsUtils.isUnix()) {
			listenerDefinition = "'DEFINE LISTENER(" + qmgrlistenerName
					+ ") TRPTYPE(TCP) CONTROL(QMGR) PORT("
					+ qmgr.getQmgrPort() + ") REPLACE'";
			startListenerCmd = "'START LISTENER(" + qmgrlistenerName + ")'";
		} else {
			listenerDefinition = "DEFINE LISTENER(" + qmgrlistenerName
					+ ") TRPTYPE(TCP) CONTROL(QMGR) PORT("
					+ qmgr.getQmgrPort() + ") REPLACE";
			startListenerCmd = "START LISTENER(" + qmgrlistenerName + ")";
		}


		// The whole pipeline is one string so the shell performs the piping into runmqsc.
		setExecutable("echo " + listenerDefinition + " | " + mqBinDir + "runmqsc "
				+ qmgr.getQmgrPhysicalName());

		try {
			logger.info("Running Command: " + printCommand());
			executeCommand();
			logger.info("The listener has been successfully created.");
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			throw new RapidDeployException(
					"Failed to create the listener.");
		}

		// Cleared again here; otherwise the start command would be added after the define
		// command's arguments.
		clearCommands();
		setExecutable("echo " + startListenerCmd + "| " + mqBinDir + "runmqsc " + qmgr.getQmgrPhysicalName());

		try {
			logger.info("Running Command: " + printCommand());
			executeCommand();
			logger.info("The listener has been started successfully.");
		} catch (Exception e) {
			// A message containing AMQ8730 is treated as a listener that is already running.
			if(e.getMessage().contains("AMQ8730")){
				logger.warn("Listener " + qmgrlistenerName + " Already Started........");
			} else {
				logger.error(e.getMessage(), e);
				throw new RapidDeployException(
						"Failed to start the listener.");
			}
		}

	}

	/**
	 * Define a listener, start the listener
	 */
	private void defineListener() throws IOException {

		if (qmgrlistenerName == null) {
			qmgrlistenerName = qmgr + ".LISTENER";
		}

		if (qmgrPort == null) {
			qmgrPort = "1414";
		}

		String listenerDefinition;
		String startListenerCmd;

		if ("unix".equalsIgnoreCase(runtime)) {
			listenerDefinition = "'DEFINE LISTENER(" + qmgrlistenerName
					+ ") TRPTYPE(TCP) CONTROL(QMGR) PORT(" + qmgrPort
					+ ") REPLACE'";
			startListenerCmd = "'START LISTENER(" + qmgrlistenerName + ")'";
		} else {
			listenerDefinition = "DEFINE LISTENER(" + qmgrlistenerName
					+ ") TRPTYPE(TCP) CONTROL(QMGR) PORT(" + qmgrPort
					+ ") REPLACE";
			startListenerCmd = "START LISTENER(" + qmgrlistenerName + ")";
		}

		clearCommands();
		setExecutable(executableShell);
		addCommandArgument(executableShellArg);
		addCommandArgument("echo " + listenerDefinition+ " | runmqsc " + qmgr);

		try {
			logger.info("Running Command: " + printCommand());
			executeCommand();
			logger.info("The listener has been successfully created.");
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			throw new RapidDeployException("Failed to create the listener.");
		}

		clearCommands();
		setExecutable(executableShell);
		addCommandArgument(executableShellArg);
		addCommandArgument("echo " + startListenerCmd + "| runmqsc " + qmgr);

		try {
			logger.info("Running Command: " + printCommand());
			executeCommand();
			logger.info("The listener has been started successfully.");
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			throw new RapidDeployException("Failed to start the listener.");
		}
	}

	/**
	 * Scans the tokens for "-action" and keeps the token after it as the action text; e.g.
	 * ["-action", "startQmgr"] sets qmgrAction to "startQmgr". All other tokens are ignored.
	 */
	private void parseArguments(String[] createQmgrParmsqmgr) {

		for (final String commandLineArg : createQmgrParmsqmgr) {
			// note: needs to be more graceful than this
			if ("-action".equals(commandLineArg)) {
				nextArgumentIsAction = true;
			} else if (nextArgumentIsAction) {
				nextArgumentIsAction = false;
				qmgrAction = commandLineArg;
			}
		}

	}

	private void thisIsWindows() {
		sourceContext = "";
		runtime = "WIN";
		executableShell = "cmd";
		executableShellArg = "/c";
	}

	private void thisIsUnix(final String os) {
		sourceContext = "./";
		runtime = "UNIX";
		executableShell = "/bin/sh";
		executableShellArg = "-c";
	}

	/**
	 * Null or empty arguments are dropped, so they never reach the process.
	 */
	private void addCommandArgument(final String argument) {
		if (argument != null && argument.length() > 0) {
			commandArguments.add(argument);
		}
	}

	private void clearCommands() {
		commandArguments.clear();
	}

	/**
	 * Puts the shell at the front and appends the shell flag and the command string, giving for
	 * example [/bin/sh, -c, "strmqm QM1"]; callers must clear the list first.
	 */
	private void setExecutable(String executable) {
		commandArguments.addFirst(executableShell);
		addCommandArgument(executableShellArg);
		addCommandArgument(executable);
	}

	private String executeCommand() throws CommandExecutionException,
			CommandInvocationException {
		// Runs the current argument array with an empty extra environment in startingDirectory;
		// the returned output is not used by the callers shown.
		return LocalScriptRunner
				.getInstance(logger)
				.run(commandArguments
						.toArray(new String[commandArguments.size()]), true,
						new HashMap<String, String>(), startingDirectory);
	}

	/**
	 * Joins the arguments for logging only, with a leading space and a trailing space, e.g. "
	 * /bin/sh -c strmqm QM1 ".
	 */
	private String printCommand() {

		String output = " ";

		for (String argument : commandArguments) {
			output = output.concat(argument) + " ";
		}

		return output;

	}

}
