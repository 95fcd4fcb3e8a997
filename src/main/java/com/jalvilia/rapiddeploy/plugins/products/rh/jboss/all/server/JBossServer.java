/*
 * Drives a JBoss server through its lifecycle and management API: launching it detached with a
 * local shell script, tracking whether it runs, and stopping, reloading, deploying, running CLI
 * command lists, taking and listing snapshots, adding JDBC drivers and data sources, testing data
 * sources and writing attributes. Subclasses supply the management client, its lazy
 * initialisation, the launch tokens, the stop action and the running check; checkServerState shows
 * how a subclass can refresh the volatile isRunning flag. Nearly every public operation takes the
 * static CLIENT_LOCK, refuses to run unless isRunning() is true, sends a ModelNode operation
 * through getClient(), and turns other failures into RapidDeployException, mostly built from the
 * root cause.
 */
package com.jalvilia.rapiddeploy.plugins.products.rh.jboss.all.server;

import com.jalvilia.rapiddeploy.domain.Message;
import com.jalvilia.rapiddeploy.domain.Severity;
import com.jalvilia.rapiddeploy.exceptions.RapidDeployException;
import com.jalvilia.rapiddeploy.plugins.products.rh.jboss.all.cli.Commands;
import com.jalvilia.rapiddeploy.plugins.products.rh.jboss.all.common.DeploymentFailureException;
import com.jalvilia.rapiddeploy.plugins.products.rh.jboss.all.common.Operations;
import com.jalvilia.rapiddeploy.plugins.products.rh.jboss.all.deployment.Deployment;
import com.jalvilia.rapiddeploy.plugins.products.rh.jboss.all.standalone.StandaloneDeployment;
import com.jalvilia.rapiddeploy.utilities.exec.LocalScriptRunner;
import com.jalvilia.rapiddeploy.utilities.io.FileServices;
import com.jalvilia.rapiddeploy.utilities.os.OsUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;
import org.jboss.as.cli.CommandContext;
import org.jboss.as.cli.CommandFormatException;
import org.jboss.as.controller.client.ModelControllerClient;
import org.jboss.as.controller.client.OperationBuilder;
import org.jboss.dmr.ModelNode;

/**
 * Base for server variants; the two static factories below return a StandaloneServer or a
 * DomainServer, which are therefore subtypes of this class.
 */
public abstract class JBossServer {

	public static final String SERVER_CONFIG = "server-config";

	public static final String BIND_ADDRESS_MANAGEMENT = "jboss.bind.address.management";
	public static final String BIND_ADDRESS = "jboss.bind.address";
	public static final String BIND_ADDRESS_UNSECURE = "jboss.bind.address.unsecure";
	public static final String DEFAULT_MULTICAST_ADDRESS = "jboss.default.multicast.address";
	public static final String MESSAGING_GROUP_ADDRESS = "jboss.messaging.group.address";
	public static final String MESSAGING_GROUP_PORT = "jboss.messaging.group.port";
	public static final String SOCKET_BINDING_PORT_OFFSET = "jboss.socket.binding.port-offset";

	public static final String JBOSS_BOOT_LOG_FILE = "org.jboss.boot.log.file";
	public static final String LOGGING_CONFIGURATION = "logging.configuration";
	public static final String JBOSS_SERVER_LOG_DIR = "jboss.server.log.dir";

	public static final String PREFER_IPV4_STACK = "java.net.preferIPv4Stack";
	public static final String PREFER_IPV6_ADDRESSES = "java.net.preferIPv6Addresses";

	public static final String JBOSS_HOME_DIR = "jboss.home.dir";
	public static final String JBOSS_MODULES_DIR = "jboss.modules.dir";
	public static final String JBOSS_BUNDLES_DIR = "jboss.bundles.dir";
	public static final String SERVER_BASE_DIR = "jboss.server.base.dir";
	public static final String DOMAIN_BASE_DIR = "jboss.domain.base.dir";

	/**
	 * One logger shared by every instance and subclass.
	 */
	private final static Log log = LogFactory.getLog(JBossServer.class);

	/**
	 * Static, so it serializes management calls across every JBossServer instance in the JVM, not
	 * per server. Methods that call each other under it (getJBossStatusServer into
	 * executeCommands) rely on Java monitors being reentrant.
	 */
	protected static final Object CLIENT_LOCK = new Object();

