package com.jalvilia.rapiddeploy.utilities.config;

/**
 * The factory that created a {@link FactoryContext}.
 */
public interface MainFactory {
}
