package com.jalvilia.rapiddeploy.service.plugin.transport;

import com.jalvilia.rapiddeploy.domain.deploy.Server;
import com.jalvilia.rapiddeploy.domain.plugin.IPluginFunction;
import com.jalvilia.rapiddeploy.domain.plugin.PluginType;
import com.jalvilia.rapiddeploy.exceptions.RapidDeployException;
import com.jalvilia.rapiddeploy.service.plugin.IPluginService;
import com.jalvilia.rapiddeploy.service.plugin.PluginServiceFactory;

import org.apache.commons.lang3.StringUtils;

/**
 * Gives a server its transport handler: the selected one, else the default transport.
 */
public class TransportHandlerFactory {

	private TransportHandlerFactory() {
	}

	public static AbstractTransportHandler<?> getTransportImpl(Server server) {
		IPluginService pluginService = PluginServiceFactory.createPluginService();
		String name = server.getSelectedTransportPluginName();
		IPluginFunction plugin = StringUtils.isBlank(name) ? pluginService.getDefaultPluginByType(PluginType.transport)
				: pluginService.getPluginByNameAndTypeAndVersion(name, PluginType.transport, null);
		if (!(plugin instanceof AbstractTransportHandler)) {
			throw new RapidDeployException("Transport plugin [" + name + "] of server [" + server.getDisplayname() + "] not found.");
		}
		plugin.init(server);
		server.setTransportHandler((AbstractTransportHandler<?>) plugin);
		return (AbstractTransportHandler<?>) plugin;
	}
}