	/**
	 * Connection and install details read by start(); fixed for the life of the instance.
	 */
	protected final ServerInfo serverInfo;
	/**
	 * Volatile so a value written by checkServerState on one thread is seen by readers on others
	 * without taking CLIENT_LOCK.
	 */
	protected volatile boolean isRunning;

	/**
	 * server-state values that checkServerState treats as not running, even when the read itself
	 * succeeds.
	 */
	protected static final String STARTING = "STARTING";
	protected static final String STOPPING = "STOPPING";

	/**
	 * The flag stays false until a state check sets it.
	 */
	protected JBossServer(final ServerInfo serverInfo) {
		this.serverInfo = serverInfo;
		this.isRunning = false;
	}

	public ServerInfo getServerInfo() {
		return this.serverInfo;
	}

	/**
	 * Called only from startJBossServer, so it runs under CLIENT_LOCK as well as this instance's
	 * monitor. It builds a shell command line that launches the server in the background, passes
	 * serverInfo's exit string and the environment to LocalScriptRunner, then inspects the
	 * captured output.
	 */
	private synchronized final void start() throws IOException {
		if (log.isDebugEnabled()) {
			log.debug("\n\n******************************************"
					+ "\t START: STARTING JBOSS \t"
					+ "******************************************\n");
		}

		log.info("About to start the server on host '"
				+ serverInfo.getHostAddress().getHostName() + ":"
				+ serverInfo.getPort() + "'....");

		// Launch directory is JBOSS_HOME/bin with forward slashes on every platform.
		String startingDir = FilenameUtils.separatorsToUnix(serverInfo
				.getJbossHome() + OsUtils.getFileSep() + "bin");
		ArrayList<String> commandExtension = new ArrayList<String>();

		// The command array begins with the platform shell and its switch; the third element is
		// the whole launch line as one string.
		commandExtension.add(OsUtils.getCommandShell());
		commandExtension.add(OsUtils.getCommandShellSwitch());

		String exitString = serverInfo.getExitString();

		// Unix: the launch line is prefixed with the nohup path and ends in an ampersand, e.g.
		// [shell, switch, "/usr/bin/nohup <launch tokens> &"]; being one argument after the
		// switch, the ampersand and backgrounding are left to that shell.
		if (!OsUtils.isWindows()) {
			commandExtension
					.add(OsUtils.getUnixExecutablePath("nohup")
							+ " "
							+ StringUtils.join(createLaunchCommand(), " ")
							+ " &");
		} else {
			// Windows: the launch line is wrapped in quotes as START /MIN /B so it runs minimized
			// without a new console window.
			commandExtension.add("\"START /MIN /B "
					+ StringUtils.join(createLaunchCommand(), " ") + "\"");
		}

		if (log.isDebugEnabled()) {
			log.debug("Running in directory: " + startingDir);
			log.debug("With a exit string of : " + exitString);
		}

		Map<String, String> environmentVariables = new HashMap<String, String>();
		// JBOSS_HOME is exported only when the home path is not blank.
		if (StringUtils
				.isNotBlank(serverInfo.getJbossHome().getAbsolutePath())) {
			environmentVariables.put("JBOSS_HOME", serverInfo.getJbossHome()
					.getAbsolutePath());
		}
		// A configured Java home is used only if it is non-blank and exists on disk; otherwise the
		// value from OsUtils.getJavaHome() is exported instead.
		if (StringUtils.isNotBlank(serverInfo.getJavaHome())
				&& new File(serverInfo.getJavaHome()).exists()) {
			environmentVariables.put("JAVA_HOME", serverInfo.getJavaHome());
		} else {
			environmentVariables.put("JAVA_HOME", OsUtils.getJavaHome());
		}

		try {
			String output = LocalScriptRunner
					.getInstance(log)
					.run(commandExtension.toArray(new String[commandExtension
							.size()]), true, environmentVariables, startingDir,
							exitString);
			// Three outcomes: the marker "(with errors)" in the output fails the start; a running
			// server is logged as started; otherwise only an error is logged and the method
			// returns normally, so startJBossServer still reports success.
			if (output.contains("(with errors)")) {
				throw new RapidDeployException("JBoss server on host '"
						+ serverInfo.getHostAddress().getHostName() + ":"
						+ serverInfo.getPort() + "' started with errors.");
			} else if (isRunning()) {
				log.info("The server on host '"
						+ serverInfo.getHostAddress().getHostName() + ":"
						+ serverInfo.getPort() + "' is now started.");

			} else {
				log.error("Cannot confirm the state of the JBoss server, please check the server connection credentials are correct:");
				log.error("JBoss server information: " + serverInfo.toString());
			}
		} catch (Exception e) {

			// A RapidDeployException passes through unchanged so it is not wrapped twice; the cast
			// works because the class is unchecked, which the methods below that throw it without
			// a throws clause rely on.
			if (e instanceof RapidDeployException) {
				// don't want to wrap one within the other
				throw (RuntimeException) e;
			} else {
				log.error("Error starting JBoss Server due to error: "
						+ e.getMessage(), e);
				throw new RapidDeployException(e);
			}
		} finally {
			if (log.isDebugEnabled()) {
				log.debug("\n\n******************************************"
						+ "\t END: STARTING JBOSS \t"
						+ "******************************************\n");
			}
		}
	}

