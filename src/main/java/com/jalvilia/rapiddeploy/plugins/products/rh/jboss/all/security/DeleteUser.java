package com.jalvilia.rapiddeploy.plugins.products.rh.jboss.all.security;

import com.jalvilia.rapiddeploy.plugins.products.rh.jboss.all.domain.State;
import com.jalvilia.rapiddeploy.plugins.products.rh.jboss.all.domain.StateValues;
import com.jalvilia.rapiddeploy.plugins.products.rh.jboss.all.server.ServerInfo;
import com.jalvilia.rapiddeploy.utilities.io.FileServices;

import java.io.File;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Removes the server info's user from the management users and groups of the server (its lines in
 * mgmt-users.properties and mgmt-groups.properties, a disabled "#user=" line too). The add-user
 * script has no way to remove a user.
 */
public class DeleteUser implements State {

	private static final Log log = LogFactory.getLog(DeleteUser.class);

	private static final String[] USER_FILES = { "mgmt-users.properties", "mgmt-groups.properties" };

	private final StateValues stateValues;

	public DeleteUser(StateValues stateValues) {
		this.stateValues = stateValues;
	}

	@Override
	public State execute() {
		ServerInfo serverInfo = stateValues.getServerInfo();
		Pattern userLine = Pattern.compile("#?" + Pattern.quote(serverInfo.getUsername()) + "=.*");
		File configuration = new File(serverInfo.getServerBaseDir(), "configuration");
		for (String name : USER_FILES) {
			File file = new File(configuration, name);
			if (!file.isFile()) {
				continue;
			}
			List<String> lines = FileServices.readFile(file.getAbsolutePath());
			if (lines.removeIf(line -> userLine.matcher(line).matches())) {
				FileServices.writeToFile(lines, file);
				log.info("Removed the management user '" + serverInfo.getUsername() + "' from " + file + ".");
			} else {
				log.info("The management user '" + serverInfo.getUsername() + "' is not in " + file + ".");
			}
		}
		return null;
	}
}
