package com.jalvilia.rapiddeploy.orchestration.tasks;

import com.jalvilia.rapiddeploy.orchestration.core.AbstractDeploymentTask;
import com.jalvilia.rapiddeploy.utilities.exec.LocalScriptRunner;
import com.jalvilia.rapiddeploy.utilities.os.OsUtils;

import java.util.LinkedList;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Task which sets up and configures a Deployment Client Queue Manager for WebSphere MQ.
 * A WebSphere MQ Deployment Client Queue Manager is responsible for "receiving" the XML files containing MQ message
 * configurations. It is called a "Deployment" Queue Manager, since it is used to deploy and configure MQ objects on
 * "normal" Queue Managers. The "normal" Queue Managers cannot configure themselves.
 */
public class WmqCreateDMQMConfigTask extends AbstractDeploymentTask {

	private static final Log log = LogFactory.getLog(WmqCreateDMQMConfigTask.class);

	@Override
	protected Log getLog() {
		return log;
	}

	private static String QUEUE_MANAGERS_KEY = "wmq.qmgr.names";
	private static String QUEUE_MANAGERS_KEY_PREFIX = "wmq.qmgr.";

	// Characters permitted in WebSphere MQ object names
	private static final Pattern MQ_NAME_PATTERN = Pattern.compile("[A-Za-z0-9._/%]+");
	private static final Pattern HOST_NAME_PATTERN = Pattern.compile("[A-Za-z0-9._-]+");
	private static final Pattern PORT_PATTERN = Pattern.compile("[0-9]+");
	
	
	private LinkedList<String> commandArguments = new LinkedList<String>();
	private String executable;

	/**
	 * Constructor where you can specify the required task parameters. The
	 * required task parameters will be checked by the base class to ensure they have
	 * values prior to attempting to execute the task.
	 */
	public WmqCreateDMQMConfigTask() {
		super();
		getRequiredTaskParams().add("deploymentQM");
	}

