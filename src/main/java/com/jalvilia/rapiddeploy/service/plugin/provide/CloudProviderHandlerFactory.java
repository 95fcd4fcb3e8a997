package com.jalvilia.rapiddeploy.service.plugin.provide;

import com.jalvilia.rapiddeploy.domain.deploy.Server;
import com.jalvilia.rapiddeploy.domain.plugin.IPluginCloudProvider;
import com.jalvilia.rapiddeploy.domain.plugin.IPluginFunction;
import com.jalvilia.rapiddeploy.domain.plugin.PluginType;
import com.jalvilia.rapiddeploy.exceptions.RapidDeployException;
import com.jalvilia.rapiddeploy.service.plugin.PluginServiceFactory;

import org.apache.commons.lang3.StringUtils;

/**
 * Gives a server the cloud provider handler it selects; null when it selects none.
 */
public class CloudProviderHandlerFactory {

	private CloudProviderHandlerFactory() {
	}

	public static IPluginCloudProvider getCloudProviderImpl(Server server) {
		String name = server.getSelectedCloudProviderPluginName();
		if (StringUtils.isBlank(name)) {
			return null;
		}
		IPluginFunction plugin = PluginServiceFactory.createPluginService().getPluginByNameAndTypeAndVersion(name, PluginType.cloudProvider, null);
		if (!(plugin instanceof IPluginCloudProvider)) {
			throw new RapidDeployException("Cloud provider plugin [" + name + "] of server [" + server.getDisplayname() + "] not found.");
		}
		plugin.init(server);
		server.setCloudProviderHandler((IPluginCloudProvider) plugin);
		return (IPluginCloudProvider) plugin;
	}
}
