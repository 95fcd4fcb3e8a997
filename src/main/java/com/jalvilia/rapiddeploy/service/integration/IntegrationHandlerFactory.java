package com.jalvilia.rapiddeploy.service.integration;

import com.jalvilia.rapiddeploy.domain.plugin.IPluginFunction;
import com.jalvilia.rapiddeploy.domain.plugin.IPluginIntegration;
import com.jalvilia.rapiddeploy.domain.plugin.PluginType;
import com.jalvilia.rapiddeploy.service.plugin.PluginServiceFactory;

/**
 * Gives the integration plugin of a name (and version, when given), initialised with its stored
 * configuration; null when no such plugin is installed.
 */
public class IntegrationHandlerFactory {

	private IntegrationHandlerFactory() {
	}

	public static IPluginIntegration loadIntegrationPlugin(String pluginName, String pluginVersion) {
		IPluginFunction plugin = PluginServiceFactory.createPluginService().getPluginByNameAndTypeAndVersion(pluginName, PluginType.integration,
				pluginVersion);
		if (!(plugin instanceof IPluginIntegration)) {
			return null;
		}
		plugin.init();
		return (IPluginIntegration) plugin;
	}
}
