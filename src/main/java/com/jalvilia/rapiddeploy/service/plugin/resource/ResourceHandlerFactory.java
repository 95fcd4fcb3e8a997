package com.jalvilia.rapiddeploy.service.plugin.resource;

import com.jalvilia.rapiddeploy.domain.plugin.IPluginFunction;
import com.jalvilia.rapiddeploy.domain.plugin.IPluginResource;
import com.jalvilia.rapiddeploy.domain.plugin.PluginType;
import com.jalvilia.rapiddeploy.domain.xml.resource.Resource;
import com.jalvilia.rapiddeploy.service.plugin.PluginServiceFactory;

/**
 * Gives a resource the resource plugin of its type, initialised on it; null for no resource or when no
 * plugin has that type.
 */
public class ResourceHandlerFactory {

	private ResourceHandlerFactory() {
	}

	public static IPluginResource getResourcePluginImpl(Resource resource) {
		if (resource == null) {
			return null;
		}
		for (IPluginFunction plugin : PluginServiceFactory.createPluginService().getPluginsByType(PluginType.resource)) {
			if (plugin instanceof IPluginResource && ((IPluginResource) plugin).isPluginType(resource.getResourceType())) {
				plugin.init(resource);
				return (IPluginResource) plugin;
			}
		}
		return null;
	}
}
