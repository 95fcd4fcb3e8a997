package com.jalvilia.rapiddeploy.service.plugin.engine;

import com.jalvilia.rapiddeploy.domain.plugin.IPluginEngine;
import com.jalvilia.rapiddeploy.service.plugin.AbstractPluginHandler;

/**
 * Base of the orchestration engine plugins.
 */
public abstract class AbstractEngineHandler<T> extends AbstractPluginHandler<T> implements IPluginEngine {

	private static final long serialVersionUID = 1L;
}
