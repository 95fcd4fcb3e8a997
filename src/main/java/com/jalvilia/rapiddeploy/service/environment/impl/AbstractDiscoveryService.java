package com.jalvilia.rapiddeploy.service.environment.impl;

import com.jalvilia.rapiddeploy.domain.deploy.Server;
import com.jalvilia.rapiddeploy.exceptions.CommandInvocationException;
import com.jalvilia.rapiddeploy.exceptions.RapidDeployException;
import com.jalvilia.rapiddeploy.repository.admin.ServerRepository;
import com.jalvilia.rapiddeploy.utilities.config.PropertyCache;
import com.jalvilia.rapiddeploy.utilities.spring.AppContext;

import java.io.File;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Discovery of a target server through a transport: the transport sends the discovery orchestration
 * and its log settings (from the remoting files directory) to the server and runs it; the server it
 * reports tells the operating system (product) and its version.
 */
public abstract class AbstractDiscoveryService {

	protected static final String MAIN_CLASS = PropertyCache.getProperty("deployment.class");

	private static final String REMOTING_FILES_DIR = PropertyCache.getProperty("remoting.files.directory");

	protected final Log log = LogFactory.getLog(getClass());

	protected final File orchestrationFile = new File(REMOTING_FILES_DIR, "discovery-orchestration.xml");

	protected final File log4jFile = new File(REMOTING_FILES_DIR, "log4j.properties");

	/**
	 * Null outside the server (no Spring context).
	 */
	protected final ServerRepository serverRepository = AppContext.get() != null
			? AppContext.get().getBean("serverRepository", ServerRepository.class) : null;

	/**
	 * The server that discovery on the host reports, or null if it found none.
	 */
	protected abstract Server getTargetServer(String hostname, Server server) throws CommandInvocationException;

	/**
	 * Sends the discovery files to the host and runs the discovery orchestration there.
	 */
	protected abstract Object runCommand(String hostname, Server server) throws CommandInvocationException;

	/**
	 * Takes the operating system and version that discovery on the host reports into the server.
	 */
	public void discoverSinglePysicalServer(String hostname, Server server) throws RapidDeployException {
		Server discovered;
		try {
			discovered = getTargetServer(hostname, server);
		} catch (CommandInvocationException e) {
			throw new RapidDeployException(e.getMessage(), e);
		}
		if (discovered == null) {
			throw new RapidDeployException("Discovery found no server on [" + hostname + "].");
		}
		server.setProduct(discovered.getProduct());
		server.setVersion(discovered.getVersion());
	}

	/**
	 * The java command on the target: the managed Java under the remote Java path, else java from the PATH.
	 */
	protected String getJava(Server server, Boolean manageJava, String remoteJavaPath, String quotes) {
		if (BooleanUtils.isTrue(manageJava) && StringUtils.isNotBlank(remoteJavaPath)) {
			return quotes + remoteJavaPath + "/bin/java" + quotes;
		}
		return "java";
	}
}