	/**
	 * For every configured queue manager, defines on the deployment queue manager the receiver channel,
	 * the sender channel and the transmission queue by running runmqsc through the OS shell.
	 */
	@Override
	public void runTask(Map<String, Object> jobParameterMap) throws Throwable {
		
		
		if (hasRequiredTaskParams()) {

			// The deployment queue manager name goes into every channel name and runmqsc
			// invocation, so it is checked here, once, before the loop.
			String deploymentQM = checkValue(this.getTaskParameterAsString("deploymentQM"), MQ_NAME_PATTERN, "queue manager name");
			Map<String, String> props = this.getTaskEntries(TYPE_PROPERTY);
			
			String queueManagersCommaSeparated = props.get(QUEUE_MANAGERS_KEY);
			// A missing wmq.qmgr.names entry makes this throw NullPointerException. Each
			// comma-separated alias is used as given, so a space after a comma becomes part of the
			// property key looked up below.
			String queueManagersList[] = queueManagersCommaSeparated.split(",");
			
			for(String queueManagerAlias : queueManagersList){
				getLog().debug("Processing Queue manager: " + queueManagerAlias);
				// Connection format: queueManager:server:port
				String connection = props.get(QUEUE_MANAGERS_KEY_PREFIX + queueManagerAlias + ".connection");
				// Fewer than three colon-separated parts make the indexing below throw
				// ArrayIndexOutOfBoundsException, and any parts beyond the third are ignored.
				String connectionParams[] = connection.split(":");
				// Each part is checked against a pattern before it is pasted into a shell command
				// line, so quotes, spaces and separators cannot reach the shell. An empty part
				// fails the check because each pattern needs at least one character.
				String queueManager = checkValue(connectionParams[0], MQ_NAME_PATTERN, "queue manager name");
				String server = checkValue(connectionParams[1], HOST_NAME_PATTERN, "server");
				String port = checkValue(connectionParams[2], PORT_PATTERN, "port");
				
				getLog().info("Operating System = " + OsUtils.getOsName());
				
				
				// TODO Make this OS Agnostic
				String rcvrChlDef = null;
				String sdrChlDef = null;
				String xmitqDef = null;
				String executableToRunPathAndArgs = null;
				String executableShell = null;
				String executableShellArg = null;
				
				if(OsUtils.isWindows()){
					
					executableShell = "cmd";
					executableShellArg = "/c";
					
					rcvrChlDef = 
						"DEFINE CHANNEL(" + queueManager + "." + deploymentQM + ") " + 
						"CHLTYPE(RCVR) " + 
						"REPLACE";

					sdrChlDef = 
						"DEFINE CHANNEL(" + deploymentQM + "." + queueManager + ") " +
						"CHLTYPE(SDR) " + 
						"CONNAME('" + server +"(" + port + ")') " + 
						"XMITQ(" + queueManager + ") " + 
						"REPLACE";
					
					xmitqDef =
						"DEFINE QLOCAL(" + queueManager + ") " +
						"USAGE(XMITQ) " +
						"TRIGGER " +
						"TRIGDATA(" + deploymentQM + "." + queueManager + ") " +
						"INITQ(SYSTEM.CHANNEL.INITQ) " +
						"REPLACE";
					
				} else { // Assume Unix

					executableShell = OsUtils.getCommandShell();
					
					executableShellArg = "-c";
					
					// On Unix the whole definition is wrapped in single quotes, so the shell
					// passes the parentheses to echo unchanged.
					rcvrChlDef = 
						"'DEFINE CHANNEL(" + queueManager + "." + deploymentQM + ") " + 
						"CHLTYPE(RCVR) " + 
						"REPLACE'";

					// Double quotes, since the definition itself contains single quotes
					sdrChlDef = 
						"\"DEFINE CHANNEL(" + deploymentQM + "." + queueManager + ") " +
						"CHLTYPE(SDR) " + 
						"CONNAME('" + server +"(" + port + ")') " + 
						"XMITQ(" + queueManager + ") " + 
						"REPLACE\"";
					
					xmitqDef =
						"'DEFINE QLOCAL(" + queueManager + ") " +
						"USAGE(XMITQ) " +
						"TRIGGER " +
						"TRIGDATA(" + deploymentQM + "." + queueManager + ") " +
						"INITQ(SYSTEM.CHANNEL.INITQ) " +
						"REPLACE'";
					
					getLog().debug("SENDER DEFINITION: " + sdrChlDef);
				}
					

				executableToRunPathAndArgs = "echo " + rcvrChlDef + " | runmqsc " + deploymentQM;
				
				getLog().info("Running mqsc - rcvr chl from target QM to DM QM: " + rcvrChlDef);
				
				this.clearCommands();
				this.setExecutable(executableShell);
				this.addCommandArgument(executableShellArg);
				this.addCommandArgument(executableToRunPathAndArgs);
				
				try {
					// The shell goes at the front of the list only after clearCommands, giving
					// e.g. [cmd, /c, "echo DEFINE ... | runmqsc DQM"]. The pipe works because the
					// whole echo line is passed to the shell as one argument.
					this.commandArguments.addFirst(this.executable);
					LocalScriptRunner.getInstance(getMaskedPasswordLog()).run(
							this.commandArguments.toArray(new String[this.commandArguments.size()]), true, null, getArchiveRoot());
				} catch (Exception e) {

					// With failOnError off, a failed receiver definition is only logged and the
					// loop moves on to the sender channel.
					if (this.getFailOnError()) {
						throw e;
					} else {
						getLog().warn(e.getMessage(), e);
					}
				}




				executableToRunPathAndArgs = "echo " + sdrChlDef + " | runmqsc " + deploymentQM;
				
				getLog().info("Running mqsc - sdr chl from DM QM to target QM: " + sdrChlDef);
				
				// setExecutable is not called again, so the shell chosen for the receiver channel
				// is reused here and for the transmission queue.
				this.clearCommands();
				this.addCommandArgument(executableShellArg);
				this.addCommandArgument(executableToRunPathAndArgs);

				// The sender definition is run twice, first as a single command line and then
				// through the shell. The REPLACE keyword in the definition means the second run
				// overwrites the first.
				try {
					// Run as a single command line
					LocalScriptRunner.getInstance(getMaskedPasswordLog()).run(
							executableToRunPathAndArgs, true, null, getArchiveRoot());

					// Run through the shell
					this.commandArguments.addFirst(this.executable);
					LocalScriptRunner.getInstance(getMaskedPasswordLog()).run(
							this.commandArguments.toArray(new String[this.commandArguments.size()]), true, null, getArchiveRoot());

					
				} catch (Exception e) {

					if (this.getFailOnError()) {
						throw e;
					} else {
						getLog().warn(e.getMessage(), e);
					}
				}

				
				// The transmission queue is named after the target queue manager, matching XMITQ
				// in the sender definition. TRIGDATA names the sender channel that the trigger
				// starts.
				executableToRunPathAndArgs = "echo " + xmitqDef + " | runmqsc " + deploymentQM;
				
				getLog().info("Running mqsc - xmitq from DM QM to target QM: " + xmitqDef);

				this.clearCommands();
				this.addCommandArgument(executableShellArg);
				this.addCommandArgument(executableToRunPathAndArgs);
				
				this.commandArguments.addFirst(this.executable);
				// This step has no try/catch, so a failure here ends the task whatever failOnError
				// is set to.
				LocalScriptRunner.getInstance(getMaskedPasswordLog()).run(
						this.commandArguments.toArray(new String[this.commandArguments.size()]), true, null, getArchiveRoot());
				


			}
			
		} // End if
	}

	/**
	 * Utility method to add a command line argument to the list.
	 * 
	 * @param argument the command line argument to add.
	 */
	protected void addCommandArgument(String argument) {
		// Null or empty arguments are dropped, so an unset shell argument never becomes an empty
		// argv entry.
		if (argument != null && argument.length() > 0) {
			this.commandArguments.add(argument);
		}
	}

	/**
	 * Returns the value unchanged when the whole of it matches the pattern. On null or a mismatch
	 * it throws IllegalArgumentException, which ends the task.
	 */
	private static String checkValue(String value, Pattern pattern, String description) {
		if (value == null || !pattern.matcher(value).matches()) {
			throw new IllegalArgumentException("Invalid " + description + ": " + value);
		}
		return value;
	}

	/**
	 * Utility method to clear the command line arguments list.
	 */
	protected void clearCommands() {
		this.commandArguments.clear();
	}

	/**
	 * Method to set the executable
	 * 
	 * @param executable the location of the executable.
	 */
	protected void setExecutable(String executable) {
		this.executable = executable;
	}
}
