package com.jalvilia.rapiddeploy.service.migrate;

import com.jalvilia.rapiddeploy.domain.Message;
import com.jalvilia.rapiddeploy.domain.deploy.Project;
import com.jalvilia.rapiddeploy.domain.deploy.Server;

import java.util.List;

/**
 * Brings stored plugin data up to the installed plugin versions.
 */
public interface MigrationService {

	/** A null flag (the REST parameter left out) keeps the old data. */
	List<Message> upgradeAllPlugins(Boolean purgeOldPluginData);

	List<Message> upgradeProjectPlugins(Boolean purgeOldPluginData);

	List<Message> upgradeServerPlugins(Boolean purgeOldPluginData);

	List<Message> upgradeResourcePlugins();

	List<Message> updateProject(Project project, boolean purgeOldPluginData);

	List<Message> updateServer(Server server, boolean purgeOldPluginData);

	List<Message> updateServer(String serverDisplayname, boolean purgeOldPluginData);
}
