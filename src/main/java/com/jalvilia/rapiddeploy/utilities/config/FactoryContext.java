package com.jalvilia.rapiddeploy.utilities.config;

import java.util.Properties;

/**
 * The configuration that the factories of one product family share.
 */
public abstract class FactoryContext {

	protected final Properties configuration;
	protected final MainFactory mainFactory;

	public FactoryContext(Properties configuration, MainFactory mainFactory) {
		this.configuration = configuration;
		this.mainFactory = mainFactory;
	}
}
