package com.jalvilia.rapiddeploy.domain.plugin;

import java.io.File;
import java.io.InputStream;
import java.util.Map;

/**
 * Builds a project's starting configuration (orchestration, dictionary, variables) from its data.
 */
public interface IPluginTemplate extends IPluginFunction {

	Map<File, InputStream> getConfigurationFiles() throws Exception;
}
