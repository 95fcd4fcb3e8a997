package com.jalvilia.rapiddeploy.utilities.config;

import java.util.Properties;

/**
 * A factory that picks an implementation of T from the configuration of its {@link FactoryContext}.
 */
public abstract class RDFactory<T> {

	protected FactoryContext factoryContext;

	public void init(FactoryContext factoryContext) {
		this.factoryContext = factoryContext;
	}

	public Properties getConfiguration() {
		return factoryContext.configuration;
	}

	public abstract T createInstance();
}