	/**
	 * Sets up the management client; checkServerState calls it whenever getClient() returns null.
	 */
	protected abstract void init() throws IOException;

	protected abstract void stopServer();

	public abstract boolean isRunning();

	public abstract ModelControllerClient getClient();

	/**
	 * Tokens are joined with single spaces by start(), so a token containing spaces is not quoted.
	 */
	protected abstract List<String> createLaunchCommand();

	public static JBossServer createStandaloneServer(final ServerInfo info) {
		return new StandaloneServer(info);
	}

	public static JBossServer createDomainServer(final ServerInfo info) {
		return new DomainServer(info);
	}

	/**
	 * Check the server state to determine if the server is running. This will
	 * send a blocking read of the server-state attribute to the server.
	 */
	protected void checkServerState() {

		// Lazy client setup: an init failure is only logged, and if the client is still null the
		// server is marked not running rather than raising.
		if (getClient() == null) {
			try {
				init();
			} catch (Exception e) {
				log.error("Error initialising client in checking server state: "
						+ ExceptionUtils.getStackTrace(e));
			}
			if (getClient() == null) {
				isRunning = false;
				return;
			}
		}

		final ModelNode result;
		try {
			result = getClient().execute(
					Operations.createReadAttributeOperation("server-state"));
			// Running means the read succeeded and the value is neither STARTING nor STOPPING.
			// Example: a successful read returning STARTING gives false; a failed operation gives
			// false whatever its value.
			isRunning = (Operations.successful(result))
					&& (!STARTING.equals(Operations.readResultAsString(result)) && !STOPPING
							.equals(Operations.readResultAsString(result)));

		} catch (Throwable ignore) {
			if (log.isDebugEnabled())
				log.debug("Error checking the server state: "
						+ ExceptionUtils.getStackTrace(ignore));
			isRunning = false;
		}

	}

	/**
	 * Returns true if this call launched the server and false if it was already running; any
	 * failure, including a start with errors, becomes a RapidDeployException carrying the root
	 * cause.
	 */
	public boolean startJBossServer() {
		synchronized (CLIENT_LOCK) {
			try {
				// Start the server if we haven't already
				if (!isRunning()) {
					log.info("Server is starting.");
					start();
					log.info("Successfully started up the JBoss server.");
					return true;
				}

				// The server is already running, nothing to do
				log.info("The JBoss server is already started.");
				return false;

			} catch (Exception e1) {
				throw new RapidDeployException("The server failed to start",
						ExceptionUtils.getRootCause(e1));
			}
		}
	}

	/**
	 * A stopped server yields a single INFO message; a running one gets eleven read-attribute
	 * commands sent as one batch through executeCommands, whose per-step messages are returned.
	 */
	public List<Message> getJBossStatusServer() {
		List<Message> msgs = new ArrayList<Message>();

		synchronized (CLIENT_LOCK) {
			try {
				if (!isRunning()) {
					msgs.add(new Message(Severity.INFO,
							"The JBoss server is stopped."));
					return msgs;
				}

				List<String> commands = new ArrayList<String>();
				commands.add("read-attribute server-state");
				commands.add("read-attribute launch-type");
				commands.add("read-attribute management-major-version");
				commands.add("read-attribute management-minor-version");
				commands.add("read-attribute name");
				commands.add("read-attribute process-type");
				commands.add("read-attribute product-name");
				commands.add("read-attribute product-version");
				commands.add("read-attribute release-codename");
				commands.add("read-attribute release-version");
				commands.add("read-attribute running-mode");
				return executeCommands(true, null, commands);

			} catch (Exception e1) {
				throw new RapidDeployException(
						"The failed to get the server status",
						ExceptionUtils.getRootCause(e1));
			}
		}

	}

