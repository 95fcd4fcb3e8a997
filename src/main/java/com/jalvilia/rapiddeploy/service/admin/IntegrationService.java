package com.jalvilia.rapiddeploy.service.admin;

import com.jalvilia.rapiddeploy.domain.plugin.PluginData;

/**
 * Bean "integrationService": stores the configuration of the integration plugins (Chef, Puppet,
 * AWS importer), which reach it through their handler base.
 */
public interface IntegrationService {

	PluginData loadPluginData(String pluginName, String pluginVersion);

	void savePluginData(PluginData pluginData);
}
