/*
 * Discovers a target server's details over SSH and tests SSH reachability of its build store.
 * testConnection checks that a configured key file is readable, then lists the build store
 * remotely. getTargetServer returns null unless the transport settings and a username exist.
 * Otherwise it calls runCommand, which copies the default jars, orchestration file and log4j file
 * to the build store and then runs the command from createDiscoveryCommand. xmlToServer turns the
 * marked XML in that output into a Server. Command failures inside runCommand are logged and yield
 * an empty result, which getTargetServer reports as null.
 */
package com.jalvilia.rapiddeploy.plugins.transport.jsch.discovery;

import com.jalvilia.rapiddeploy.domain.deploy.Classpath;
import com.jalvilia.rapiddeploy.domain.deploy.ClasspathEntry;
import com.jalvilia.rapiddeploy.domain.deploy.OsType;
import com.jalvilia.rapiddeploy.domain.deploy.Server;
import com.jalvilia.rapiddeploy.exceptions.CommandExecutionException;
import com.jalvilia.rapiddeploy.exceptions.CommandInvocationException;
import com.jalvilia.rapiddeploy.exceptions.CommandTerminationException;
import com.jalvilia.rapiddeploy.exceptions.CommandTimeoutException;
import com.jalvilia.rapiddeploy.plugins.transport.jsch.JschTransportDomain;
import com.jalvilia.rapiddeploy.plugins.transport.jsch.core.SshExec;
import com.jalvilia.rapiddeploy.plugins.transport.jsch.helper.SshHelper;
import com.jalvilia.rapiddeploy.service.deploy.DeploymentCommandHelper;
import com.jalvilia.rapiddeploy.service.environment.RemoteDiscoveryService;
import com.jalvilia.rapiddeploy.service.environment.impl.AbstractDiscoveryService;
import com.jalvilia.rapiddeploy.utilities.io.FileServices;
import com.jalvilia.rapiddeploy.utilities.xml.XMLFileToObjectReader;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.LogFactory;

public class SshDiscoveryService extends AbstractDiscoveryService implements RemoteDiscoveryService {

	/**
	 * Holds the SSH settings used for every copy and exec; null disables discovery in
	 * getTargetServer.
	 */
	private JschTransportDomain jschTransportDomain;


	public SshDiscoveryService(JschTransportDomain jschTransportDomain) {
		this.jschTransportDomain = jschTransportDomain;
	}

	public void testConnection(String hostname, Server server) throws CommandInvocationException, CommandExecutionException, CommandTerminationException, CommandTimeoutException {
		try {
			if (log.isInfoEnabled()) {
				log.info(" ---------------- STARTING TEST SSH CONNECTION for " + hostname + "---------------- ");
			}

			// The key file is checked only when a path is set, before any connection is attempted.
			if (StringUtils.isNotBlank(jschTransportDomain.getSshKeyFilePath())) {
				File sshKeyFile = new File(jschTransportDomain.getSshKeyFilePath());
				if (sshKeyFile.exists() == false) {
					throw new CommandInvocationException("ERROR, SSH Key File [" + sshKeyFile + "] does not exist.");
				}
				if (sshKeyFile.canRead() == false) {
					throw new CommandInvocationException("ERROR, SSH Key File [" + sshKeyFile + "] cannot be read.");
				}

			}

			String testCmd = null;
			if (server.getProduct() != null && server.getProduct().equalsIgnoreCase(OsType.WINDOWS.toString())) {
				// Windows lists with "dir" using backslashes. Other products use "ls" with forward
				// slashes. Either way, a failure means the build store cannot be reached.
				testCmd = "dir " + "\"" + FilenameUtils.separatorsToWindows(FileServices.removeLeadingSlashFromWindowsPath(server.getBuildStore())) + "\"";
			} else {
				testCmd = "ls " + "\"" + FilenameUtils.separatorsToUnix(server.getBuildStore()) + "\"";
			}
			StringBuffer result = SshHelper.secureExecute(new SshExec(), jschTransportDomain, hostname, testCmd, null);
			if (log.isDebugEnabled()) {
				log.debug("Test ssh returned result:" + result);
			}
		} catch (CommandExecutionException e) {
			// Any execution failure is reported as a missing or unreadable build store, with the
			// cause kept. The other command exceptions pass through unchanged.
			throw new CommandExecutionException("Remote buildstore [" + FilenameUtils.separatorsToUnix(server.getBuildStore()) + "] does not exist or cannot be read.", e);
		} finally {
			if (log.isInfoEnabled()) {
				log.info(" ---------------- COMPLETED TEST SSH CONNECTION for " + hostname + "---------------- ");
			}
		}
	}

	/**
	 * Gets the discovery command to run.
	 *
	 * @return the command line that runs the discovery orchestration on the target
	 */
	protected String createDiscoveryCommand(Server server) throws CommandInvocationException {
		StringBuffer discoveryCommand = new StringBuffer();
		if (server != null && server.getProduct() != null && server.getProduct().equalsIgnoreCase(OsType.WINDOWS.toString())) {
			String buildStoreDir = FileServices.removeLeadingSlashFromWindowsPath(FilenameUtils.separatorsToUnix(server.getBuildStore()));
			discoveryCommand.append("cd /D " + "\"" + buildStoreDir + "\"" + " && ");
		} else {
			// Unix syntax is used whenever the product is not Windows, including when it is null.
			discoveryCommand.append("cd " + "\"" + server.getBuildStore() + "\"" + ";");
		}

		// Unlike the deployment command, quoting is fixed to double quotes here.
		discoveryCommand.append(" " + getJava(server, jschTransportDomain.isManageJava(), jschTransportDomain.getRemoteJavaPath(), "\""));
		discoveryCommand.append(" " + "-classpath " + "\"" + new Classpath().getClasspathByArchitecture(server) + "\"");
		discoveryCommand.append(" " + MAIN_CLASS);
		discoveryCommand.append(" " + "definition" + "=" + "\"" + DeploymentCommandHelper.getRemoteFilePath(server, orchestrationFile.getName(), true, this) + "\"");
		discoveryCommand.append(" " + "log4j" + "=" + "\"" + DeploymentCommandHelper.getRemoteFilePath(server, log4jFile.getName(), true, this) + "\"");

		// The run name is constant, so every discovery run uses the same name.
		discoveryCommand.append(" " + "name" + "=" + "jalvilia-discovery-orchestration");
		return discoveryCommand.toString();
	}