	/**
	 * Reloads the JBoss server if it is running. If the server is stopped,
	 * nothing is done.
	 * 
	 * @return always {@code false}
	 */
	public boolean reloadJBossServer() {

		synchronized (CLIENT_LOCK) {
			try {
				// Reload the server only if it is running
				if (isRunning()) {
					log.info("Server is reloading.");
					// The reload result is not inspected; only an exception from execute reaches
					// the catch block.
					getClient().execute(Operations.createOperation("reload"));
					log.info("Successfully reloaded the JBoss server.");

				} else {
					log.info("The JBoss server is stopped cannot restart a server that is stopped.");
				}
			} catch (Exception e1) {
				throw new RapidDeployException("The server failed to reload",
						ExceptionUtils.getRootCause(e1));
			}

		}
		return false;
	}

	/**
	 * Returns true only when this call asked a running server to stop. Unlike its siblings, the
	 * wrapper keeps the caught exception itself rather than its root cause.
	 */
	public boolean stopJBossServer() {

		synchronized (CLIENT_LOCK) {
			try {

				// Stop the server if it is running
				if (isRunning()) {
					log.info("Server is stopping.");
					stopServer();
					log.info("Successfully stopped the JBoss server.");
					return true;
				} else { // server is already stopped
					log.info("The JBoss server is already stopped.");
					return false;
				}
			} catch (Exception e1) {
				throw new RapidDeployException("The server failed to stop", e1);
			}

		}

	}

	/**
	 * The file is checked outside the lock and before the running check; its file name becomes the
	 * deployment name. force selects FORCE_DEPLOY over DEPLOY.
	 */
	public void deployApplication(File deploymentFile, boolean force) {
		if (!deploymentFile.exists()) {
			throw new RapidDeployException(String.format(
					"The deployment '%s' could not be found.",
					deploymentFile.getAbsolutePath()));
		}
		doDeployment(deploymentFile, deploymentFile.getName(), (force ? Deployment.Type.FORCE_DEPLOY
						: Deployment.Type.DEPLOY));

	}

	/**
	 * Undeploy sends no content, only the name; ignoreMissingDeployment picks
	 * UNDEPLOY_IGNORE_MISSING over UNDEPLOY.
	 */
	public void undeployApplication(String deploymentName,
			boolean ignoreMissingDeployment) {

		doDeployment(null, deploymentName, (ignoreMissingDeployment ? Deployment.Type.UNDEPLOY_IGNORE_MISSING
						: Deployment.Type.UNDEPLOY));
	}

	/**
	 * Shared path for deploy and undeploy: under CLIENT_LOCK it requires a running server, builds
	 * the deployment against the current client and executes it.
	 */
	private void doDeployment(File content, String name,
			Deployment.Type deploymentType) {

		synchronized (CLIENT_LOCK) {

			try {
				if (!isRunning()) {
					// Thrown inside the try, so callers see it wrapped in a RapidDeployException
					// like any other failure.
					throw new DeploymentFailureException(
							"Cannot deploy to a server that is not running.");
				}

				log.info(String.format(deploymentType.name()
						+ " application '%s'", name));

				final ModelControllerClient client = getClient();
				final Deployment deployment = StandaloneDeployment.create(
						client, content, name, deploymentType);

				// Only a REQUIRES_RESTART outcome triggers a reload through the same client; every
				// other outcome needs no further step.
				switch (deployment.execute()) {
				case REQUIRES_RESTART:
					// Reload the server as required
					client.execute(Operations.createOperation("reload"));
					break;
				default:
					break;
				}
			} catch (Exception e1) {
				throw new RapidDeployException(
						"The server failed to deploy the application",
						ExceptionUtils.getRootCause(e1));
			}

		}

	}

