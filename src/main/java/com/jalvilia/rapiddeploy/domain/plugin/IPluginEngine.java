package com.jalvilia.rapiddeploy.domain.plugin;

/**
 * The engine that runs orchestrations.
 */
public interface IPluginEngine extends IPluginFunction {
}
