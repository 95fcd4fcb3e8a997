/*
 * Declares lookups that find the PluginDataSet attached to a project, server or environment, or
 * matching a plugin name and version, on top of the generic JpaBase operations.
 */
package com.jalvilia.rapiddeploy.repository.plugin;

import com.jalvilia.rapiddeploy.domain.plugin.PluginDataSet;
import com.jalvilia.rapiddeploy.repository.JpaBase;

import org.springframework.transaction.annotation.Transactional;

/**
 * Under Spring's rules, any Exception thrown from these methods does not mark the transaction for
 * rollback.
 */
@Transactional(noRollbackFor = Exception.class)
public interface PluginDataSetRepository extends JpaBase<PluginDataSet> {
	public PluginDataSet loadPluginDataSetByProjectName(String name);

	public PluginDataSet loadPluginDataSetByServerName(String server);

	public PluginDataSet loadPluginDataSetEnvironmentId(Integer environmentId);
	
	public PluginDataSet findPluginDataSetByNameAndVersion(String name, String version);
}