	/**
	 * Runs a list of CLI commands, batched or not, and turns the JSON reply into one Message per
	 * command or per batch outcome. A non-null commandFile replaces strCommands with the lines
	 * read from that file, so message labels come from the file.
	 */
	public List<Message> executeCommands(boolean batch, File commandFile,
			List<String> strCommands) {
		List<Message> msgs;

		synchronized (CLIENT_LOCK) {

			try {
				if (!isRunning()) {
					throw new RapidDeployException(
							"Cannot execute commands on a server that is not running.");
				}

				log.info("Executing commands.");

				if (commandFile != null) {
					strCommands = FileServices.readFile(commandFile
							.getAbsolutePath());
				}

				String result = new Commands(batch, strCommands)
						.executeAndReturnResult(getClient());
				log.info("Completed executing commands on the JBoss server.");

				msgs = new ArrayList<Message>();

				// A JSON array reply is read position by position: entry i is labelled with
				// command i, giving INFO with the outcome on success, ERROR with the
				// failure-description otherwise, and nothing when neither key is present.
				if (result.startsWith("[") && result.endsWith("]")) {
					JSONArray jsonResults = new JSONArray(result);

					for (int i = 0; i < jsonResults.length(); i++) {
						JSONObject outcome = new JSONObject(jsonResults.get(i)
								.toString());
						if (outcome.has("outcome")
								&& "success".equals(outcome
										.getString("outcome"))) {
							msgs.add(new Message(Severity.INFO, strCommands
									.get(i), outcome.getString("outcome")));
						} else if (outcome.has("failure-description")) {
							msgs.add(new Message(Severity.ERROR, strCommands
									.get(i), outcome
									.getString("failure-description")));
						}
					}

				} else {
					// this is a batch of commands

					JSONObject jsonResults = new JSONObject(result);
					if (jsonResults.has("outcome")
							&& "success".equals(jsonResults
									.getString("outcome"))) {
						msgs.add(new Message(Severity.INFO,
								"JBoss CLI Success",
								"JBoss CLI Commands  successful"));
					}
					if (jsonResults.has("failure-description")) {
						msgs.add(new Message(Severity.ERROR,
								"JBoss CLI Failure", jsonResults
										.getString("failure-description")));
					}

					// Step results are keyed step-1, step-2 and so on, so step-(i+1) belongs to
					// command i; with three commands the keys checked are step-1 to step-3. Per
					// step, result wins over outcome, which wins over failure-description, so only
					// the first present key is reported.
					if (jsonResults.has("result")) {
						// process results of each command with a step
						JSONObject json = jsonResults.getJSONObject("result");
						for (int i = 0; i < strCommands.size(); i++) {
							String stepName = "step-"
									+ Integer.toString(i + 1);
							if (json.has(stepName)) {
								JSONObject step = json.getJSONObject(stepName);
								if (step.has("result")) {
									msgs.add(new Message(Severity.INFO,
											strCommands.get(i), step
													.getString("result")));
								} else if (step.has("outcome")) {
									msgs.add(new Message(Severity.INFO,
											strCommands.get(i), step
													.getString("outcome")));
								} else if (step.has("failure-description")) {
									msgs.add(new Message(Severity.ERROR,
											strCommands.get(i), step
													.getString("failure-description")));
								}

							}
						}
					}
				}

			} catch (Exception e1) {
				throw new RapidDeployException(
						"Failed to execute commands on the jboss server.",
						ExceptionUtils.getRootCause(e1));
			}
		}
		return msgs;
	}

	/**
	 * Asks the server to snapshot its configuration and returns a File made from the path string
	 * in the reply's result.
	 */
	public File takeJBossSnapshot() {
		File file;

		synchronized (CLIENT_LOCK) {

			try {

				if (!isRunning()) {
					throw new RapidDeployException(
							"Cannot take a snapshot on a server that is not running.");
				}

				String cmd = ":take-snapshot";

				log.info("Executing command::take-snapshot");

				// The CLI context is only used to parse the command text into a request; the
				// finally block ends its session even when execution fails.
				final CommandContext ctx = Commands.create();

				try {
					final ModelNode result;
					try {
						result = getClient().execute(
								ctx.buildRequest(":take-snapshot"));
					} catch (CommandFormatException e) {
						throw new IllegalArgumentException(String.format(
								"Command '%s' is invalid", ":take-snapshot"), e);
					}
					if (result != null) {
						if (log.isDebugEnabled())
							log.debug("Result: "
									+ result.toJSONString(false));
					}
					if (!Operations.successful(result))
						throw new IllegalArgumentException(String.format(
								"Command '%s' was unsuccessful. Reason: %s",
								":take-snapshot",
								Operations.getFailureDescription(result)));
					log.info("Completed taking a snapshot on the JBoss server.");
					file = new File(result.get("result").asString());
				} finally {
					ctx.terminateSession();
				}

			} catch (Exception e1) {
				throw new RapidDeployException(
						"Failed to take a snapshot on the jboss server.",
						ExceptionUtils.getRootCause(e1));
			}
		}
		return file;
	}

