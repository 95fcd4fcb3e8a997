package com.jalvilia.rapiddeploy.domain.plugin;

import com.jalvilia.rapiddeploy.domain.Message;

import java.util.List;

/**
 * Brings a project exported by an older release to the current layout.
 */
public interface IPluginProjectMigration extends IPluginFunction {

	List<Message> doMigration();
}