	@Override
	protected StringBuffer runCommand(String hostname, Server server) throws CommandInvocationException {
		SshExec myexec = new SshExec();
		StringBuffer result = new StringBuffer();
		try {
			//copy jars
			for (ClasspathEntry classpathEntry : Classpath.getDefaultClasspathJars()) {
				File file = classpathEntry.getFile();
				// Jars go to buildStore + "/" + name. The orchestration and log4j paths come from
				// DeploymentCommandHelper instead.
				SshHelper.secureCopy(myexec, jschTransportDomain, hostname, file.getAbsolutePath(), server.getBuildStore() + "/" + file.getName());
			}

			//copy orch
			SshHelper.secureCopy(myexec, jschTransportDomain, hostname, orchestrationFile.getAbsolutePath(), DeploymentCommandHelper.getRemoteFilePath(server, orchestrationFile.getName(), true, this));

			//copy log4j
			SshHelper.secureCopy(myexec, jschTransportDomain, hostname, log4jFile.getAbsolutePath(), DeploymentCommandHelper.getRemoteFilePath(server, log4jFile.getName(), true, this));

			if (log.isDebugEnabled()) {
				log.debug("Run remote exec.");
			}
			result = SshHelper.secureExecute(myexec, jschTransportDomain, hostname, createDiscoveryCommand(server), null);
		} catch (CommandInvocationException e) {
			if (log.isDebugEnabled()) {
				log.error(e.getMessage(), e);
			} else {
				log.error("Command Invocation failed for target: " + hostname);
			}
		} catch (CommandExecutionException e) {
			if (log.isDebugEnabled()) {
				log.error(e.getMessage(), e);
			} else {
				log.error("Command Execution failed for target: " + hostname);
			}
		} catch (CommandTerminationException e) {
			if (log.isDebugEnabled()) {
				log.error(e.getMessage(), e);
			} else {
				log.error("Command Termination for target: " + hostname);
			}
		} catch (CommandTimeoutException e) {
			if (log.isDebugEnabled()) {
				log.error(e.getMessage(), e);
			} else {
				log.error("Command Timeout for target: " + hostname);
			}
		}


		return result;
	}


	/**
	 *
	 * @param server
	 * @return null if nothing found
	 * @throws CommandInvocationException
	 */
	protected Server getTargetServer(String hostname, Server server) throws CommandInvocationException {
		// Returns null rather than failing when SSH is not configured, so callers can skip this
		// server.
		if (this.jschTransportDomain == null) {
			if (log.isDebugEnabled()) {
				log.debug("Ssh discovery not enabled Processing Server: " + server.getDisplayname());
			}
			return null;
		} else if (this.jschTransportDomain.getUsername() == null) {
			if (log.isDebugEnabled()) {
				log.debug("Ssh user not set Processing Server: " + server.getDisplayname());
			}
			return null;
		} else {
			try {
				boolean testMode = false;
				StringBuffer result = (StringBuffer) runPhysicalDiscovery(hostname, server, testMode);
				// An empty buffer is what runCommand returns after a logged failure, so it also
				// maps to null.
				if (result.length() == 0) {
					return null;
				}

				return xmlToServer(result);
			} catch (CommandInvocationException e) {
				log.error(e.getMessage(), e);
				throw e;
			}
		}

	}


	private Object runPhysicalDiscovery(String hostname, Server server, boolean testMode) throws CommandInvocationException {
		if (testMode) {
			try {
				return new String(FileUtils.readFileToString(new File("c:\\temp\\Report.txt"), Charset.defaultCharset()));
			} catch (IOException e) {
				log.error(e.getMessage(), e);
				return null;
			}
		} else {
			return runCommand(hostname, server);
		}
	}

	public static Server xmlToServer(StringBuffer result) {

		// Takes the text between the markers. For example "log SERIALIZED
		// XML>><server/><<SERIALIZED XML" gives "<server/>".
		int start = result.indexOf("SERIALIZED XML>>") + "SERIALIZED XML>>".length();
		int end = result.indexOf("<<SERIALIZED XML");
		String xmlData;
		try {
			xmlData = result.substring(start, end);
		} catch (Exception e) {
			// If the markers do not give a valid range, for example when the closing marker is
			// absent (end = -1), substring throws and the method returns null.
			return null;
		}
		LogFactory.getLog(SshDiscoveryService.class).debug("XML OUTPUT>>" + xmlData + "<<XML OUTPUT");

		// Deserialises the extracted XML into a Server.
		return XMLFileToObjectReader.xmlToObject(Server.class, xmlData);

	}

	public JschTransportDomain getJschTransportDomain() {
		return jschTransportDomain;
	}

	public void setJschTransportDomain(JschTransportDomain jschTransportDomain) {
		this.jschTransportDomain = jschTransportDomain;
	}
}