	/**
	 * Lists snapshots by joining the reply's directory with each returned name; the existence
	 * check uses the file system where this code runs, so names whose files are not found there
	 * are left out.
	 */
	public List<File> listJBossSnapshots() {
		List<File> files;
		synchronized (CLIENT_LOCK) {

			try {

				if (!isRunning()) {
					throw new RapidDeployException(
							"Cannot take a snapshot on a server that is not running.");
				}

				String cmd = ":list-snapshots";

				log.info("Executing command::list-snapshots");

				final CommandContext ctx = Commands.create();

				try {
					final ModelNode result;
					try {
						result = getClient().execute(
								ctx.buildRequest(":list-snapshots"));
					} catch (CommandFormatException e) {
						throw new IllegalArgumentException(String.format(
								"Command '%s' is invalid", ":list-snapshots"),
								e);
					}
					if (result != null) {
						if (log.isDebugEnabled())
							log.debug("Result: "
									+ result.toJSONString(false));
					}
					if (!Operations.successful(result))
						throw new IllegalArgumentException(String.format(
								"Command '%s' was unsuccessful. Reason: %s",
								":list-snapshots",
								Operations.getFailureDescription(result)));
					String directory = result.get("result").get("directory")
							.asString();
					List<ModelNode> names = result.get("result").get("names")
							.asList();
					files = new ArrayList<File>();
					for (ModelNode name : names) {
						File file = new File(directory + OsUtils.getFileSep()
								+ name.asString());
						if (file.exists())
							files.add(file);
					}
					log.info("Completed taking a snapshot on the JBoss server.");

				} finally {
					ctx.terminateSession();
				}

			} catch (Exception e1) {
				throw new RapidDeployException(
						"Failed to take a snapshot on the jboss server.",
						ExceptionUtils.getRootCause(e1));
			}
		}
		return files;
	}

	/**
	 * Reads the resource at address propertyName=propertyValue without recursion and looks under
	 * its resultType children for one named resultingPropertyName. Example:
	 * ("subsystem","datasources","data-source","myDs") reads subsystem=datasources and, if myDs is
	 * among its data sources, returns the JSON of all of them; if it is absent, or the result has
	 * no such child type, it returns null.
	 */
	public String checkIfResourceExists(String propertyName,
			String propertyValue, String resultType, String resultingPropertyName)
			throws Exception {

		synchronized (CLIENT_LOCK) {
			try {
				if (!isRunning()) {
					throw new RapidDeployException(
							"Cannot check if a resource exists on a server that is not running.");
				}

				ModelNode request = new ModelNode();
				request.get("operation").set("read-resource");
				request.get("recursive").set(false);
				request.get("address").add(propertyName, propertyValue);

				if (log.isDebugEnabled())
					log.debug("About to execute CLI read-resource command: "
							+ request.toString());
				// The reply's outcome is not checked; a failed read leaves result undefined and
				// the method returns null.
				final ModelNode response = getClient().execute(
						new OperationBuilder(request).build());
				final ModelNode resultNodes = response.get("result").get(
						resultType);
				if (resultNodes.isDefined()) {
					for (ModelNode resultNode : resultNodes.asList()) {
						if (resultNode.asProperty().getName()
								.equals(resultingPropertyName)) {
							return resultNodes.toJSONString(false);
						}
					}
				}
				return null;

			} catch (Exception e1) {
				// RapidDeployExceptions, including the not-running one, pass through as they are;
				// other failures are wrapped with their root cause.
				if (e1 instanceof RapidDeployException) {
					throw e1;
				}
				throw new RapidDeployException(
						"Failed to check if a resource exists on the jboss server.",
						ExceptionUtils.getRootCause(e1));
			}

		} // synchronized

	}

