package com.jalvilia.rapiddeploy.service.migrate;

import com.jalvilia.rapiddeploy.domain.Message;
import com.jalvilia.rapiddeploy.domain.deploy.Project;
import com.jalvilia.rapiddeploy.domain.deploy.Server;

import java.util.List;

/**
 * Brings stored plugin data up to the installed plugin versions.
 */
public interface MigrationService {

	List<Message> upgradeAllPlugins(boolean purgeOldPluginData);

	List<Message> upgradeProjectPlugins(boolean purgeOldPluginData);

	List<Message> upgradeServerPlugins(boolean purgeOldPluginData);

	List<Message> upgradeResourcePlugins();

	List<Message> updateProject(Project project, boolean purgeOldPluginData);

	List<Message> updateServer(Server server, boolean purgeOldPluginData);

	List<Message> updateServer(String serverDisplayname, boolean purgeOldPluginData);
}
