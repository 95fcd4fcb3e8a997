package com.jalvilia.rapiddeploy.service.plugin;

/**
 * Gives a plugin service over the handlers found now, in the build and in the lib directories.
 */
public class PluginServiceFactory {

	private PluginServiceFactory() {
	}

	public static IPluginService createPluginService() {
		return new PluginService();
	}
}
