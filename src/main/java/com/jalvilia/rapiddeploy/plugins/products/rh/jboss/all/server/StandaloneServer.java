package com.jalvilia.rapiddeploy.plugins.products.rh.jboss.all.server;

import com.jalvilia.rapiddeploy.exceptions.RapidDeployException;
import com.jalvilia.rapiddeploy.plugins.products.rh.jboss.all.common.Files;
import com.jalvilia.rapiddeploy.plugins.products.rh.jboss.all.common.Operations;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jboss.as.controller.client.ModelControllerClient;
import org.jboss.dmr.ModelNode;

/**
 * A standalone server: reached through its management interface, started as
 * "java [jvm args] -jar jboss-modules.jar -mp [modules] org.jboss.as.standalone [server properties]".
 */
public class StandaloneServer extends JBossServer {

	private static final Log log = LogFactory.getLog(StandaloneServer.class);

	private ModelControllerClient client;

	public StandaloneServer(final ServerInfo serverInfo) {
		super(serverInfo);
	}

	@Override
	protected void init() throws IOException {
		client = ModelControllerClient.Factory.create(serverInfo.getHostAddress(), serverInfo.getPort(),
				serverInfo.getCallbackHandler());
	}

	@Override
	public ModelControllerClient getClient() {
		return client;
	}

	@Override
	public boolean isRunning() {
		checkServerState();
		return isRunning;
	}

	@Override
	protected void stopServer() {
		try {
			final ModelNode result = getClient().execute(Operations.createOperation("shutdown"));
			if (!Operations.successful(result)) {
				throw new RapidDeployException("The server refused to shut down: " + Operations.getFailureDescription(result));
			}
			isRunning = false;
		} catch (IOException e) {
			throw new RapidDeployException("Could not shut the server down: " + e.getMessage(), e);
		} finally {
			closeClient();
		}
	}

	@Override
	protected List<String> createLaunchCommand() {
		final List<String> cmd = new ArrayList<String>();
		cmd.add(Files.createPath(serverInfo.getJavaHome(), "bin", "java"));
		cmd.addAll(Arrays.asList(serverInfo.getJvmArgs()));
		cmd.add("-D" + JBOSS_BOOT_LOG_FILE + "=" + Files.createPath(getLogDir(serverInfo), "server.log"));
		cmd.add("-D" + LOGGING_CONFIGURATION + "=file:" + Files.createPath(serverInfo.getServerBaseDir().getAbsolutePath(),
				"configuration", "logging.properties"));
		cmd.add("-jar");
		cmd.add(Files.createPath(serverInfo.getJbossHome().getAbsolutePath(), "jboss-modules.jar"));
		cmd.add("-mp");
		cmd.add(serverInfo.getModulesDir().getAbsolutePath());
		cmd.add("org.jboss.as.standalone");
		cmd.add("-D" + SERVER_BASE_DIR + "=" + serverInfo.getServerBaseDir().getAbsolutePath());
		addServerProperties(serverInfo, cmd);
		if (StringUtils.isNotBlank(serverInfo.getServerConfig())) {
			cmd.add("--" + SERVER_CONFIG + "=" + serverInfo.getServerConfig());
		}
		return cmd;
	}

	/** The server log directory: the one given, else "log" under the server base directory. */
	static String getLogDir(final ServerInfo serverInfo) {
		return StringUtils.isNotBlank(serverInfo.getServerLogDir()) ? serverInfo.getServerLogDir()
				: Files.createPath(serverInfo.getServerBaseDir().getAbsolutePath(), "log");
	}

	/** The directories, the port offset and the addresses that are set, as server properties. */
	static void addServerProperties(final ServerInfo serverInfo, final List<String> cmd) {
		cmd.add("-D" + JBOSS_HOME_DIR + "=" + serverInfo.getJbossHome().getAbsolutePath());
		cmd.add("-D" + JBOSS_MODULES_DIR + "=" + serverInfo.getModulesDir().getAbsolutePath());
		cmd.add("-D" + JBOSS_BUNDLES_DIR + "=" + serverInfo.getBundlesDir().getAbsolutePath());
		cmd.add("-D" + JBOSS_SERVER_LOG_DIR + "=" + getLogDir(serverInfo));
		if (serverInfo.getPortOffset() != null && serverInfo.getPortOffset().intValue() > 0) {
			cmd.add("-D" + SOCKET_BINDING_PORT_OFFSET + "=" + serverInfo.getPortOffset());
		}
		addProperty(cmd, BIND_ADDRESS_MANAGEMENT, serverInfo.getManagementBindAddress());
		addProperty(cmd, BIND_ADDRESS, serverInfo.getBindAddress());
		addProperty(cmd, BIND_ADDRESS_UNSECURE, serverInfo.getBindAddressUnsecured());
		addProperty(cmd, DEFAULT_MULTICAST_ADDRESS, serverInfo.getDefaultMulticastAddress());
		addProperty(cmd, MESSAGING_GROUP_ADDRESS, serverInfo.getMessagingGroupAddress());
		if (serverInfo.getMessagingGroupPort() != null) {
			cmd.add("-D" + MESSAGING_GROUP_PORT + "=" + serverInfo.getMessagingGroupPort());
		}
	}

	private static void addProperty(final List<String> cmd, final String name, final String value) {
		if (StringUtils.isNotBlank(value)) {
			cmd.add("-D" + name + "=" + value);
		}
	}

	private void closeClient() {
		if (client != null) {
			try {
				client.close();
			} catch (IOException e) {
				log.debug("Could not close the management connection: " + e.getMessage());
			}
			client = null;
		}
	}
}