	/**
	 * Returns false without changing anything when a driver of that name already exists, true when
	 * the add succeeds, and false when the server rejects it. The existence check takes and
	 * releases CLIENT_LOCK on its own before this method locks again.
	 */
	public boolean createJdbcDriver(String driverName, String driverModuleName,
			String driverClass) throws Exception {

		if (checkIfResourceExists("subsystem", "datasources", "jdbc-driver", // short-type-name
				driverName) != null) {
			log.info("Jdbc Driver named '" + driverName
					+ "' already exists on the server");
			return false;
		}

		synchronized (CLIENT_LOCK) {
			try {
				if (!isRunning()) {
					throw new RapidDeployException(
							"Cannot create jdbc driver on a server that is not running.");
				}

				ModelNode request = new ModelNode();
				request.get("operation").set("add");
				request.get("address").add("subsystem", "datasources");
				request.get("address").add("jdbc-driver", driverName);
				// The driverClass argument is sent as the XA data source class name.
				request.get("driver-xa-datasource-class-name").set(driverClass);
				request.get("driver-name").set(driverName);
				request.get("driver-module-name").set(driverModuleName);

				if (log.isDebugEnabled())
					log.debug("About to execute CLI add jdbc-driver command: "
							+ request.toString());
				final ModelNode result = getClient().execute(
						new OperationBuilder(request).build());

				return handleResult(result);

			} catch (Exception e1) {
				if (e1 instanceof RapidDeployException) {
					throw e1;
				}
				throw new RapidDeployException(
						"Failed to create jdbc driver on the jboss server.",
						ExceptionUtils.getRootCause(e1));
			}

		}

	}

	/**
	 * Adds a data source, plain or XA, then enables it; the returned flag reflects the enable
	 * step, or the add step if the add failed. An existing data source of that name returns false
	 * with no request sent.
	 */
	public boolean createDatasource(boolean isXa, String dsName,
			String jndiName,
			String connectionUrl, String driverName, String dsUsername,
			String dsPassword, Properties dsProps) throws Exception {

		String resourceType = isXa ? "xa-data-source" : "data-source";

		if (checkIfResourceExists("subsystem", "datasources", resourceType, // short-type-name
				dsName) != null) {
			log.info("Data source named '" + dsName
					+ "' already exists on the server");
			return false;
		}

		synchronized (CLIENT_LOCK) {
			try {
				if (!isRunning()) {
					throw new RapidDeployException(
							"Cannot create data source on a server that is not running.");
				}

				ModelNode request = new ModelNode();
				request.get("operation").set("add");
				request.get("address").add("subsystem", "datasources");
				request.get("address").add(resourceType, dsName);

				request.get("jndi-name").set(jndiName);
				request.get("connection-url").set(connectionUrl);
				request.get("driver-name").set(driverName);
				request.get("user-name").set(dsUsername);
				request.get("password").set(dsPassword);

				// Every extra property becomes a top-level request attribute, set after the fixed
				// ones, so a key such as jndi-name overrides the argument. Non-String keys or
				// values fail the cast and end up wrapped in RapidDeployException.
				if ((dsProps != null) && (!dsProps.isEmpty())) {
					for (Enumeration<Object> keys = dsProps.keys(); keys
							.hasMoreElements();) {
						String key = (String) keys.nextElement();
						request.get(key).set((String) dsProps.get(key));
					}
				}

				if (log.isDebugEnabled()) {
					// keep the password out of the log
					ModelNode loggedRequest = request.clone();
					loggedRequest.get("password").set("****");
					log.debug("About to execute CLI add datasource command: "
							+ loggedRequest.toString());
				}
				final ModelNode result = getClient().execute(
						new OperationBuilder(request).build());

				if (Operations.successful(result)) {

					ModelNode enableRequest = new ModelNode();
					enableRequest.get("operation").set("enable");
					enableRequest.get("address").add("subsystem", "datasources");
					enableRequest.get("address").add(resourceType, dsName);
					// The enable step runs only after a successful add and asks for the enabled
					// state to be persisted.
					enableRequest.get("persistent").set("true");

					if (log.isDebugEnabled())
						log.debug("About to execute CLI enable datasource command: "
								+ enableRequest.toString());
					final ModelNode enableResult = getClient().execute(
							new OperationBuilder(enableRequest).build());

					return handleResult(enableResult);
				} else
					return handleResult(result);

			} catch (Exception e1) {
				if (e1 instanceof RapidDeployException) {
					throw e1;
				}
				throw new RapidDeployException(
						"Failed to create data source  on the jboss server.",
						ExceptionUtils.getRootCause(e1));
			}

		}

	}

