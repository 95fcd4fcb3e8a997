package com.jalvilia.rapiddeploy.plugins.products.rh.jboss.all.security;

import com.jalvilia.rapiddeploy.exceptions.RapidDeployException;
import com.jalvilia.rapiddeploy.plugins.products.rh.jboss.all.domain.State;
import com.jalvilia.rapiddeploy.plugins.products.rh.jboss.all.domain.StateValues;
import com.jalvilia.rapiddeploy.plugins.products.rh.jboss.all.server.ServerInfo;
import com.jalvilia.rapiddeploy.utilities.exec.LocalScriptRunner;
import com.jalvilia.rapiddeploy.utilities.log.LogMasker;
import com.jalvilia.rapiddeploy.utilities.os.OsUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Adds the server info's user with its password as a management user of the server, in the given
 * realm with the given roles (groups), through the server's add-user script.
 */
public class AddUser implements State {

	private static final Log log = LogFactory.getLog(AddUser.class);

	private final StateValues stateValues;

	public AddUser(StateValues stateValues) {
		this.stateValues = stateValues;
	}

	@Override
	public State execute() {
		ServerInfo serverInfo = stateValues.getServerInfo();
		File bin = new File(serverInfo.getJbossHome(), "bin");
		List<String> command = new ArrayList<String>();
		command.add(new File(bin, "add-user." + OsUtils.getScriptExtension()).getAbsolutePath());
		command.add("-u");
		command.add(serverInfo.getUsername());
		command.add("-p");
		command.add(serverInfo.getPassword());
		if (StringUtils.isNotBlank(stateValues.getRealm())) {
			command.add("-r");
			command.add(stateValues.getRealm());
		}
		if (StringUtils.isNotBlank(stateValues.getRoles())) {
			command.add("-g");
			command.add(stateValues.getRoles());
		}
		// the users of a domain are kept in its domain configuration
		command.add(serverInfo.isManagement() ? "-dc" : "-sc");
		command.add(new File(serverInfo.getServerBaseDir(), "configuration").getAbsolutePath());

		Map<String, String> environmentVariables = new HashMap<String, String>();
		environmentVariables.put("JBOSS_HOME", serverInfo.getJbossHome().getAbsolutePath());
		environmentVariables.put("JAVA_HOME", serverInfo.getJavaHome());
		LogMasker.register(serverInfo.getPassword());

		log.info("Adding the management user '" + serverInfo.getUsername() + "' to the server in " + serverInfo.getJbossHome() + ".");
		try {
			LocalScriptRunner.getInstance(log).run(command.toArray(new String[command.size()]), true, environmentVariables,
					bin.getAbsolutePath());
		} catch (Exception e) {
			throw new RapidDeployException("Could not add the management user '" + serverInfo.getUsername() + "': " + e.getMessage(), e);
		}
		log.info("The management user '" + serverInfo.getUsername() + "' has been added.");
		return null;
	}
}
