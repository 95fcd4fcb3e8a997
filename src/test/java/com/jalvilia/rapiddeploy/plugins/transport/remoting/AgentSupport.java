package com.jalvilia.rapiddeploy.plugins.transport.remoting;

import com.jalvilia.rapiddeploy.plugins.transport.remoting.helper.AgentServiceHelper;
import com.jalvilia.rapiddeploy.plugins.transport.remoting.server.JobRunner;
import com.jalvilia.rapiddeploy.utilities.os.OsUtils;

import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

/**
 * The agent of the tests: started once per JVM (its connector cannot be set up twice) from the
 * shipped definition, on a free port, admitting this host, in test.mode so that the start task
 * returns; stopped when the JVM ends. start() gives the transport data that reaches it.
 */
public final class AgentSupport {

	public static final String LOG4J = "/remoting/log4j.properties";

	private static JBossRemotingTransportDomain agent;

	private AgentSupport() {
	}

	public static synchronized JBossRemotingTransportDomain start() throws Exception {
		if (agent != null) {
			return agent;
		}
		int port;
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		String definition = IOUtils.toString(AgentSupport.class.getResource("/remoting/remoting-server.xml"), StandardCharsets.UTF_8)
				.replace(">4446<", ">" + port + "<")
				.replace("<parameter name=\"auth.servers\"></parameter>",
						"<parameter name=\"auth.servers\">" + OsUtils.getHostname() + "</parameter><parameter name=\"test.mode\">true</parameter>");
		File file = File.createTempFile("remoting-server", ".xml");
		file.deleteOnExit();
		FileUtils.writeStringToFile(file, definition, StandardCharsets.UTF_8);
		String log4j = log4j();
		if (new JobRunner("jalvilia-remoting-server", log4j).main(new String[] { "definition=" + file, "log4j=" + log4j,
				"name=jalvilia-remoting-server" }) != 0) {
			throw new IllegalStateException("The agent did not start.");
		}
		Runtime.getRuntime().addShutdownHook(new Thread(() -> {
			try {
				AgentServiceHelper.stopAgent();
			} catch (Exception e) {
				// the JVM ends anyway
			}
		}));
		agent = new JBossRemotingTransportDomain();
		agent.setPort(port);
		agent.setSocketImplementation("bisocket");
		agent.setConnectionTimeout(60000);
		agent.setSecureConnection(false);
		return agent;
	}

	public static String log4j() throws Exception {
		return new File(AgentSupport.class.getResource(LOG4J).toURI()).getPath();
	}
}