	/**
	 * Returns false without contacting the data source when no resource of that name exists;
	 * otherwise returns whether the test-connection-in-pool operation succeeded.
	 */
	public boolean testDataSource(boolean isXa, String dsName) throws Exception {

		String resourceType = isXa ? "xa-data-source" : "data-source";

		if (checkIfResourceExists("subsystem", "datasources", resourceType, // short-type-name
				dsName) == null) {
			log.info("Data source named '" + dsName
					+ "' does not exists on the server");
			return false;
		}

		synchronized (CLIENT_LOCK) {
			try {
				if (!isRunning()) {
					throw new RapidDeployException(
							"Cannot test a data source on a server that is not running.");
				}

				log.info("Found data source named '" + dsName
						+ "' on the server....about to test connection");

				ModelNode request = new ModelNode();
				request.get("operation").set("test-connection-in-pool");
				request.get("address").add("subsystem", "datasources");
				request.get("address").add(resourceType, dsName);

				if (log.isDebugEnabled())
					log.debug("About to execute CLI test datasource command: "
							+ request.toString());
				final ModelNode result = getClient().execute(
						new OperationBuilder(request).build());

				return handleResult(result);

			} catch (Exception e1) {
				if (e1 instanceof RapidDeployException) {
					throw e1;
				}
				throw new RapidDeployException(
						"Failed to test a data source on the jboss server.",
						ExceptionUtils.getRootCause(e1));
			}

		}

	}

	/**
	 * Writes one attribute whose address depth depends on which name/value pairs are non-blank:
	 * the last non-blank pair in order becomes name and value, the pairs before it become the
	 * address.
	 */
	public boolean writeAttribute(String propNameLevel1,
			String propValueLevel1,
			String propNameLevel2, String propValueLevel2, String propNameLevel3,
			String propValueLevel3, String propNameLevel4, String propValueLevel4)
			throws Exception {

		synchronized (CLIENT_LOCK) {
			try {
				if (!isRunning()) {
					throw new RapidDeployException(
							"Cannot write attribute on a server that is not running.");
				}

				ModelNode request = new ModelNode();
				request.get("operation").set("write-attribute");

				// Trace: pairs a=1, b=2, c=3 with pair four blank give address a=1/b=2 and
				// attribute c=3; pair two blank gives no address and attribute a=1. A blank pair
				// stops the walk, so pair four is ignored when pair three is blank.
				if (StringUtils.isNotBlank(propNameLevel2)
						&& StringUtils.isNotBlank(propValueLevel2)) {

					request.get("address").add(propNameLevel1, propValueLevel1);

					if (StringUtils.isNotBlank(propNameLevel3)
							&& StringUtils.isNotBlank(propValueLevel3)) {

						request.get("address").add(propNameLevel2,
								propValueLevel2);

						if (StringUtils.isNotBlank(propNameLevel4)
								&& StringUtils.isNotBlank(propValueLevel4)) {

							request.get("address").add(propNameLevel3,
									propValueLevel3);

							request.get("name").set(propNameLevel4);
							request.get("value").set(propValueLevel4);

						} else {// else 3
							request.get("name").set(propNameLevel3);
							request.get("value").set(propValueLevel3);
						}

					} else {// else 2
						request.get("name").set(propNameLevel2);
						request.get("value").set(propValueLevel2);
					}

				} else {// else1
					request.get("name").set(propNameLevel1);
					request.get("value").set(propValueLevel1);
				}

				if (log.isDebugEnabled())
					log.debug("About to execute CLI write attribute command: "
							+ request.toString());
				final ModelNode result = getClient().execute(
						new OperationBuilder(request).build());

				return handleResult(result);

			} catch (Exception e1) {
				if (e1 instanceof RapidDeployException) {
					throw e1;
				}
				throw new RapidDeployException(
						"Failed to write attribute on the jboss server.",
						ExceptionUtils.getRootCause(e1));
			}

		}

	}

	/**
	 * Logs the server's failure description at error level and reports whether the operation
	 * succeeded; it never throws on a failed outcome.
	 */
	public boolean handleResult(final ModelNode result) {

		if (!Operations.successful(result)) {
			log.error(Operations.getFailureDescription(result));
			return false;
		}
		return true;
	}
}
