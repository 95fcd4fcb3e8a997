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
 * A managed domain, reached through the management interface of its domain controller. It runs when
 * every host of the domain is in host-state "running"; it is stopped by shutting its hosts down, and
 * started through the process controller as the domain script does.
 */
public class DomainServer extends JBossServer {

	private static final Log log = LogFactory.getLog(DomainServer.class);

	private ModelControllerClient client;

	public DomainServer(final ServerInfo serverInfo) {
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
		try {
			if (client == null) {
				init();
			}
			final List<String> hosts = getHosts();
			isRunning = !hosts.isEmpty();
			for (final String host : hosts) {
				final ModelNode request = Operations.createReadAttributeOperation("host-state");
				request.get("address").add("host", host);
				isRunning &= "running".equals(Operations.readResultAsString(client.execute(request)));
			}
		} catch (Exception e) {
			log.debug("Error checking the domain state: " + e.getMessage());
			isRunning = false;
		}
		return isRunning;
	}

	@Override
	protected void stopServer() {
		try {
			final List<String> hosts = getHosts();
			// the domain controller's own host goes last, as shutting it closes the connection
			final String localHost = Operations.readResultAsString(
					client.execute(Operations.createReadAttributeOperation("local-host-name")));
			if (hosts.remove(localHost)) {
				hosts.add(localHost);
			}
			for (final String host : hosts) {
				final ModelNode request = Operations.createOperation("shutdown");
				request.get("address").add("host", host);
				final ModelNode result = client.execute(request);
				if (!Operations.successful(result)) {
					throw new RapidDeployException("The host '" + host + "' refused to shut down: "
							+ Operations.getFailureDescription(result));
				}
			}
			isRunning = false;
		} catch (IOException e) {
			throw new RapidDeployException("Could not shut the domain down: " + e.getMessage(), e);
		}
	}

	@Override
	protected List<String> createLaunchCommand() {
		final String java = Files.createPath(serverInfo.getJavaHome(), "bin", "java");
		final String logDir = StandaloneServer.getLogDir(serverInfo);
		final String logging = "-D" + LOGGING_CONFIGURATION + "=file:"
				+ Files.createPath(serverInfo.getServerBaseDir().getAbsolutePath(), "configuration", "logging.properties");
		final List<String> cmd = new ArrayList<String>();
		cmd.add(java);
		cmd.addAll(Arrays.asList(serverInfo.getJvmArgs()));
		cmd.add("-D" + JBOSS_BOOT_LOG_FILE + "=" + Files.createPath(logDir, "process-controller.log"));
		cmd.add(logging);
		cmd.add("-jar");
		cmd.add(Files.createPath(serverInfo.getJbossHome().getAbsolutePath(), "jboss-modules.jar"));
		cmd.add("-mp");
		cmd.add(serverInfo.getModulesDir().getAbsolutePath());
		cmd.add("org.jboss.as.process-controller");
		cmd.add("-jboss-home");
		cmd.add(serverInfo.getJbossHome().getAbsolutePath());
		cmd.add("-jvm");
		cmd.add(java);
		cmd.add("-mp");
		cmd.add(serverInfo.getModulesDir().getAbsolutePath());
		// the host controller's JVM arguments, then its own arguments
		cmd.add("--");
		cmd.add("-D" + JBOSS_BOOT_LOG_FILE + "=" + Files.createPath(logDir, "host-controller.log"));
		cmd.add(logging);
		cmd.addAll(Arrays.asList(serverInfo.getJvmArgs()));
		cmd.add("--");
		cmd.add("-default-jvm");
		cmd.add(java);
		cmd.add("-D" + DOMAIN_BASE_DIR + "=" + serverInfo.getServerBaseDir().getAbsolutePath());
		StandaloneServer.addServerProperties(serverInfo, cmd);
		if (StringUtils.isNotBlank(serverInfo.getServerConfig())) {
			cmd.add("--domain-config=" + serverInfo.getServerConfig());
		}
		return cmd;
	}

	private List<String> getHosts() throws IOException {
		final ModelNode request = Operations.createOperation("read-children-names");
		request.get("child-type").set("host");
		final ModelNode result = client.execute(request);
		final List<String> hosts = new ArrayList<String>();
		if (Operations.successful(result)) {
			for (final ModelNode host : result.get("result").asList()) {
				hosts.add(host.asString());
			}
		}
		return hosts;
	}
}
