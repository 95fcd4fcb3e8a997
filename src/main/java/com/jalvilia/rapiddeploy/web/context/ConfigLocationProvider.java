package com.jalvilia.rapiddeploy.web.context;

/**
 * A web fragment implements this interface to indicate that its Spring
 * configuration files should be part of the Spring application
 * context.
 *
 */
public interface ConfigLocationProvider {

	/**
	 * Returns an array of string locations that define
	 * addition spring beans for the application context.
	 *
	 * @return An array of configuration locations for the
	 * spring application context or null
	 */
	String[] getConfigLocations();
}
